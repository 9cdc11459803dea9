/*
 * Holds one user's location sample, with coordinates and accuracy as text and the date as a Long.
 * getInstance hands out one shared instance, while the public constructors build independent ones.
 */
package ar.com.garveto.emobi.locator.models;

public class Locationg {


    static private Locationg instance;



    private Long date;
    private String lat;
    private String lng;
    private String acu;
    private String username;

    public Locationg() {
    }

    /**
     * Creates the shared instance on the first call; later calls return the same object, so values
     * set on it are seen by every caller.
     */
    static public Locationg getInstance(){
        if(instance==null){
            instance=new Locationg();
        }
        return instance;
    }

    public String getAcu() {
        return acu;
    }

    public Long getDate() {
        return date;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getUsername() {
        return username;
    }

    public void setAcu(String acu) {
        this.acu = acu;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Locationg(String username, Long date, String lat, String lng, String acu) {
        this.date = date;
        this.lat = lat;
        this.lng = lng;
        this.acu = acu;
        this.username = username;
    }

}
