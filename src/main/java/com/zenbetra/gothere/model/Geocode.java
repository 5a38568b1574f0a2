package com.zenbetra.gothere.model;

/**
 * One result of the geocoding web API, as Gson reads it.
 */
public class Geocode {
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
