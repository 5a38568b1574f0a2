package com.zenbetra.gothere.xml;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The places file that OrderActivity exports and imports with Simple XML.
 */
@Root(name = "places")
public class Data {
    @ElementList(inline = true, entry = "place", required = false)
    private List<Place> places = new ArrayList<>();

    public List<Place> getPlaces() {
        return places;
    }

    public void setPlaces(List<Place> places) {
        this.places = places;
    }
}
