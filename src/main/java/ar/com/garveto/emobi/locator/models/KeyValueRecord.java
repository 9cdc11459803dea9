/*
 * Firebase-mappable model that holds a key and one value string. The annotation lets the database
 * skip stored fields that have no matching property here.
 */
package ar.com.garveto.emobi.locator.models;

@com.google.firebase.database.IgnoreExtraProperties
public class KeyValueRecord {

    private String key;
    private String value;


    /**
     * No-argument constructor that Firebase needs to build the object when reading data.
     */
    public KeyValueRecord() {

    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Of all the parameters, only key and evento_tipo are kept, the latter as value.
     */
    public KeyValueRecord(String key, String acu, String bat, String bcu, String clasificacion, String evento_fecha_hora, String evento_lat, String evento_lon, String evento_tipo, String evento_ultima_actualizacion, String evento_ultima_lectura, String idMarker, String lat, String lng, String situacion, String estado, String estadoToken, String tokenFCM, String ver) {

        this.key = key;
        this.value = evento_tipo;
    }
}
