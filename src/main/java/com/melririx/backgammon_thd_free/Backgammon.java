/*
 * Sets up the shared activity base class for this app. A static block sets the log tag and package
 * name and loads the native library. The constructor then chooses which platform features are on
 * or off. Finally, systemInit inflates the main layout and stores a handle to it before running
 * the base class's own initialization.
 */
package com.melririx.backgammon_thd_free;

import android.widget.AbsoluteLayout;

import com.nvidia.devtech.a;
import com.melririx.rogue.RogueActivity;

import java.lang.ref.WeakReference;

public class Backgammon extends RogueActivity {
   static {
      m_sLogTag                           = "Backgammon";
      m_sPackageName                      = "com.melririx.backgammon_thd_free";
      // System.loadLibrary runs once, when the class is loaded and before any instance exists. It
      // throws UnsatisfiedLinkError if the library can't be found.
      System.loadLibrary("Backgammon");
   }
   public Backgammon() {
      m_bDPIAware                         = true;
      m_bSupportAllOrientations           = false;
      m_bPortraitOnPhone                  = false;
      m_bEnableGoogleInAppStore           = true;
      m_bEnableSamsungInAppStore          = false;
      m_bEnableAmazonInAppStore           = false;
      m_bEnableAmazonAds                  = false;
      m_bEnableAdColony                   = false;
      m_bWarnSmallScreens                 = false;
      m_bHaveOrientationUpdates           = false;
      m_bHaveLocationUpdates              = false;
      m_bEnableFirebaseCloudMessaging     = true;
      a.m_bForceViewScalingOff            = false;
      a.m_nForceViewScalingWidth          = 0;
      a.m_nForceViewScalingHeight         = 0;
      m_bEnableGooglePlayGames            = true;
      m_bEnableFacebook                   = true;
      m_bLaunchHomeOnAbort                = true;
      m_strAppUrlHost                     = "app.example";
      // Stores the resource ID of the client ID string, not the string's text.
      m_nR_string_GooglePlayServicesServerOAuthClientId = R.string.google_play_services_server_oauth_client_id;
   }
   @Override
   protected boolean systemInit() {
      Log_d("systemInit");
      setContentView(R.layout.main);
      // Must follow setContentView, since findViewById returns null until the layout is inflated.
      // The WeakReference doesn't keep the view alive on its own. The base class's systemInit runs
      // only after this field is set.
      m_AbsLayoutViewRef = new WeakReference<AbsoluteLayout>(findViewById(R.id.mainLayout));
      return super.systemInit();
   }
}
