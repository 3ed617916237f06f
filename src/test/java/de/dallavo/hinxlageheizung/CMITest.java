package de.dallavo.hinxlageheizung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;

public class CMITest {

    @Test
    public void fromJsonOrdersByNameIgnoringCase() throws JSONException {
        ArrayList<CMI> cmis = CMI.fromJson(new JSONArray("[{\"name\":\"zeta\"},{\"name\":\"Beta\"},{\"name\":\"alpha\"},{\"name\":\"Gamma\"}]"));
        String names = "";
        for (CMI cmi : cmis) {
            names += cmi.name + " ";
        }
        assertEquals("alpha Beta Gamma zeta ", names);
    }

    @Test
    public void missingFieldsAreNullOrOffline() throws JSONException {
        CMI cmi = CMI.fromJson(new JSONArray("[{\"name\":\"Haus\",\"online\":true}]")).get(0);
        assertEquals("Haus", cmi.name);
        assertTrue(cmi.online);
        assertNull(cmi.number);
        assertNull(cmi.scheme_url);
        assertFalse(CMI.fromJson(new JSONArray("[{\"name\":\"Haus\"}]")).get(0).online);
    }
}
