/*
 * Data holder for a user id, user name and token, with a no-argument constructor for Firebase
 * Realtime Database mapping; the annotation makes that mapper ignore stored properties that have
 * no matching field.
 */
package ar.com.garveto.emobi.locator.models;

@com.google.firebase.database.IgnoreExtraProperties
public class FirebaseTokenEntry {

    private String userId;
    private String userName;
    private String token;

    public FirebaseTokenEntry() {

    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getToken() {
        return token;
    }



    /**
     * Only userId, userName and token are kept; the other sixteen arguments are ignored.
     */
    public FirebaseTokenEntry(String userId, String username1, String username2, String userImage, String userKey, String userName, String mapaUrlLocal, String mapaMG, String giro, String token, String wpp, String phone, String email, String emailFarm, String emailAsc, String telefonoAsc, String appVersion, String extraInfo, String extraData) {
        this.userId = userId;
        this.userName = userName;
        this.token = token;
    }

}
