/*
 * Adapts a group of places to the chat library's dialog interface so a dialog list can show it:
 * the name is the title, the address fills the photo slot, count is the unread badge, a
 * LocationReading serves as the last message and the PlaceItem list as the users.
 */
package ar.com.garveto.emobi.locator.models;

import com.stfalcon.chatkit.commons.models.IDialog;

import java.util.ArrayList;

public class PlaceGroup implements IDialog<LocationReading> {
    private String name;
    private String address;
    private String id;
    private LocationReading location;
    private ArrayList<PlaceItem> places;
    private int count;

    public PlaceGroup(String id, String name, String address, ArrayList<PlaceItem> places, LocationReading location, int count) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.places = places;
        this.location = location;
        this.count = count;
    }

    @Override
    public String getDialogName() {
        return name;
    }

    @Override
    public int getUnreadCount() {
        return count;
    }

    @Override
    public String getDialogPhoto() {
        return address;
    }

    public String getId() {
        return id;
    }

    @Override
    public LocationReading getLastMessage() {
        return location;
    }

    /**
     * Returns the very list given to the constructor, so later changes to it show here.
     */
    @Override
    public ArrayList<PlaceItem> getUsers() {
        return places;
    }

}
