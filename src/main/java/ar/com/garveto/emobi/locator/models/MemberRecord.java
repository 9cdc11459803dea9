/*
 * Firebase-mapped member row that keeps only name, type and status, ignoring other database
 * properties.
 */
package ar.com.garveto.emobi.locator.models;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class MemberRecord {
    private String type;
    private String name;
    private String status;

    /**
     * getKey returns the name and getText the type.
     */
    public String getKey() {
        return name;
    }

    public String getText() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public MemberRecord() {

    }

    /**
     * Of the nineteen arguments only name, type and status are stored; the rest are dropped.
     */
    public MemberRecord(String name, String role, String codeActivity, String codeState, String code, String email, String lastName, String address, String latitude, String type, String state, String longitude, String ignition, String status, String speed, String direction, String hourActivity, String timeOff, String picture) {
        this.name = name;
        this.type = type;
        this.status = status;
        this.status = status;
    }

}
