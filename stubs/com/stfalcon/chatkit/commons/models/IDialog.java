// Stand-in for ChatKit's IDialog (com.stfalcon.chatkit.commons.models, stfalcon-studio/ChatKit 0.3.x):
// the members the dialogs list reads (setLastMessage is left out: nothing here calls it).
package com.stfalcon.chatkit.commons.models;

import java.util.List;

public interface IDialog<MESSAGE extends IMessage> {
    String getId();

    String getDialogPhoto();

    String getDialogName();

    List<? extends IUser> getUsers();

    MESSAGE getLastMessage();

    int getUnreadCount();
}
