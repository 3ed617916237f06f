/*
 * Holds one device entry built from a JSON object, and turns a JSON array of such objects into a
 * list sorted by name. The constructor reads each key on its own, so a missing or wrongly typed
 * key leaves just that field null (or online false) instead of failing the whole entry. fromJson
 * first sorts the array in place, then builds one CMI per element.
 */
package de.dallavo.hinxlageheizung;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CMI {

    String number;
    String name;
    String owner;
    String version;
    boolean online;
    String index_url;
    String manage_url;
    String scheme_url;
    String visualize_url;

    /**
     * The keys read here match the nine keys that DataParser.parseMyCMI writes.
     */
    public CMI(JSONObject jsonObject) {
        try {
            this.number = jsonObject.getString("number");
        } catch (JSONException e) {
            this.number = null;
        }
        try {
            this.name = jsonObject.getString("name");
        } catch (JSONException e) {
            this.name = null;
        }
        try {
            this.owner = jsonObject.getString("owner");
        } catch (JSONException e) {
            this.owner = null;
        }
        try {
            this.version = jsonObject.getString("version");
        } catch (JSONException e) {
            this.version = null;
        }
        try {
            this.online = jsonObject.getBoolean("online");
        } catch (JSONException e) {
            this.online = false;
        }
        try {
            this.index_url = jsonObject.getString("index_url");
        } catch (JSONException e) {
            this.index_url = null;
        }
        try {
            this.manage_url = jsonObject.getString("manage_url");
        } catch (JSONException e) {
            this.manage_url = null;
        }
        try {
            this.scheme_url = jsonObject.getString("scheme_url");
        } catch (JSONException e) {
            this.scheme_url = null;
        }
        try {
            this.visualize_url = jsonObject.getString("visualize_url");
        } catch (JSONException e) {
            this.visualize_url = null;
        }
    }

    /**
     * The passed array is reordered in place as a side effect. An element that is not a JSON
     * object is skipped with a stack trace, so the list can be shorter than the array.
     */
    public static ArrayList<CMI> fromJson(JSONArray jsonObjects) {
        jsonObjects = orderJSONAlphabetic(jsonObjects);
        ArrayList<CMI> cmis = new ArrayList<>();
        for (int i = 0; i < jsonObjects.length(); i++) {
            try {
                cmis.add(new CMI(jsonObjects.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return cmis;
    }

    /**
     * Bubble sort on the case-insensitive "name" value, swapping neighbours with put(); it stops
     * after the first pass that swaps nothing. Example: names b, A, c: the first pass swaps b and
     * A, giving A, b, c; the second pass swaps nothing and breaks. If an element has no "name",
     * the exception ends the sort and the array comes back only partly ordered.
     */
    public static JSONArray orderJSONAlphabetic(JSONArray array) {
        try {
            int n = array.length();
            for (int i = 0; i < n; ++i) {
                boolean sorted = true;
                for (int j = 1; j < n; j++) {
                    JSONObject v1 = array.getJSONObject(j-1);
                    JSONObject v2 = array.getJSONObject(j);
                    if (v1.getString("name").compareToIgnoreCase(v2.getString("name")) > 0) {
                        array.put(j-1, v2);
                        array.put(j, v1);
                        sorted = false;
                    }
                }
                if (sorted) {
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array;
    }

}
