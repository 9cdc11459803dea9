// Part of the ChatKit stand-in (not a ChatKit class): finds a row's child views by ChatKit's id names.
// A layout of the app names them with @+id/<name> (e.g. messageText, dialogName); the rows that the
// stand-in builds in code carry the same name as their tag.
package com.stfalcon.chatkit.utils;

import android.content.Context;
import android.view.View;

public final class ChatViews {

    public static final String TAG_PREFIX = "chatkit:";

    private ChatViews() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, String idName) {
        Context context = root.getContext();
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        View view = id != 0 ? root.findViewById(id) : null;
        if (view == null) view = root.findViewWithTag(TAG_PREFIX + idName);
        return (T) view;
    }

    /** Gives a view built in code the name that find() looks for. */
    public static <T extends View> T named(T view, String idName) {
        view.setTag(TAG_PREFIX + idName);
        return view;
    }
}
