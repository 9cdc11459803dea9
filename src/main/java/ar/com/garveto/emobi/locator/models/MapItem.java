package ar.com.garveto.emobi.locator.models;

/**
 * One member row of the map list (MapItemAdapter, MapUserAdapter). The map fragments build it
 * from 19 strings: key, e-mail, group, type, subtype, name, photo key, created, updated text,
 * latitude, longitude, condition or phone, d, situation, share status, g, h, i, j. The two
 * adapters read the same fields under their own getter names.
 */
public class MapItem {

    private String key;
    private String email;
    private String group;
    private String userType;
    private String subType;
    private String userName;
    private String photoId;
    private String created;
    private String updated;
    private String lat;
    private String lng;
    private String phone;
    private String d;
    private String situation;
    private String shareStatus;
    private String g;
    private String h;
    private String i;
    private String j;

    public MapItem(String key, String email, String group, String userType, String subType,
                   String userName, String photoId, String created, String updated, String lat,
                   String lng, String phone, String d, String situation, String shareStatus,
                   String g, String h, String i, String j) {
        this.key = key;
        this.email = email;
        this.group = group;
        this.userType = userType;
        this.subType = subType;
        this.userName = userName;
        this.photoId = photoId;
        this.created = created;
        this.updated = updated;
        this.lat = lat;
        this.lng = lng;
        this.phone = phone;
        this.d = d;
        this.situation = situation;
        this.shareStatus = shareStatus;
        this.g = g;
        this.h = h;
        this.i = i;
        this.j = j;
    }

    public String getKey() { return key; }
    public String getUserId() { return key; }
    public String getUid() { return key; }

    public String getName() { return userName; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }

    public String getAvatarKey() { return photoId; }
    public String getPhotoId() { return photoId; }

    /** The "updated" text, shown in the type/version views of both adapters. */
    public String getType() { return updated; }
    public String getDescription() { return updated; }
    public void setUpdated(String updated) { this.updated = updated; }

    public String getLat() { return lat; }
    public String getLng() { return lng; }
    public void setLatitude(String lat) { this.lat = lat; }
    public void setLongitude(String lng) { this.lng = lng; }

    public void setPhone(String phone) { this.phone = phone; }

    /** Situation or refresh state: 1/2/3, 50 to 400, noDefinido. */
    public String getState() { return situation; }
    public String getStatus() { return situation; }
    public void setSituation(String situation) { this.situation = situation; }

    /** Share status: "f", "e" or the localized not-sharing text. */
    public String getExtra() { return shareStatus; }
    public String getShareStatus() { return shareStatus; }
    public void setShareStatus(String shareStatus) { this.shareStatus = shareStatus; }
}
