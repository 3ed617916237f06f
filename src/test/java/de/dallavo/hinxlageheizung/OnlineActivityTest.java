package de.dallavo.hinxlageheizung;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OnlineActivityTest {

    static final String START = "https://cmi.ta.co.at/";
    static final String LOGIN_FORM = "https://cmi.ta.co.at/portal/ta/loginformular/";

    @Before
    public void clearPreferences() {
        AppPreference.getInstance(RuntimeEnvironment.getApplication()).resetAll();
    }

    @Test
    public void launchLoadsStartPageThenLoginForm() {
        OnlineActivity activity = Robolectric.setupActivity(OnlineActivity.class);
        ShadowWebView web = shadowOf(activity.webview);
        assertEquals(START, web.getLastLoadedUrl());

        web.getWebViewClient().onPageFinished(activity.webview, START);
        assertEquals(LOGIN_FORM, web.getLastLoadedUrl());
    }
}
