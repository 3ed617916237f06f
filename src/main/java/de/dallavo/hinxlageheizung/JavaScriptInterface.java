/*
 * Receives calls from JavaScript in a WebView page on behalf of an OnlineActivity. The mode field
 * drives a three-step sequence. The first setResult call parses and stores device records, and the
 * second adds more and then opens a scheme, a list or an error. Later calls are ignored, and
 * schemes collects the records of both calls.
 */
package de.dallavo.hinxlageheizung;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaScriptInterface {

    protected WebView mWebView;
    protected OnlineActivity parentActivity;
    int mode = 0;
    JSONArray schemes = new JSONArray();

    /** Instantiate the interface and set the context */
    public JavaScriptInterface(OnlineActivity c, WebView w) {
        parentActivity = c;
        mWebView = w;
    }

    /**
     * Receive JSON Data from WebView
     */
    @JavascriptInterface
    public void setResult(String data) {
        // While mode is 2, every incoming result is dropped.
        if (mode != 2) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                DataParser dataParser = new DataParser();
                // mode is passed on as the parser mode, and DataParser treats 0 and 1 the same
                // way.
                JSONArray newSchemes = dataParser.parseDataArray(jsonArray, mode);
                for (int i = 0; i < newSchemes.length(); i++) {
                    schemes.put(newSchemes.getJSONObject(i));
                }
                // The decision is made only after the second result, on the total from both calls.
                // One record from the first call and none from the second still totals 1 and opens
                // that scheme directly. A total of 0 shows an error toast, and 2 or more shows the
                // list.
                if (mode == 1) {
                    if (schemes.length() == 0) {
                        showError("Kein Schema gefunden!");
                    } else if (schemes.length() == 1) {
                        parentActivity.showScheme(schemes.getJSONObject(0).getString("scheme_url"));
                    } else {
                        parentActivity.showSchemaList(schemes);
                    }
                    // A JSONException thrown before this point leaves mode unchanged, so the same
                    // step runs again on the next result.
                    mode = 2;
                } else {
                    mode = 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Show a toast from the web page
     */
    @JavascriptInterface
    public void showError(String toast) {

        // Trims surrounding whitespace and shows the text as a long toast over the parent
        // activity.
        String text = toast.trim();
        Toast.makeText(parentActivity, text, Toast.LENGTH_LONG).show();

    }

}
