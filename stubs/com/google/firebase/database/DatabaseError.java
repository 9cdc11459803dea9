// Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database): the error
// handed to onCancelled / CompletionListener.onComplete.
package com.google.firebase.database;

/**
 * fromCode gives three codes their own message and every other code the unknown-error one, and it
 * keeps no code, whereas Firebase's DatabaseError also reports the code through getCode().
 */
public class DatabaseError {
    public static final int DISCONNECTED = -4;
    public static final int PERMISSION_DENIED = -3;
    public static final int WRITE_CANCELED = -25;
    public static final int UNKNOWN_ERROR = -999;

    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public static DatabaseError fromCode(int code) {
        switch (code) {
            case DISCONNECTED:
                return new DatabaseError("The operation had to be aborted due to a network disconnect.");
            case PERMISSION_DENIED:
                return new DatabaseError("Permission denied");
            case WRITE_CANCELED:
                return new DatabaseError("The write was canceled by the user.");
            default:
                return new DatabaseError("An unknown error occurred");
        }
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
