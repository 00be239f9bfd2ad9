package com.drateno.build.entry;

import java.util.List;

/**
 * Response of getCharge: the game's charging points.
 */
public class GameIapResponse {
    private List<Charging> data;

    public List<Charging> getData() { return data; }
    public void setData(List<Charging> data) { this.data = data; }
}
