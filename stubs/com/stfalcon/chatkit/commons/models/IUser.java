// Stand-in for ChatKit's IUser (com.stfalcon.chatkit.commons.models, stfalcon-studio/ChatKit 0.3.x).
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
