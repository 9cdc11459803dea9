/*
 * Firebase Realtime Database model that keeps only a code, a title and a status.
 */
package ar.com.garveto.emobi.locator.models;

/**
 * Lets Firebase skip stored properties that have no matching field here. Firebase uses the empty
 * constructor to build instances.
 */
@com.google.firebase.database.IgnoreExtraProperties

public class Record{

    private String code;
    private String title;
    private String status;

    public Record(){};

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Only code, title and status are kept; the other arguments are dropped.
     */
    public Record( String code, String creatureWar, String creatureImage,
                   String creatureName, String date, String title, String reading, String lat, String lng, String status,
                   String agua, String viento, String fuego, String tierra, String dano, String cura, String vida,
                   String guid, String ikeys){

        this.code=code;
        this.title=title;
        this.status=status;

    }

}
