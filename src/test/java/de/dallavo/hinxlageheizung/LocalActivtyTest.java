package de.dallavo.hinxlageheizung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalActivtyTest {

    static final String URL = "http://admin:geheim@cmi-keller.local/schema.html#1";

    AppPreference app;

    @Before
    public void clearPreferences() {
        app = AppPreference.getInstance(RuntimeEnvironment.getApplication());
        app.resetAll();
    }

    static String text(LocalActivty activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    static void logIn(LocalActivty activity, String cmi, String user, String password) {
        ((EditText) activity.findViewById(R.id.cmiEdit)).setText(cmi);
        ((EditText) activity.findViewById(R.id.userEdit)).setText(user);
        ((EditText) activity.findViewById(R.id.passwordEdit)).setText(password);
        activity.findViewById(R.id.connect).performClick();
    }

    LocalActivty startWithSavedLogin() {
        app.setCMI("cmi-keller.local");
        app.setUser("admin");
        app.setPassword("geheim");
        app.setURL(URL);
        return Robolectric.setupActivity(LocalActivty.class);
    }

    @Test
    public void loginFormNeedsAllFieldsThenSavesAndShowsScheme() {
        LocalActivty activity = Robolectric.setupActivity(LocalActivty.class);
        logIn(activity, "cmi-keller.local", " ", "geheim");
        assertEquals("Bitte füllen Sie alle Felder aus!", ShadowToast.getTextOfLatestToast());
        assertEquals("", app.getCMI());
        assertNull(activity.findViewById(R.id.webview));

        logIn(activity, " cmi-keller.local ", "admin", "geheim");
        assertEquals(URL, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("cmi-keller.local", app.getCMI());
        assertEquals("admin", app.getUser());
        assertEquals("geheim", app.getPassword());
        assertEquals(URL, app.getURL());
        assertTrue(app.getLastLoginLocal());
    }

    @Test
    public void savedUrlOpensSchemeAndButtonBringsBackFilledForm() {
        LocalActivty activity = startWithSavedLogin();
        assertEquals(URL, shadowOf(activity.webview).getLastLoadedUrl());

        activity.findViewById(R.id.showLogin).performClick();
        assertNull(activity.findViewById(R.id.webview));
        assertEquals("cmi-keller.local", text(activity, R.id.cmiEdit));
        assertEquals("admin", text(activity, R.id.userEdit));
        assertEquals("geheim", text(activity, R.id.passwordEdit));
    }

    /** The page's request (main frame) or one of its images fails, as newer WebViews report it. */
    static void failRequest(WebView webview, final boolean mainFrame, final int code) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(URL); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return ""; }
        };
        shadowOf(webview).getWebViewClient().onReceivedError(webview, request, error);
    }

    @Test
    public void loadErrorReturnsToFormWithItsMessage() {
        LocalActivty activity = startWithSavedLogin();
        failRequest(activity.webview, false, -1);
        assertNull(activity.findViewById(R.id.cmiEdit));
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(activity.webview).getWebViewClient().onReceivedError(activity.webview, -2, "", URL);
        assertEquals("Der Host konnte nicht gefunden werden!", ShadowToast.getTextOfLatestToast());
        assertEquals("cmi-keller.local", text(activity, R.id.cmiEdit));

        activity.connect(null);
        failRequest(activity.webview, true, -4);
        assertEquals("Die eingegeben Daten sind falsch!", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.findViewById(R.id.cmiEdit));
    }

    @Test
    public void backGoesBackInWebViewThenClosesOnSecondPress() {
        LocalActivty activity = startWithSavedLogin();
        shadowOf(activity.webview).pushEntryToHistory(URL);
        shadowOf(activity.webview).pushEntryToHistory("http://admin:geheim@cmi-keller.local/schema.html#2");
        activity.onBackPressed();
        assertEquals(URL, activity.webview.getUrl());

        OnlineActivityTest.secondBackCloses(activity);
    }

    @Test
    public void loginFormSwitchesToOnlineWithRedirect() {
        LocalActivty activity = Robolectric.setupActivity(LocalActivty.class);
        activity.findViewById(R.id.switchToOnline).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OnlineActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("redirect", false));
        assertTrue(activity.isFinishing());
    }
}
