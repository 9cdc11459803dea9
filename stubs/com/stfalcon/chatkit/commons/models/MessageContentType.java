// Stand-in for ChatKit's MessageContentType (com.stfalcon.chatkit.commons.models, stfalcon-studio/ChatKit 0.3.x):
// marks messages with other content than text; Image gives the picture's url.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {

    interface Image extends IMessage {
        String getImageUrl();
    }
}
