/*
 * Adapts a location reading to the ChatKit message interfaces so it can be shown as an image
 * message. The reading id, label, date and PlaceItem author answer getId, getText, getCreatedAt
 * and getUser. An optional Thumbnail supplies the image URL, and an optional Marker carries a
 * label and a count. Accuracy is kept as text.
 */
package ar.com.garveto.emobi.locator.models;

import java.util.Date;

public class LocationReading implements com.stfalcon.chatkit.commons.models.IMessage, com.stfalcon.chatkit.commons.models.MessageContentType.Image, com.stfalcon.chatkit.commons.models.MessageContentType {

    private String readingId;
    private Date date;
    private String accuracy;
    private Thumbnail thumbnail;
    private String label;
    private PlaceItem user;
    private Marker marker;



    public LocationReading(String readingId, PlaceItem user, String label, Date date) {
        this.readingId = readingId;
        this.label = label;
        this.user = user;
        this.date = date;
        // Accuracy starts at "50" until setAccuracy replaces it.
        this.accuracy = "50";
    }

    public String getAccuracy() {
        return accuracy;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public void setThumbnail(Thumbnail thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public String getId() {
        return readingId;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    // Text shown for this reading
    @Override
    public String getText() {
        return this.label;
    }

    // Image url of the thumbnail, or null when there is none
    @Override
    public String getImageUrl() {
        return this.thumbnail == null ? null : this.thumbnail.url;
    }

    @Override
    public Date getCreatedAt() {
        return this.date;
    }


    @Override
    public PlaceItem getUser() {
        return this.user;
    }


    /**
     * Holds only the url, which getImageUrl() reads directly.
     */
    public static class Thumbnail {

        private String url;

        public Thumbnail(String url) {
            this.url = url;
        }
    }

    /**
     * A plain label and count pair attached through setMarker; getMarker returns null until then.
     */
    public static class Marker {

        private String label;
        private int count;

        public Marker(String label, int count) {
            this.label = label;
            this.count = count;
        }

        public int getCount() {
            return this.count;
        }

        public String getLabel() {
            return label;
        }
    }
}
