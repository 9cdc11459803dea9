/*
 * Firebase-mapped place row keeping description, title, group id and image URL; other database
 * properties are ignored when reading.
 */
package ar.com.garveto.emobi.locator.models;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class PlaceRecord {
    private String description;
    private String groupId;
    private String title;
    private String imageUrl;

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Firebase needs a no-argument constructor to create instances when reading data.
     */
    public PlaceRecord() {

    }

    /**
     * Only groupId, title, description and imageUrl are stored; the other fifteen arguments are
     * dropped.
     */
    public PlaceRecord(String status, String linkedMembers, String distance, String group, String alertCount, String groupId, String title, String description, String tagCount, String imageUrl, String informativeCount, String latitude, String longitude, String recomendationCount, String reviewCount, String tipCount, String type, String visitCount, String tagCount2) {
        this.description = description;
        this.title = title;
        this.groupId = groupId;
        this.imageUrl = imageUrl;
    }
}
