package com.zenbetra.gothere.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The geocoding web API's answer, as Gson reads it.
 */
public class GeocoderResults {
    private List<Geocode> results = new ArrayList<Geocode>();

    public List<Geocode> getResults() {
        return results;
    }
}
