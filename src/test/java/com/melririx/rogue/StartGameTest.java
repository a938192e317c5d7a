/*
 * Resolves the package's launch intent, checks that it names Backgammon, and starts that activity
 * through its lifecycle with the intent. It then checks what RogueActivity set up: the static
 * activity field, the layout reference, the messaging flag and the Data folder. Finally it checks
 * that destroy clears the static field.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melririx.backgammon_thd_free.Backgammon;
import com.melririx.backgammon_thd_free.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The launcher starts the game. */
@RunWith(RobolectricTestRunner.class)
public class StartGameTest {
    @Test
    public void launcherIntentStartsTheGame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        assertEquals(Backgammon.class, launcher);

        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        RogueActivity game = (RogueActivity) controller.get();
        assertSame(game, RogueActivity.activity);
        assertSame(game.findViewById(R.id.mainLayout), game.m_AbsLayoutViewRef.get());
        assertTrue(game.m_bEnableFirebaseCloudMessaging);
        // The folder is created by systemInit during onCreate.
        assertTrue(new File(game.getApplicationInfo().dataDir, "Data").isDirectory());

        controller.destroy();
        // onDestroy clears the field because it still points at this instance.
        assertEquals(null, RogueActivity.activity);
    }
}
