package com.zenbetra.gothere;

/**
 * One shown place in MainActivity's grid: the row id, name, address and lat/lon text read from
 * PlacesContentProvider. Either address or lat/lon may be null.
 */
public class Data {
    private final long id;
    private final String name;
    private final String address;
    private final String latlon;

    public Data(long id, String name, String address, String latlon) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latlon = latlon;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getLatlon() {
        return latlon;
    }
}
