package ar.com.garveto.emobi.locator.models;

/**
 * One group member of the members list (MembersFragment, ItemListAdapter): the member's key and
 * the e-mail, group, type and username of its record.
 */
public class MemberItem {

    private String key;
    private String email;
    private String group;
    private String type;
    private String username;

    public MemberItem(String key, String email, String group, String type, String username) {
        this.key = key;
        this.email = email;
        this.group = group;
        this.type = type;
        this.username = username;
    }

    public String getKey() { return key; }
    public String getEmail() { return email; }
    public String getGroup() { return group; }
    public String getType() { return type; }
    public String getUsername() { return username; }
}
