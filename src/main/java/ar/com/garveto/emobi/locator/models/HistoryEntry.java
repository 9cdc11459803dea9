/*
 * Firebase-mapped history row exposing label, title, timestamp and detail through getters;
 * database properties without a matching member are ignored on read.
 */
package ar.com.garveto.emobi.locator.models;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class HistoryEntry {
    private String label;

    public Long getTimestamp() {
        return timestamp;
    }

    public String getDetail() {
        return detail;
    }


    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    private String title;
    private Long timestamp;
    private String detail;

    public HistoryEntry() {

    }

    /**
     * label receives the status argument; the label and icon arguments are not kept.
     */
    public HistoryEntry(String label, Long timestamp, String icon, String title, String status, String detail) {
        this.timestamp = timestamp;
        this.title = title;
        this.label = status;
        this.detail = detail;
    }

}
