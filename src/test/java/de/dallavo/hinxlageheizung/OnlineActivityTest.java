package de.dallavo.hinxlageheizung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OnlineActivityTest {

    static final String START = "https://cmi.ta.co.at/";
    static final String LOGIN_FORM = "https://cmi.ta.co.at/portal/ta/loginformular/";
    static final String OVERVIEW = "https://cmi.ta.co.at/portal/ta/overview/";
    static final String MODE_0 = "https://cmi.ta.co.at/portal/geraete/getDevice.php?mode=0";
    static final String MODE_1 = "https://cmi.ta.co.at/portal/geraete/getDevice.php?mode=1";
    static final String SCHEME = "https://customers.heating-portal.example/?app&customer=";

    AppPreference app;
    ActivityController<OnlineActivity> controller;
    OnlineActivity activity;
    ShadowWebView web;

    @Before
    public void clearPreferences() {
        app = AppPreference.getInstance(RuntimeEnvironment.getApplication());
        app.resetAll();
    }

    void launch(Intent intent) {
        controller = Robolectric.buildActivity(OnlineActivity.class, intent).setup();
        activity = controller.get();
        web = shadowOf(activity.webview);
    }

    /** The portal's page has loaded: a real WebView's URL follows it, then its client is told. */
    void page(String url) {
        web.pushEntryToHistory(url);
        web.getWebViewClient().onPageFinished(activity.webview, url);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String device(String id, String name, int connection) {
        return "{\"id\":\"" + id + "\",\"designation\":\"" + name + "\",\"version\":\"1.38\",\"connection\":" + connection + ",\"owner\":\"anna\"}";
    }

    static String list(String... devices) {
        return "{\"data\":[" + String.join(",", devices) + "]}";
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    void typeLogin(String user, String password) {
        ((EditText) activity.findViewById(R.id.userEdit)).setText(user);
        ((EditText) activity.findViewById(R.id.passwordEdit)).setText(password);
        click(R.id.connect);
    }

    /** Logs in through the app's form and plays the overview and both device lists. */
    void logInWith(String mode0, String mode1) {
        launch(null);
        page(START);
        page(LOGIN_FORM);
        typeLogin("anna", "geheim");
        page(OVERVIEW);
        page(MODE_0);
        JavaScriptInterface handler = (JavaScriptInterface) web.getJavascriptInterface("MyHandler");
        handler.setResult(mode0);
        page(MODE_1);
        handler.setResult(mode1);
        idle();
    }

    void logInWithThreeDevices() {
        logInWith(list(device("CMI000222", "zeta Haus", 0), device("CMI000333", "Alpha Keller", 1)),
                list(device("CMI000111", "beta Garage", 1)));
    }

    /** A first back only warns, a second one within 2 s closes the app. */
    static void secondBackCloses(AppCompatActivity activity) {
        activity.onBackPressed();
        assertEquals("Erneut Zurück drücken zum Beenden", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    View row(int position) {
        return activity.cmiList.getAdapter().getView(position, null, activity.cmiList);
    }

    @Test
    public void launchLoadsStartPageThenLoginForm() {
        launch(null);
        assertEquals(START, web.getLastLoadedUrl());

        page(START);
        assertEquals(LOGIN_FORM, web.getLastLoadedUrl());
    }

    @Test
    public void lastLocalLoginStartsLocalActivityUnlessRedirected() {
        app.setLastLoginLocal(true);
        launch(null);
        assertEquals(LocalActivty.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        launch(new Intent().putExtra("redirect", true));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertEquals(START, web.getLastLoadedUrl());
    }

    @Test
    public void loginFormNeedsBothFieldsAndSubmitsTrimmedQuotedValues() {
        launch(null);
        page(START);
        typeLogin("anna", "  ");
        assertEquals("Bitte füllen Sie alle Felder aus!", ShadowToast.getTextOfLatestToast());
        assertEquals(LOGIN_FORM, web.getLastLoadedUrl());

        typeLogin(" anna ", "ge\"heim");
        String script = web.getLastLoadedUrl();
        assertTrue(script, script.contains("getElementsByName('username')[0].value = \"anna\";"));
        assertTrue(script, script.contains("getElementsByName('passwort')[0].value = \"ge\\\"heim\";"));
    }

    @Test
    public void savedLoginIsSubmittedUnlessLastLoginWasLocal() {
        app.setUser("anna");
        app.setPassword("geheim");
        launch(null);
        page(START);
        assertTrue(web.getLastLoadedUrl().contains("value = \"geheim\";$('form')[0].submit();"));

        app.setURL("http://anna:geheim@cmi-keller.local/schema.html#1");
        launch(new Intent().putExtra("redirect", true));
        page(START);
        assertEquals(LOGIN_FORM, web.getLastLoadedUrl());
    }

    @Test
    public void portalAlertIsToastedTrimmed() {
        launch(null);
        page(START);
        page(LOGIN_FORM);
        assertTrue(web.getLastLoadedUrl().contains("MyHandler.showError("));

        ((JavaScriptInterface) web.getJavascriptInterface("MyHandler")).showError("  Falsches Passwort \n");
        assertEquals("Falsches Passwort", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void overviewSavesLoginAndListsDevicesSortedWithStatus() {
        app.setURL("http://anna:geheim@cmi-keller.local/schema.html#1");
        app.setLastLoginLocal(true);
        logInWithThreeDevices();

        assertEquals(View.GONE, activity.loginLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.logoutBtn.getVisibility());
        assertEquals("anna", app.getUser());
        assertEquals("geheim", app.getPassword());
        assertEquals("", app.getURL());
        assertFalse(app.getLastLoginLocal());

        assertEquals(View.VISIBLE, activity.cmiListLayout.getVisibility());
        assertEquals(3, activity.cmiList.getAdapter().getCount());
        String[] names = {"Alpha Keller", "beta Garage", "zeta Haus"};
        String[] status = {"AN", "AN", "AUS"};
        int[] colors = {Color.GREEN, Color.GREEN, Color.RED};
        for (int i = 0; i < 3; i++) {
            View row = row(i);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.cmiName)).getText().toString());
            Button statusBtn = row.findViewById(R.id.status);
            assertEquals(status[i], statusBtn.getText().toString());
            assertEquals(colors[i], ((ColorDrawable) statusBtn.getBackground()).getColor());
        }
    }

    @Test
    public void oneDeviceOpensItsSchemeAndNoneIsToasted() {
        logInWith(list(), list(device("CMI000333", "Alpha Keller", 1)));
        assertEquals(SCHEME + "dd6b39417c79faefbcdbf47d4458d4da", web.getLastLoadedUrl());
        assertEquals(View.GONE, activity.cmiListLayout.getVisibility());

        logInWith(list(), list());
        assertEquals("Kein Schema gefunden!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.cmiListLayout.getVisibility());
    }

    @Test
    public void schemaButtonOfRowLoadsThatScheme() {
        logInWithThreeDevices();
        row(0).findViewById(R.id.showScheme).performClick();
        idle();
        assertEquals(SCHEME + "dd6b39417c79faefbcdbf47d4458d4da", web.getLastLoadedUrl());

        page(web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.webview.getVisibility());
        assertEquals(View.GONE, activity.cmiListLayout.getVisibility());
    }

    @Test
    public void typingOnListFiltersByName() throws InterruptedException {
        logInWithThreeDevices();
        ListAdapter adapter = activity.cmiList.getAdapter();
        activity.cmiList.setFilterText("GARA");
        // the filter runs on a thread of its own and posts its result to the main thread
        for (int i = 0; i < 200 && adapter.getCount() != 1; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, adapter.getCount());
        assertEquals("beta Garage", ((CMI) adapter.getItem(0)).name);
    }

    @Test
    public void backLeavesSchemeForListThenClosesOnSecondPress() {
        logInWithThreeDevices();
        row(1).findViewById(R.id.showScheme).performClick();
        idle();
        page(web.getLastLoadedUrl());

        activity.onBackPressed();
        assertEquals(MODE_1, activity.webview.getUrl());
        page(MODE_1);
        assertEquals(OVERVIEW, web.getLastLoadedUrl());
        page(OVERVIEW);
        assertEquals(View.VISIBLE, activity.cmiListLayout.getVisibility());

        secondBackCloses(activity);
    }

    @Test
    public void backOnLoginFormClosesOnSecondPress() {
        launch(null);
        page(START);
        page(LOGIN_FORM);
        secondBackCloses(activity);
        assertFalse(activity.pressedBack);
    }

    @Test
    public void logoutAsksThenClearsLoginAndRecreates() {
        logInWithThreeDevices();
        click(R.id.logout);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("anna", app.getUser());

        OnlineActivity loggedIn = activity;
        click(R.id.logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://cmi.ta.co.at/portal/ta/logout/", shadowOf(loggedIn.webview).getLastLoadedUrl());
        assertEquals("", app.getUser());
        assertEquals("", app.getPassword());
        assertNotSame(loggedIn, controller.get());
    }

    @Test
    public void loginFormSwitchesToLocal() {
        launch(null);
        click(R.id.switchToLocal);
        assertEquals(LocalActivty.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
