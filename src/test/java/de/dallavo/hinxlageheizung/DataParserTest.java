package de.dallavo.hinxlageheizung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class DataParserTest {

    static JSONArray parse(String data, int mode) throws JSONException {
        return new DataParser().parseDataArray(new JSONArray(data), mode);
    }

    @Test
    public void readsPortalFieldsAndBuildsUrls() throws JSONException {
        JSONObject cmi = parse("[{\"id\":\"CMI000333\",\"designation\":\"Zeta Haus\",\"version\":\"1.38\",\"connection\":1,\"owner\":\"anna\"}]", 0)
                .getJSONObject(0);
        assertEquals("CMI000333", cmi.getString("number"));
        assertEquals("Zeta Haus", cmi.getString("name"));
        assertEquals("anna", cmi.getString("owner"));
        assertEquals("1.38", cmi.getString("version"));
        assertTrue(cmi.getBoolean("online"));
        assertEquals("https://cmi.ta.co.at/portal/ta/deviceInfo/CMI000333", cmi.getString("manage_url"));
        assertEquals("https://cmi.ta.co.at/portal/ta/visual/CMI000333", cmi.getString("visualize_url"));
        assertEquals("https://customers.heating-portal.example/?app&customer=dd6b39417c79faefbcdbf47d4458d4da", cmi.getString("scheme_url"));
    }

    @Test
    public void missingOwnerIsEmptyAndOtherConnectionIsOffline() throws JSONException {
        JSONObject cmi = parse("[{\"id\":\"CMI000111\",\"designation\":\"Garage\",\"version\":\"1.40\",\"connection\":2}]", 1)
                .getJSONObject(0);
        assertEquals("", cmi.getString("owner"));
        assertFalse(cmi.getBoolean("online"));
    }

    @Test
    public void otherModesAndBrokenEntriesGiveNothing() throws JSONException {
        String one = "[{\"id\":\"CMI000111\",\"designation\":\"Garage\",\"version\":\"1.40\",\"connection\":1}]";
        assertEquals(0, parse(one, 2).length());
        assertEquals(0, parse("[{\"id\":\"CMI000111\",\"designation\":\"Garage\"}]", 0).length());
    }

    @Test
    public void md5IsLowerCaseHexWithLeadingZeros() {
        assertEquals("0cc175b9c0f1b6a831c399e269772661", DataParser.md5("a"));
    }
}
