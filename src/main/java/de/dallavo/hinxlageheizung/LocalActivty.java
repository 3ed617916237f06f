/*
 * Logs in to a device on the local network by loading its scheme page in a WebView, with the user
 * name and password embedded in the URL. onCreate shows the login form if no URL is stored, and
 * the web view otherwise. connect checks the form, saves all fields and the URL through
 * AppPreference, and then shows the web view. A load error in the main frame sends the user back
 * to the form, prefilled from the stored values. The back button walks the WebView history first
 * and needs a second press within two seconds to close the app.
 */
package de.dallavo.hinxlageheizung;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

public class LocalActivty extends AppCompatActivity {

    WebView webview;
    EditText cmiEdit, userEdit, passwordEdit;
    boolean doubleBackToExitPressedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty stored URL, which is the value on first start or after resetAll, means no login
        // has been saved.
        String url = AppPreference.getInstance(this.getApplicationContext()).getURL();
        if (url.equals("")) {
            showLogin(null);
        } else {
            showWebView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();  // Always call the superclass method first
        // webview stays null while only the login form has been shown, which is why onResume and
        // onBackPressed check it too.
        if (webview != null) {
            webview.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first
        if (webview != null) {
            webview.onResume();
        }
    }

    @Override
    public void onBackPressed() {
        if (webview != null) {
            if (webview.canGoBack()) {
                webview.goBack();
                return;
            }
        }
        // A second press while the flag is still set closes this activity and every activity below
        // it in the task.
        if (doubleBackToExitPressedOnce) {
            finishAffinity();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Erneut Zurück drücken zum Beenden", Toast.LENGTH_SHORT).show();

        // Clears the flag after 2000 ms, so both presses must come within two seconds.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    public void connect(View v) {
        String cmi = cmiEdit.getText().toString().trim();
        String user = userEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString().trim();
        // All three fields are required after trimming, so a password of only spaces counts as
        // empty.
        if (cmi.equals("") || user.equals("") || password.equals("")) {
            Toast.makeText(this, "Bitte füllen Sie alle Felder aus!", Toast.LENGTH_LONG).show();
            return;
        }
        String url = "http://" + Uri.encode(user) + ":" + Uri.encode(password) + "@" + cmi + "/schema.html#1";

        // Values are saved before loading, so after an error showLogin can refill the form with
        // them, and the next start goes straight to the web view.
        AppPreference.getInstance(this.getApplicationContext()).setCMI(cmi);
        AppPreference.getInstance(this.getApplicationContext()).setUser(user);
        AppPreference.getInstance(this.getApplicationContext()).setPassword(password);
        AppPreference.getInstance(this.getApplicationContext()).setURL(url);
        AppPreference.getInstance(this.getApplicationContext()).setLastLoginLocal(true);

        showWebView();
    }

    /**
     * Takes a View to match a click handler's signature; onCreate and the error handler pass null.
     */
    public void showLogin(View v) {
        setContentView(R.layout.local_login);
        cmiEdit = (EditText) findViewById(R.id.cmiEdit);
        userEdit = (EditText) findViewById(R.id.userEdit);
        passwordEdit = (EditText) findViewById(R.id.passwordEdit);

        // The fields are filled with the stored values, or left empty on first use.
        AppPreference preferences = AppPreference.getInstance(this.getApplicationContext());
        cmiEdit.setText(preferences.getCMI());
        userEdit.setText(preferences.getUser());
        passwordEdit.setText(preferences.getPassword());
    }

    public void showWebView() {
        setContentView(R.layout.webview);
        webview = (WebView) findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(true);
        // Starts at 70 percent zoom, and the built-in zoom controls let the user change it.
        webview.setInitialScale(70);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showLogin(null);
                String text = "Die eingegeben Daten sind falsch!";
                if (errorCode == ERROR_HOST_LOOKUP) {
                    text = "Der Host konnte nicht gefunden werden!";
                }
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame())
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }
        });
        // Loads the stored URL instead of taking a parameter, so a URL must be saved before this
        // is called.
        webview.loadUrl(AppPreference.getInstance(this.getApplicationContext()).getURL());
    }

    /**
     * OnlineActivity is started with the "redirect" extra set to true. finish() removes this
     * screen, so the back button does not return to it.
     */
    public void switchToOnline(View v) {
        Intent intent = new Intent(this.getApplicationContext(), OnlineActivity.class);
        intent.putExtra("redirect", true);
        startActivity(intent);
        finish();
    }

}
