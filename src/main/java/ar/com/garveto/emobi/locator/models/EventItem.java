package ar.com.garveto.emobi.locator.models;

/**
 * One entry of the local event log (EventStore, EventsFragment2, PlEventsAdapter). The date is
 * the event's time in epoch milliseconds and is also its key in the store. text and text1 are the
 * event's title and description; text2 and text3 are spare values.
 */
public class EventItem {

    private String userId;
    private Long date;
    private String group;
    private String type;
    private String username;
    private String text;
    private String text1;
    private String text2;
    private String text3;

    public EventItem(String userId, long date, String group, String type, String username,
                     String text, String text1, String text2, String text3) {
        this.userId = userId;
        this.date = date;
        this.group = group;
        this.type = type;
        this.username = username;
        this.text = text;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
    }

    public String getUserId() { return userId; }
    public Long getDate() { return date; }
    public long getTimestamp() { return date; }
    public String getGroup() { return group; }
    public String getType() { return type; }
    public String getUsername() { return username; }
    public String getName() { return username; }
    public String getText() { return text; }
    public String getVersion() { return text; }
    public String getText1() { return text1; }
    public String getDetail() { return text1; }
    public String getText2() { return text2; }
    public String getText3() { return text3; }
}
