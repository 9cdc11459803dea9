/*
 * Adapts a place to the chat library's user interface, carrying an id, a name and an enabled flag;
 * the description is what the library receives when it asks for the avatar.
 */
package ar.com.garveto.emobi.locator.models;

import com.stfalcon.chatkit.commons.models.IUser;

public class PlaceItem implements IUser {
    private String name;
    private String description;
    private boolean enabled;
    private String id;

    public PlaceItem(String id, String name, String description, boolean enabled) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.enabled = enabled;
    }

    @Override
    public String getAvatar() {
        return description;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getId() {
        return id;
    }
}
