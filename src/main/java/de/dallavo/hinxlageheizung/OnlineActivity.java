/*
 * Runs a WebView login to an online portal and drives it page by page. onCreate sets up the
 * WebView with JavaScript and a bridge object named MyHandler, then loads the start page. While
 * dataLoaded is false, onPageFinished maps each finished URL to a step: it fills in saved
 * credentials, stores them after a successful login, and passes the body HTML of two device pages
 * to the bridge. Once showScheme or showSchemaList sets dataLoaded, the same callback instead
 * switches between the device list layout and the WebView as the user navigates. Credentials are
 * kept both in AppPreference and in the user and password fields.
 */
package de.dallavo.hinxlageheizung;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineActivity extends AppCompatActivity {

    EditText userEdit, passwordEdit;
    RelativeLayout loginLayout, cmiListLayout;
    WebView webview;
    String user = "", password = "";
    ListView cmiList;
    /**
     * Set to 1 while the device list layout is shown and 0 while a WebView page is shown;
     * onBackPressed reads it to decide what Back does.
     */
    int cmiListAktiv = 0;
    /**
     * Stays false during login and data fetching; once true, onPageFinished only handles
     * navigation and no longer runs the login steps.
     */
    boolean dataLoaded = false;
    /**
     * Set by onBackPressed just before goBack, so the next onPageFinished knows the load came from
     * Back; that callback clears it again.
     */
    boolean pressedBack = false;
    Button logoutBtn;
    AppPreference app;
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the last login was local and the intent carries no "redirect" extra, the local screen
        // opens instead.
        if (AppPreference.getInstance(getApplicationContext()).getLastLoginLocal() && !getIntent().hasExtra("redirect"))
            switchToLocal(null);
        setContentView(R.layout.online_login);
        userEdit = (EditText) findViewById(R.id.userEdit);
        passwordEdit = (EditText) findViewById(R.id.passwordEdit);
        loginLayout = (RelativeLayout) findViewById(R.id.loginLayout);
        webview = (WebView) findViewById(R.id.webview);
        logoutBtn = (Button) findViewById(R.id.logout);
        cmiList = (ListView) findViewById(R.id.cmiList);
        cmiListLayout = (RelativeLayout) findViewById(R.id.cmiListLayout);
        app = AppPreference.getInstance(getApplicationContext());

        webview.getSettings().setJavaScriptEnabled(true);
        // Scripts injected through javascript: URLs reach this object as window.MyHandler, which
        // is why JavaScript is enabled on the line above.
        webview.addJavascriptInterface(new JavaScriptInterface(this, webview), "MyHandler");
        // Remote content debugging needs API 19 or higher and is switched on only in debuggable
        // builds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.setInitialScale(70);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Every error other than a failed host lookup is reported as wrong input.
                String text = (errorCode == ERROR_HOST_LOOKUP) ? "Der Host konnte nicht gefunden werden!" : "Die eingegeben Daten sind falsch!";
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }

            // On API 23+ this overload is called instead, also for sub-resources, so it forwards
            // main-frame errors to the older one to keep a single message path.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame())
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!dataLoaded) {

                    int status = -1;

                    // The URL must match exactly, so a changed query or a missing trailing slash
                    // falls through to the default status -1.
                    switch (url) {
                        case "https://cmi.ta.co.at/":
                            status = 0;
                            break;
                        case "https://cmi.ta.co.at/portal/ta/overview/":
                            status = 1;
                            break;
                        case "https://cmi.ta.co.at/portal/geraete/getDevice.php?mode=0":
                            status = 2;
                            break;
                        case "https://cmi.ta.co.at/portal/geraete/getDevice.php?mode=1":
                            status = 3;
                            break;
                        case "https://cmi.ta.co.at/portal/ta/loginformular/":
                            status = 4;
                            break;
                        default:
                            status = -1;
                    }

                    switch (status) {
                        case 4:
                            // The login form reloaded, so the text of its first 'alert' element is
                            // passed to the bridge as the error message.
                            webview.loadUrl("javascript: { window.MyHandler.showError(document.getElementsByClassName('alert')[0].textContent); };");
                            break;
                        case 0:
                            user = app.getUser();
                            password = app.getPassword();
                            // Without both saved values, or when a saved URL is present, the login
                            // form is shown instead. For example, an empty saved user with a
                            // non-empty password still goes to the form.
                            if (user.equals("") || password.equals("") || !app.getURL().equals(""))
                                webview.loadUrl("https://cmi.ta.co.at/portal/ta/loginformular/");
                            else {
                                // JSONObject.quote turns each value into an escaped JavaScript
                                // string literal, so quotes in the password cannot break the
                                // injected script.
                                String javaScript = "javascript: {document.getElementsByName('username')[0].value = " + JSONObject.quote(user) + ";" +
                                        "document.getElementsByName('passwort')[0].value = " + JSONObject.quote(password) + ";" +
                                        "$('form')[0].submit(); };";
                                webview.loadUrl(javaScript);
                            }
                            break;
                        // Reaching the overview means the login worked. The user and password that
                        // led here, taken from case 0 or from connect, are saved, and the last
                        // login is marked as online.
                        case 1:
                            loginLayout.setVisibility(View.GONE);
                            logoutBtn.setVisibility(View.VISIBLE);
                            webview.loadUrl("https://cmi.ta.co.at/portal/geraete/getDevice.php?mode=0");
                            app.setUser(user);
                            app.setPassword(password);
                            app.setURL("");
                            app.setLastLoginLocal(false);
                            break;
                        case 2:
                            // The script is issued before the next navigation so that it reads the
                            // body of the mode 0 page; the mode 1 page then ends in case 3.
                            webview.loadUrl("javascript: { window.MyHandler.setResult(document.getElementsByTagName('body')[0].innerHTML); }");
                            webview.loadUrl("https://cmi.ta.co.at/portal/geraete/getDevice.php?mode=1");
                            break;
                        case 3:
                            webview.loadUrl("javascript: { window.MyHandler.setResult(document.getElementsByTagName('body')[0].innerHTML); }");
                            break;
                        default:
                            webview.setVisibility(View.VISIBLE);
                            logoutBtn.setVisibility(View.VISIBLE);
                            cmiListLayout.setVisibility(View.GONE);
                            cmiListAktiv = 0;
                    }

                } else {
                    Log.i("URL", webview.getUrl());
                    Log.i("cmi", "i: " + cmiListAktiv);
                    Log.i("back", "b: " + pressedBack);
                    // Going back from the mode 1 page jumps on to the overview, and arriving at
                    // the overview brings the list layout back.
                    if (pressedBack) {
                        if (webview.getUrl().equals("https://cmi.ta.co.at/portal/geraete/getDevice.php?mode=1"))
                            webview.loadUrl("https://cmi.ta.co.at/portal/ta/overview/");
                        else if (webview.getUrl().equals("https://cmi.ta.co.at/portal/ta/overview/")) {
                            cmiListLayout.setVisibility(View.VISIBLE);
                            cmiListAktiv = 1;
                        } else {
                            webview.setVisibility(View.VISIBLE);
                            logoutBtn.setVisibility(View.VISIBLE);
                            cmiListLayout.setVisibility(View.GONE);
                            cmiListAktiv = 0;
                        }
                        pressedBack = false;
                    } else if (webview.getUrl().trim().equals("https://cmi.ta.co.at/portal/ta/overview/")) {
                        cmiListLayout.setVisibility(View.VISIBLE);
                        cmiListAktiv = 1;
                    } else {
                        webview.setVisibility(View.VISIBLE);
                        logoutBtn.setVisibility(View.VISIBLE);
                        cmiListLayout.setVisibility(View.GONE);
                        cmiListAktiv = 0;
                    }
                }
            }
        });
        webview.loadUrl("https://cmi.ta.co.at/");
    }

    @Override
    public void onPause() {
        super.onPause();
        // The WebView is paused and resumed together with the activity. The null check covers the
        // case where the view reference was never set.
        if (webview != null)
            webview.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webview != null)
            webview.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing all cookies ends the portal session, so the next start has to log in again.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        webview.clearCache(true);
        webview.clearHistory();
        webview.destroy();
    }

    @Override
    public void onBackPressed() {
        // On the login form or the overview, cmiListAktiv 0 or 1 asks for a second press within
        // 2000 ms to close the app; other pages just go back in the WebView history.
        if (loginLayout.getVisibility() == View.VISIBLE || webview.getUrl().equals("https://cmi.ta.co.at/portal/ta/overview/"))
            if (cmiListAktiv == 0 || cmiListAktiv == 1) {
                if (doubleBackToExitPressedOnce) {
                    finishAffinity();
                    return;
                }
                doubleBackToExitPressedOnce = true;
                Toast.makeText(getApplicationContext(), "Erneut Zurück drücken zum Beenden", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            } else {
                // Runs only when cmiListAktiv holds a value other than 0 or 1, and brings the
                // device list back.
                cmiListAktiv = 1;
                cmiListLayout.setVisibility(View.VISIBLE);
            }
        else {
            // pressedBack lets onPageFinished treat the page reached by goBack as Back navigation.
            pressedBack = true;
            webview.goBack();
        }
    }

    public void logout(View view) {
        // After confirmation, the portal logout page is loaded and the saved credentials are
        // cleared. recreate() then rebuilds the activity, so its start page load reaches case 0
        // with an empty user and shows the login form.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        alertDialogBuilder.setTitle("Logout")
                .setMessage("Möchten Sie sich jetzt wirklich abmelden?")
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        webview.loadUrl("https://cmi.ta.co.at/portal/ta/logout/");
                        app.setUser("");
                        app.setPassword("");
                        recreate();
                    }
                })
                .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void connect(View view) {
        // Both inputs are trimmed, and an empty value after trimming is rejected. The values stay
        // in user and password, where case 1 of onPageFinished saves them once the overview loads.
        user = userEdit.getText().toString().trim();
        password = passwordEdit.getText().toString().trim();

        if (user.equals("") || password.equals("")) {
            Toast.makeText(this, "Bitte füllen Sie alle Felder aus!", Toast.LENGTH_LONG).show();
            return;
        }
        // Fills the fields named username and passwort in the loaded page and submits its first
        // form. The result comes back through onPageFinished as either the overview or the login
        // form.
        String javaScript = "javascript: {document.getElementsByName('username')[0].value = " + JSONObject.quote(user) + ";" +
                "document.getElementsByName('passwort')[0].value = " + JSONObject.quote(password) + ";" +
                "$('form')[0].submit(); };";
        webview.loadUrl(javaScript);
    }

    /**
     * Posting to the WebView runs the load on the UI thread whatever thread calls this. dataLoaded
     * is set first so the page that loads is handled by the navigation branch.
     */
    public void showScheme(final String url) {
        dataLoaded = true;
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.loadUrl(url);
            }
        });
    }

    /**
     * Builds the list from the JSON array on the UI thread, shows the list layout and sets
     * cmiListAktiv to 1, the state that Back navigation expects.
     */
    public void showSchemaList(final JSONArray schemeList) {
        dataLoaded = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cmiList.setAdapter(new CMIListAdapter(OnlineActivity.this, CMI.fromJson(schemeList)));
                cmiListLayout.setVisibility(View.VISIBLE);
                cmiListAktiv = 1;
            }
        });
    }

    /**
     * Opens LocalActivty and finishes this activity, so Back from there does not return here.
     */
    public void switchToLocal(View v) {
        Intent intent = new Intent(getApplicationContext(), LocalActivty.class);
        startActivity(intent);
        finish();
    }

}
