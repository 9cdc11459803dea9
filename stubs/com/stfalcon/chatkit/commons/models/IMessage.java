// Stand-in for ChatKit's IMessage (com.stfalcon.chatkit.commons.models, stfalcon-studio/ChatKit 0.3.x).
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
