package com.fendanor.ghostsoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The long-press items of every screen: a sound as ringtone, notification or alarm sound, and
 * sharing it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SetSoundTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {Audio533196.class, SoundboardService.class},
                {Audio533205.class, SoundboardService.class},
                {Audio567357.class, SoundboardService.class},
                {Audio533215.class, SoundboardService.class},
                {Audio533220.class, SoundboardService.class},
                {Audio533217.class, SoundboardService.class},
                {Audio533219.class, SoundboardService.class},
                {Audio533212.class, SoundboardService.class},
                {Audio533216.class, SoundboardService.class},
                {Audio597966.class, AudioService.class},
                {Audio597959.class, AudioService.class},
                {Audio607465.class, AudioService.class},
        });
    }

    private final Class<? extends Activity> screen;
    private final Class<? extends AudioService> playerType;
    private ScreenDriver<? extends Activity> driver;

    public SetSoundTest(Class<? extends Activity> screen, Class<? extends AudioService> playerType) {
        this.screen = screen;
        this.playerType = playerType;
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        driver = new ScreenDriver<>(screen, playerType);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private String setting(String name) {
        return Settings.System.getString(driver.app.getContentResolver(), name);
    }

    private void allowWriteSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), mode);
    }

    @Test
    public void eachSetItemMakesTheSoundTheDefaultOfItsKind() {
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int group = 1; group <= 3; group++) {
            assertTrue(driver.longPress(0, group));
            String uri = setting(settings[group - 1]);
            assertTrue(uri, uri.endsWith("/audio/media/" + FakeMediaStore.rows.size()));
            File file = new File(FakeMediaStore.rows.get(FakeMediaStore.rows.size() - 1).getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Environment.getExternalStoragePublicDirectory(folders[group - 1]), file.getParentFile());
            assertTrue(file.length() > 0);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().toString().endsWith("is now your alarm sound"));
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenIsAskedForAndItsAnswerFinishesTheJob() {
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        driver.longPress(0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.idle();
        ShadowActivity.IntentForResult asked = shadowOf(driver.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertEquals(50, asked.requestCode);

        driver.recreate();
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(driver.activity).callOnActivityResult(50, Activity.RESULT_OK, null);
        driver.runServices();
        assertTrue(setting(Settings.System.NOTIFICATION_SOUND).endsWith("/audio/media/1"));
    }

    @Test
    public void withNoStorageTheRefusalShowsAndNothingStarts() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        driver.actions.clear();
        driver.longPress(0, 2);
        assertEquals("No storage to save the notification sound to", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.actions.isEmpty());
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void shareSendsTheSound() {
        driver.longPress(1, 4);
        Intent sent = shadowOf(driver.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to " + driver.item(1).title, sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
