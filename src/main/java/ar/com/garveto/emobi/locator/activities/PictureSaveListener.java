/*
 * Completion callback for the picture write that only logs success or the error message. The
 * constructor argument is not stored.
 */
package ar.com.garveto.emobi.locator.activities;

import android.util.Log;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

class PictureSaveListener implements DatabaseReference.CompletionListener {

    PictureSaveListener(GroupUserListener outer) {
    }

    @Override
    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
        if (databaseError != null) {
            Log.d("BaseActivity", "PRUEBAescritura" + " "  + "Data could not be saved " + databaseError.getMessage());
        } else {
            Log.d("BaseActivity", "PRUEBAescritura" + " "  +  "Data saved successfully.");
        }
    }
}
