/*
 * Parses a JSON object once in the constructor and reads fields from it only when asked, so a
 * missing "recommended" or "list" key throws JSONException at that getter. The error string is
 * separate from the JSON and is set through the chainable setError.
 */
package ru.sytator.mobile.sytator.api.pojo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Regions {

    private JSONObject data;
    private String error;

    /**
     * Malformed JSON throws here, so no instance ever has a null data.
     */
    public Regions(String json) throws JSONException {
        data = new JSONObject(json);
    }

    public String getRecommend() throws JSONException {
        return data.getString("recommended");
    }

    public Regions setError(String error) {
        this.error = error;
        return this;
    }

    public String getError() {
        return error;
    }

    /**
     * Builds a new list on each call. An entry without "code" or "name" makes the whole call throw
     * rather than being skipped.
     */
    public List<Region> getList() throws JSONException {
        List<Region> regions = new ArrayList<Region>();
        JSONArray list = data.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            Region region = new Region();
            region.code = json.getString("code");
            region.name = json.getString("name");
            regions.add(region);
        }
        return regions;
    }

    public static class Region {

        public String code;
        public String name;

    }

}
