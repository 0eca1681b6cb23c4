/*
 * Checks the behaviour shared by twelve screens, each paired with the player service it binds and
 * the five titles its list should show. Each test builds a ScreenDriver and acts as a user would:
 * it taps rows, picks options-menu items and Up, long-presses rows and picks a context-menu group,
 * and recreates the screen. It then checks the player, the activities started, the system
 * settings, the rows written to FakeMediaStore, toasts, and the status kept in the screen's
 * playlist manager preferences. The media store and external storage are set up before the driver
 * starts the screen.
 */
package com.fendanor.ghostsoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * What every screen does alike, driven as a user does: its list, the options menu, Up, and the
 * long-press items (a sound as ringtone, notification or alarm sound, and sharing it).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The test name shows the screen class, so a failure names the screen it came from.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row holds the screen, its player service and its titles in list order; nine screens
        // use SoundboardService and three use AudioService.
        return Arrays.asList(new Object[][]{
                {Audio533196.class, SoundboardService.class, new String[]{"Creak", "Footsteps", "Chains", "Laugh", "Wind"}},
                {Audio533205.class, SoundboardService.class, new String[]{"Whisper", "Moan", "Knock", "Sigh", "Howl"}},
                {Audio567357.class, SoundboardService.class, new String[]{"Cackle", "Cauldron", "Broom", "Spell", "Hex"}},
                {Audio533215.class, SoundboardService.class, new String[]{"Chain Rattle", "Iron Shackles", "Dungeon Door", "Chain Drag", "Cell Lock"}},
                {Audio533220.class, SoundboardService.class, new String[]{"Crow", "Bell", "Gate", "Owl", "Shovel"}},
                {Audio533217.class, SoundboardService.class, new String[]{"Gust", "Breeze", "Whistle", "Gale", "Draught"}},
                {Audio533219.class, SoundboardService.class, new String[]{"Rattle", "Creak", "Footsteps", "Thud", "Crash"}},
                {Audio533212.class, SoundboardService.class, new String[]{"Creak", "Slam", "Squeak", "Rattle", "Thud"}},
                {Audio533216.class, SoundboardService.class, new String[]{"Shriek", "Wail", "Yell", "Gasp", "Cry"}},
                {Audio597966.class, AudioService.class, new String[]{"Music Box", "Organ", "Lullaby", "Chimes", "Harp"}},
                {Audio597959.class, AudioService.class, new String[]{"Static", "Signal", "Broadcast", "Numbers", "Interference"}},
                {Audio607465.class, AudioService.class, new String[]{"The Lantern", "The Old Well", "The Last Train", "The Attic", "The Fog"}},
        });
    }

    private final Class<? extends Activity> screen;
    private final Class<? extends AudioService> playerType;
    private final String[] titles;
    private ScreenDriver<? extends Activity> driver;

    public ScreenTest(Class<? extends Activity> screen, Class<? extends AudioService> playerType, String[] titles) {
        this.screen = screen;
        this.playerType = playerType;
        this.titles = titles;
    }

    @Before
    public void setUp() {
        // Setting a sound inserts through this fake provider, and its rows are what the set-item
        // tests read back.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        // Storage must be mounted for the sounds to be written to the public folders;
        // withNoStorageTheRefusalShowsAndNothingStarts sets it back to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        driver = new ScreenDriver<>(screen, playerType);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Returns null when the setting was never written.
     */
    private String setting(String name) {
        return Settings.System.getString(driver.app.getContentResolver(), name);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app, which decides whether the screen may write
     * Settings.System directly or must ask for the settings screen.
     */
    private void allowWriteSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), mode);
    }

    @Test
    public void listShowsTheSoundsWithThePlaylistFileExpanded() {
        assertEquals(titles.length, driver.list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], driver.item(i).title);
        }
    }

    @Test
    public void stopStops() {
        driver.tap(1);
        driver.option(R.id.stop);
        assertTrue(driver.player.isStopped());
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        driver.tap(2);
        driver.option(R.id.share);
        Intent sent = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to " + titles[2], sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // Clearing first makes index 0 the first service that the refresh starts, e.g.
        // "com.fendanor.ghostsoundsoffline.Audio533205.PlaylistManager.action.EXPAND".
        driver.actions.clear();
        driver.option(R.id.refresh);
        assertEquals(screen.getName() + ".PlaylistManager.action.EXPAND", driver.actions.get(0));
        // The expand both saves the file and leaves SAVED stored under the STATUS key.
        assertEquals(PlaylistStatus.SAVED, readStatus());
        assertEquals(titles.length, driver.list().getAdapter().getItemCount());
    }

    @Test
    public void theNowPlayingNotificationOpensTheScreenOfTheExpandedList() {
        driver.tap(2);
        // The PendingIntent on the foreground notification wraps the intent that reopens the
        // screen.
        Notification shown = shadowOf(driver.player).getLastForegroundNotification();
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aTurnOfTheDisplayKeepsTheSoundPlayingAndItsRowMarked() {
        driver.tap(2);
        // The rotation is set before recreating, so the new activity comes up turned; the player
        // service lives in the driver and outlives the activity.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        driver.recreate();
        assertTrue(driver.player.isPlaying());
        assertTrue(driver.row(2).isActivated());
    }

    @Test
    public void upGoesBackToTheLauncher() {
        // Up must start MainActivity and finish this screen.
        driver.option(android.R.id.home);
        Intent up = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(driver.activity.isFinishing());
    }

    @Test
    public void aBusyStatusLeftByADeadProcessDoesNotKeepTheListEmpty() {
        // After the screen is gone, LOADING is written straight into the status, as a load cut off
        // by a dead process would leave it. The new screen must still fill its list.
        driver.controller.pause().stop().destroy();
        prefs().edit().putString("STATUS", "LOADING").commit();
        driver = new ScreenDriver<>(screen, playerType);
        assertEquals(titles.length, driver.list().getAdapter().getItemCount());
    }

    @Test
    public void eachSetItemMakesTheSoundTheDefaultOfItsKind() {
        // Indexed by group minus one: group 1 sets the ringtone, 2 the notification sound and 3
        // the alarm; group 4 shares.
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int group = 1; group <= 3; group++) {
            assertTrue(driver.longPress(0, group));
            String uri = setting(settings[group - 1]);
            // The uri's last segment must equal the row count after the insert, so the sound set
            // by this group gets the newest row's id.
            assertTrue(uri, uri.endsWith("/audio/media/" + FakeMediaStore.rows.size()));
            // The newest row's DATA column is the written file, which must sit in the public
            // folder for its kind and hold data.
            File file = new File(FakeMediaStore.rows.get(FakeMediaStore.rows.size() - 1).getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[group - 1]), file.getParentFile());
            assertTrue(file.length() > 0);
        }
        // The latest toast comes from group 3, the alarm.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith("is now your alarm sound"));
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedForAndItsAnswerFinishesTheJob() {
        // With the app op errored, the notification item shows a dialog, and its positive button
        // starts the settings screen with request code 50.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        driver.longPress(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so the looper is idled before the started
        // activity is read.
        driver.idle();
        ShadowActivity.IntentForResult asked = shadowOf(driver.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals(50, asked.requestCode);

        // The answer comes to a recreated screen with write access granted by then; runServices
        // then runs whatever the result starts, and the first insert gives id 1.
        driver.recreate();
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(driver.activity).callOnActivityResult(50, Activity.RESULT_OK, null);
        driver.runServices();
        assertTrue(setting(Settings.System.NOTIFICATION_SOUND).endsWith("/audio/media/1"));
    }

    @Test
    public void withNoStorageTheRefusalShowsAndNothingStarts() {
        // Storage is removed after the screen started, so only the long-press sees it: a toast
        // appears, no service starts and the setting stays unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        driver.actions.clear();
        driver.longPress(0, 2);
        assertEquals("No storage to save the notification sound to", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.actions.isEmpty());
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void shareSendsTheSound() {
        // Group 4 shares row 1 without it having been played.
        driver.longPress(1, 4);
        Intent sent = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to " + driver.item(1).title, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The same preferences the playlist manager uses for its status, named after the screen class.
     */
    private SharedPreferences prefs() {
        return driver.app.getSharedPreferences(screen.getName() + ".PlaylistManager", Context.MODE_PRIVATE);
    }

    private PlaylistStatus readStatus() {
        // Throws if STATUS was never written, since valueOf gets null.
        return PlaylistStatus.valueOf(prefs().getString("STATUS", null));
    }
}
