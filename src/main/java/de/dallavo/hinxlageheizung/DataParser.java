/*
 * Converts device records received as JSON into the flat objects that CMI reads. parseDataArray
 * picks a converter by mode. parseMyCMI maps fields to the CMI keys and derives three portal links
 * from the device id, with the scheme link keyed by an MD5 hash. parseOtherCMI reads rows whose
 * cells hold escaped HTML and cuts the values and links out of that markup. A record that throws a
 * JSONException is skipped with a stack trace, so the output can be shorter than the input.
 */
package de.dallavo.hinxlageheizung;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataParser {

    public JSONArray parseDataArray(JSONArray jsonArray, int mode) {
        JSONArray schemes;
        // Modes 0 and 1 both go through parseMyCMI, and any other mode returns an empty array.
        switch (mode) {
            case 0:
                schemes = parseMyCMI(jsonArray);
                break;
            case 1:
                schemes = parseMyCMI(jsonArray);
                break;
            default:
                schemes = new JSONArray();
                break;
        }
        return schemes;
    }

    private JSONArray parseMyCMI(JSONArray jsonArray) {
        JSONArray output = new JSONArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject input = jsonArray.getJSONObject(i);
                JSONObject outputJSON = new JSONObject();
                // The id must contain "CMI" followed by more text, because the scheme link uses
                // the part after the first "CMI". For "CMI012345", split gives ["", "012345"], and
                // index 1 is "012345".
                String idString = input.getString("id");
                outputJSON.put("number", idString);
                outputJSON.put("name", input.getString("designation"));
                // owner is optional and becomes "" when missing. A missing designation or version
                // drops the whole record.
                try {
                    outputJSON.put("owner", input.getString("owner"));
                } catch (JSONException e) {
                    outputJSON.put("owner", "");
                }
                outputJSON.put("version", input.getString("version"));
                // A connection value of 1 means online, and any other number, such as 0 or 2,
                // means offline.
                if (input.getInt("connection") == 1) {
                    outputJSON.put("online", true);
                } else {
                    outputJSON.put("online", false);
                }
                // Every record written here gets all nine keys, so CMI leaves none of its fields
                // null.
                outputJSON.put("index_url", "");
                outputJSON.put("manage_url", "https://cmi.ta.co.at/portal/ta/deviceInfo/" + idString);
                // The hash input is the id part after "CMI" with a fixed suffix appended. Its
                // lowercase hex MD5 becomes the customer parameter.
                outputJSON.put("scheme_url", "https://customers.heating-portal.example/?app&customer=" + md5(idString.split("CMI")[1] + "SALT_PLACEHOLDER"));
                outputJSON.put("visualize_url", "https://cmi.ta.co.at/portal/ta/visual/" + idString);
                output.put(outputJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return output;
    }

    /**
     * Cells are read by the string keys "0" to "5". Their markup is HTML-escaped, so the splits
     * look for &gt; and &lt; rather than > and <.
     */
    private JSONArray parseOtherCMI(JSONArray jsonArray) {
        JSONArray output = new JSONArray();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject input = jsonArray.getJSONObject(i);
                JSONObject outputJSON = new JSONObject();
                // The number is the link text in cell "0": the text after the first escaped "> and
                // before the next escaped <.
                outputJSON.put("number", input.getString("0").split("\"&gt;")[1].split("&lt;")[0]);
                outputJSON.put("name", input.getString("1"));
                outputJSON.put("owner", input.getString("2"));
                outputJSON.put("version", input.getString("4"));
                // The device counts as online only when the first word inside the first quoted
                // value of cell "5" is "gruenrund".
                if (input.getString("5").split("(\"|')")[1].split(" ")[0].equals("gruenrund")) {
                    outputJSON.put("online", true);
                } else {
                    outputJSON.put("online", false);
                }
                // index_url is the href value of the first link in cell "0".
                outputJSON.put("index_url", input.getString("0").split("a href=(\"|')")[1].split("\"")[0]);
                // Cell "3" is cut at each escaped <a href= opening. The empty piece before the
                // first link is skipped, and each other piece yields one URL that is classified by
                // its alt text.
                for (String partString : input.getString("3").split("&lt;a href=(\"|')")) {
                    if (!partString.equals("")) {
                        try {
                            String url = partString.split("(\"|')")[0];
                            if (!url.startsWith("https:") && !url.startsWith("http:")) {
                                // A relative href is made absolute against a fixed portal base.
                                url = "https://cmi.ta.co.at/portal/" + url;
                            }
                            String alt = partString.split("(alt=\"|alt=')")[1].split("(\"|')")[0];
                            // Any alt text other than the three below is ignored, and a piece
                            // without an alt attribute throws and is skipped. The matching URL key
                            // may then be absent, and CMI sets that field to null.
                            switch (alt) {
                                case "Verwalten":
                                    outputJSON.put("manage_url", url);
                                    break;
                                case "Schema":
                                    outputJSON.put("scheme_url", url);
                                    break;
                                case "Visualisierung":
                                    outputJSON.put("visualize_url", url);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                output.put(outputJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return output;
    }

    /**
     * Returns 32 lowercase hex digits. Each byte is masked to 0..255 and padded to two digits, so
     * byte 0x0A gives "a" and then "0a". The input is encoded with the platform default charset,
     * and the result is "" if MD5 is unavailable.
     */
    public static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

}
