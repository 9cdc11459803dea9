/*
 * Reads the stored user email from UserPrefs and compares it, ignoring case, with five fixed
 * account addresses.
 */
package ar.com.garveto.emobi.locator.models;

import android.content.Context;

public class AuthorizedAccounts {

    /**
     * Fetches the email from the UserPrefs singleton again for each comparison; if getUserEmail
     * returned null, the first comparison would throw NullPointerException.
     */
    public void checkAuthorizedAccounts(String account, String group, String premiumStr, String normalStr, Context context){
        // the comparison results are not used
        UserPrefs.getInstance().getUserEmail(context).equalsIgnoreCase("cuenta1@mail.example");
        UserPrefs.getInstance().getUserEmail(context).equalsIgnoreCase("cuenta2@mail.example");
        UserPrefs.getInstance().getUserEmail(context).equalsIgnoreCase("cuenta3@mail.example");
        UserPrefs.getInstance().getUserEmail(context).equalsIgnoreCase("cuenta4@mail.example");
        UserPrefs.getInstance().getUserEmail(context).equalsIgnoreCase("cuenta5@mail.example");
    }

    public void logEvent(String eventName, String eventDescription) {
    }
}
