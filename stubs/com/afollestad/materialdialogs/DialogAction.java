// Stand-in for material-dialogs' DialogAction (com.afollestad.materialdialogs, afollestad 0.9.x):
// which of the three buttons was pressed.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
