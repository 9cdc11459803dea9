package ar.com.garveto.emobi.locator.models;

import c.h.a.h.d.c_2;

public class PlaceItem implements c_2 {
    private String name;
    private String description;
    private boolean enabled;
    private String id;

    /**
     * enabled and the other fields are fixed at construction; there are no setters.
     */
    public PlaceItem(String id, String name, String description, boolean enabled) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.enabled = enabled;
    }

    @Override
    public String a() {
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
