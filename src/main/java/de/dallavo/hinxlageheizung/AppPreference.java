/*
 * Persists the login settings (device address, user, password, built URL and a flag for whether
 * the last login was local) in one private SharedPreferences file. The first getInstance call
 * stores the context, the preferences and a single Editor in static fields. Every later call
 * returns the same object and ignores the context it passes. Each setter writes through that
 * shared Editor and commits at once, so the value is stored before the setter returns.
 */
package de.dallavo.hinxlageheizung;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreference {
    private static SharedPreferences mPreferences;
    private static SharedPreferences.Editor editor;
    private static Context _context;

    private static final String PREF_NAME = "HinxlageHeizung";

    private static AppPreference uniqInstance;

    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;

    private AppPreference() {
    }

    /**
     * Synchronized so that two first calls on different threads cannot both create the preferences
     * and the Editor.
     */
    public static synchronized AppPreference getInstance(Context context) {

        if (uniqInstance == null) {
            _context = context;
            mPreferences = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            editor = mPreferences.edit();
            uniqInstance = new AppPreference();
        }

        return uniqInstance;
    }

    public void setCMI(String cmi) {
        editor.putString("cmi", cmi);
        // commit() writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
    }

    public String getCMI() {
        return mPreferences.getString("cmi", "");
    }

    public void setUser(String user) {
        editor.putString("user", user);
        editor.commit();
    }

    public String getUser() {
        return mPreferences.getString("user", "");
    }

    public void setPassword(String password) {
        editor.putString("password", password);
        editor.commit();
    }

    public String getPassword() {
        return mPreferences.getString("password", "");
    }

    public void setURL(String url) {
        editor.putString("url", url);
        editor.commit();
    }

    /**
     * Returns "" when nothing is stored, and LocalActivty.onCreate reads that as no saved login.
     */
    public String getURL() {
        return mPreferences.getString("url", "");
    }

    public void setLastLoginLocal(boolean isLastLoginLocal) {
        editor.putBoolean("lastLoginLocal", isLastLoginLocal);
        editor.commit();
    }

    public boolean getLastLoginLocal() {
        return mPreferences.getBoolean("lastLoginLocal", false);
    }

    /**
     * Removes every key in this file, so all getters fall back to "" or false afterwards.
     */
    public void resetAll() {
        editor.clear();
        editor.commit();
    }
}
