/*
 * Reads and writes the signed-in user's identity strings in the LOCATOR_PREFS SharedPreferences
 * file through a lazily created shared instance that holds no user data of its own. Every getter
 * returns "sinDefinir" when its key is absent, and clearUserPrefs writes that same text back, so a
 * cleared user and a never-set one read alike. Each setter commits synchronously, so a read right
 * after sees the new value. PlacesRepository takes the group and user id from here on every call,
 * so changes apply to its next request.
 */
package ar.com.garveto.emobi.locator.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class UserPrefs {

    /**
     * Created on the first getInstance call and reused for the life of the process; it has no
     * per-user fields, so all callers share the preferences file, not object state.
     */
    private static UserPrefs instance;


    public static UserPrefs getInstance() {
        if (instance == null) {
            instance = new UserPrefs();
        }
        return instance;
    }

    /**
     * Sets the eight identity keys to "sinDefinir" in one commit rather than removing them;
     * UserAge and UserPhone are left as they are.
     */
    public void clearUserPrefs(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putString("UserUsername", "sinDefinir");
        editor.putString("UserEmail", "sinDefinir");
        editor.putString("UserGroup", "sinDefinir");
        editor.putString("UserType", "sinDefinir");
        editor.putString("UserSubType", "sinDefinir");
        editor.putString("UserID", "sinDefinir");
        editor.putString("UserAvatar", "sinDefinir");
        editor.putString("UserFotoURL", "sinDefinir");

        editor.commit();
    }


    public String getUserId(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        // This id is what PlacesRepository sends to LocatorDataStore with each geofence group or
        // status change.
        String userID = sharedPref.getString("UserID", "sinDefinir");
        return userID;
    }

    public String getAvatar(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        // Avatar and photo URL are separate keys, UserAvatar and UserFotoURL, each with its own
        // setter and both reset by clearUserPrefs.
        String Avatar = sharedPref.getString("UserAvatar", "sinDefinir");
        return Avatar;
    }

    public String getUserEmail(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        String useremail = sharedPref.getString("UserEmail", "sinDefinir");
        return useremail;
    }

    public String getPhotoUrl(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        String fotoUrl = sharedPref.getString("UserFotoURL", "sinDefinir");
        return fotoUrl;
    }

    /**
     * PlacesRepository uses this value as the child key under groups-places, so with no group
     * stored its reads and writes go to a node named "sinDefinir".
     */
    public String getUserGroup(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        String usergroup = sharedPref.getString("UserGroup", "sinDefinir");
        return usergroup;
    }

    public String getUserSubType(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        String subtype = sharedPref.getString("UserSubType", "sinDefinir");
        return subtype;
    }

    /**
     * Type and subtype are independent keys; nothing here checks that a stored pair belongs
     * together.
     */
    public String getUserType(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        String usertype = sharedPref.getString("UserType", "sinDefinir");

        return usertype;
    }

    public String getUsername(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        String username = sharedPref.getString("UserUsername", "sinDefinir");
        return username;
    }

    /**
     * Passing null to putString removes the key, after which getAvatar returns "sinDefinir"; the
     * same holds for every setter here.
     */
    public void setUserAvatar(Context context, String avatar) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("UserAvatar", avatar);
        editor.commit();
    }

    public void setUserEmail(Context context, String useremail) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("UserEmail", useremail);
        editor.commit();
    }

    public void setUserFotoUrl(Context context, String fotoUrl) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("UserFotoURL", fotoUrl);
        editor.commit();
    }

    /**
     * Changing the group redirects every later PlacesRepository call to another node, but the
     * cached GroupPlaces string keeps the old group's places until a fetch replaces it.
     */
    public void setUserGroup(Context context, String group) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("UserGroup", group);
        editor.commit();
    }

    public void setUserSubType(Context context, String subType) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("UserSubType", subType);
        editor.commit();
    }

    public void setUserType(Context context, String type) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("UserType", type);
        editor.commit();
    }


    public void setUserId(Context context, String id) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("UserID", id);
        editor.commit();
    }

    /**
     * Writes UserUsername, the key getUsername reads and clearUserPrefs resets.
     */
    public void setUsername(Context context, String username) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("UserUsername", username);
        editor.commit();
    }

    // Nothing in the app stores a phone yet, so this reads "sinDefinir" like any unset key.
    public String getUserPhone(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        return sharedPref.getString("UserPhone", "sinDefinir");
    }

    /**
     * UserAge has no getter in this class and survives clearUserPrefs.
     */
    public void setAge(Context context, String age) {
        SharedPreferences sharedPref = context.getSharedPreferences("LOCATOR_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("UserAge", age);
        editor.commit();
    }

    // Every getter reads LOCATOR_PREFS afresh and nothing is cached here, so there is nothing to reload.
    public void refresh(Context context) {
    }

}
