/*
 * Base activity for the engine: onCreate records the instance in the static activity field and
 * runs systemInit, which reads the package's version name and code and creates the Data folder
 * under the app's data directory. The static field is the shared handle to the running instance
 * until onDestroy clears it. Events queued with QueueFirebaseCloudMessagingEvent wait in a
 * concurrent queue until another thread takes them.
 */
package com.melririx.rogue;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The engine's activity: the game's own activity extends it and sets the flags and static
 * settings below before systemInit runs.
 */
public class RogueActivity extends Activity {
    // The running activity; null once it is destroyed.
    public static RogueActivity activity = null;

    public static String m_sLogTag = "Rogue";
    public static String m_sPackageName;
    // The app's version name and code, read at start; the in-game browser puts them in its user agent.
    public static String m_sConfigName;
    /**
     * Holds the version code as a decimal string; both this and m_sConfigName stay null if the
     * package lookup fails.
     */
    public static String m_sBuild;

    protected boolean m_bDPIAware;
    protected boolean m_bSupportAllOrientations;
    protected boolean m_bPortraitOnPhone;
    protected boolean m_bEnableGoogleInAppStore;
    protected boolean m_bEnableSamsungInAppStore;
    protected boolean m_bEnableAmazonInAppStore;
    protected boolean m_bEnableAmazonAds;
    protected boolean m_bEnableAdColony;
    protected boolean m_bWarnSmallScreens;
    protected boolean m_bHaveOrientationUpdates;
    protected boolean m_bHaveLocationUpdates;
    protected boolean m_bEnableFirebaseCloudMessaging;
    protected boolean m_bEnableGooglePlayGames;
    protected boolean m_bEnableFacebook;
    protected boolean m_bLaunchHomeOnAbort;
    protected String m_strAppUrlHost;
    protected int m_nR_string_GooglePlayServicesServerOAuthClientId;
    /**
     * Held weakly, so get() may return null once the layout has been collected.
     */
    protected WeakReference<AbsoluteLayout> m_AbsLayoutViewRef;

    // Firebase Cloud Messaging events as {event, data}, oldest first; the engine takes them from
    // its own thread.
    final ConcurrentLinkedQueue<String[]> m_FirebaseCloudMessagingEvents = new ConcurrentLinkedQueue<String[]>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before systemInit, so code that runs during initialisation can already reach this
        // instance through activity.
        activity = this;
        systemInit();
    }

    @Override
    protected void onDestroy() {
        // Clears the field only while it still points here, so a newer instance created before
        // this one is destroyed stays registered.
        if (activity == this)
            activity = null;
        super.onDestroy();
    }

    protected boolean systemInit() {
        try {
            // Flag 0 requests only the basic PackageInfo, which is enough for versionName and
            // versionCode.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            m_sConfigName = info.versionName;
            m_sBuild = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is only logged; startup goes on and systemInit still returns true.
            Log_e(e, "[RogueActivity] No package info");
        }

        // RogueCookieStore keeps its file here.
        new File(getApplicationInfo().dataDir, "Data").mkdirs();
        return true;
    }

    public void QueueFirebaseCloudMessagingEvent(String event, String data) {
        // Stores the pair as a two-element array, event first; add on this unbounded queue never
        // blocks.
        m_FirebaseCloudMessagingEvents.add(new String[] { event, data });
    }

    public static void Log_d(String message) {
        Log.d(m_sLogTag, message);
    }

    public static void Log_d(String format, Object... args) {
        Log.d(m_sLogTag, String.format(format, args));
    }

    public static void Log_e(Throwable e, String message) {
        Log.e(m_sLogTag, message, e);
    }
}
