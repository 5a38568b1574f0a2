/*
 * One place element of the export file, mapped field by field by Simple XML. Name, order and shown
 * must be present when reading, while address and latlon may be absent.
 */
package com.zenbetra.gothere.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One place of the export file. Address and lat/lon may be missing.
 */
@Root(name = "place")
public class Place {
    /**
     * Required, so reading a place element that has no name element fails.
     */
    @Element(name = "name")
    private String name;

    @Element(name = "address", required = false)
    private String address;

    @Element(name = "latlon", required = false)
    private String latlon;

    /**
     * Required, like shown; a missing element does not default to 0, and the read fails instead.
     */
    @Element(name = "order")
    private int order;

    @Element(name = "shown")
    private int shown;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLatlon() {
        return latlon;
    }

    public void setLatlon(String latlon) {
        this.latlon = latlon;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /** The shown flag as stored: 1 shown, 0 hidden. */
    public int isShown() {
        return shown;
    }

    public void setShown(int shown) {
        this.shown = shown;
    }
}
