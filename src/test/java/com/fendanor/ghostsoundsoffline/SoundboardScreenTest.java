/*
 * Drives the nine soundboard screens with a SoundboardService player, each with the titles its
 * list shows in order. The tests cover tapping a row to play and mark it, and setting the repeat
 * mode from the menu with its stored value and tick. They also cover a screen that opens while a
 * load is still in progress, a recreation that loads the saved list instead of expanding it, and
 * leaving the screen, which stops the sound.
 */
package com.fendanor.ghostsoundsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import java.util.Arrays;
import java.util.List;

/**
 * The soundboard screens, each driven as a user does.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundboardScreenTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Screen classes with their titles in list order, matching the soundboard rows in
        // ScreenTest.
        return Arrays.asList(new Object[][]{
                {Audio533196.class, new String[]{"Creak", "Footsteps", "Chains", "Laugh", "Wind"}},
                {Audio533205.class, new String[]{"Whisper", "Moan", "Knock", "Sigh", "Howl"}},
                {Audio567357.class, new String[]{"Cackle", "Cauldron", "Broom", "Spell", "Hex"}},
                {Audio533215.class, new String[]{"Chain Rattle", "Iron Shackles", "Dungeon Door", "Chain Drag", "Cell Lock"}},
                {Audio533220.class, new String[]{"Crow", "Bell", "Gate", "Owl", "Shovel"}},
                {Audio533217.class, new String[]{"Gust", "Breeze", "Whistle", "Gale", "Draught"}},
                {Audio533219.class, new String[]{"Rattle", "Creak", "Footsteps", "Thud", "Crash"}},
                {Audio533212.class, new String[]{"Creak", "Slam", "Squeak", "Rattle", "Thud"}},
                {Audio533216.class, new String[]{"Shriek", "Wail", "Yell", "Gasp", "Cry"}},
        });
    }

    private final Class<? extends Activity> screen;
    private final String[] titles;
    private ScreenDriver<? extends Activity> driver;

    public SoundboardScreenTest(Class<? extends Activity> screen, String[] titles) {
        this.screen = screen;
        this.titles = titles;
    }

    @Before
    public void setUp() {
        driver = new ScreenDriver<>(screen, SoundboardService.class);
    }

    @Test
    public void tapPlaysTheSoundAndMarksItsRow() {
        // Only the played row is activated; row 2 stays unmarked.
        driver.tap(3);
        assertTrue(driver.player.isPlaying());
        assertEquals(titles[3], driver.player.getCurrentItem().title);
        assertTrue(driver.row(3).isActivated());
        assertTrue(!driver.row(2).isActivated());
    }

    @Test
    public void repeatItemsSetAndTickTheMode() {
        // A row is played first so the player has a playlist for the repeat option to act on.
        driver.tap(0);
        driver.option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.player.getRepeatMode());
        // The repeat mode is stored under REPEAT_MODE in one preferences file shared by all
        // soundboard screens.
        assertEquals("ALL_TRACKS", driver.app.getSharedPreferences(
                "com.fendanor.ghostsoundsoffline.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        // menu() prepares the menu again, so the tick reflects the mode just chosen.
        assertTrue(driver.menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aLoadUnderWayWhenTheScreenOpensLeavesNoSpinnerOnceTheListIsThere() throws Exception {
        // The first screen is destroyed and its pending services are run, so nothing of its own
        // stays queued.
        driver.controller.pause().stop().destroy();
        driver.runServices();
        // The manager class is the screen's class name with "_PlaylistManager" appended, and its
        // file is the screen's simple name with "_playlist.json".
        Class<IntentService> managerType = (Class<IntentService>) Class.forName(screen.getName() + "_PlaylistManager");
        Intent load = new Intent(screen.getName() + ".PlaylistManager.action.LOAD", null, driver.app, managerType);
        load.putExtra("com.fendanor.ghostsoundsoffline.PlaylistManager.extra.FILENAME", screen.getSimpleName() + "_playlist.json");
        // The load is only created here; it is handled after the new screen opens, so the screen
        // sees a load still under way.
        IntentServiceController<IntentService> manager = Robolectric.buildIntentService(managerType, load).create();
        // The status is set to LOADING, as a running load would leave it when the screen starts.
        prefs().edit().putString("STATUS", "LOADING").commit();
        driver = new ScreenDriver<>(screen, SoundboardService.class);
        // Handling the load now sends its broadcast; runServices delivers it to the new screen.
        manager.handleIntent().destroy();
        driver.runServices();
        assertEquals(titles.length, driver.list().getAdapter().getItemCount());
        // Once the list is filled, the toolbar must have no expanded action view left.
        assertFalse(((Toolbar) driver.activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).hasExpandedActionView());
    }

    @Test
    public void aRecreatedScreenLoadsTheSavedListWithoutExpandingIt() {
        // After clearing, actions holds only what the recreated screen starts: a LOAD must be
        // there and no EXPAND.
        driver.actions.clear();
        driver.recreate();
        assertTrue(driver.actions.contains(screen.getName() + ".PlaylistManager.action.LOAD"));
        assertTrue(!driver.actions.contains(screen.getName() + ".PlaylistManager.action.EXPAND"));
        assertEquals(titles.length, driver.list().getAdapter().getItemCount());
    }

    @Test
    public void leavingTheScreenStopsTheSound() {
        driver.tap(0);
        // The screen is paused and stopped but not destroyed, and runServices runs any command
        // this sends to the player.
        driver.controller.pause().stop();
        driver.runServices();
        assertTrue(driver.player.isStopped());
    }

    /**
     * The same preferences the playlist manager uses for its STATUS key.
     */
    private SharedPreferences prefs() {
        return driver.app.getSharedPreferences(screen.getName() + ".PlaylistManager", Context.MODE_PRIVATE);
    }
}
