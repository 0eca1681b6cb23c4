package com.fendanor.ghostsoundsoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a screen as the system would: the player it binds is a real service, and each service that
 * the screen starts (its playlist manager, the player's commands, the ringtone service) runs with
 * the intent it was started with. Every sound "plays" for two seconds.
 */
class ScreenDriver<A extends Activity> {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    final ActivityController<A> controller;
    A activity;
    private Menu menu;
    /** The actions of the services run, in order. */
    final List<String> actions = new ArrayList<>();

    ScreenDriver(Class<A> screen, Class<? extends AudioService> playerType) {
        // Every source reports a 2000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        player = Robolectric.buildService(playerType).create().get();
        // This must come before setup, since the screen binds while it starts. The screen and the
        // test then share this one player.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, playerType), player.onBind(null));
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        // Runs what the screen started during setup, such as its playlist load.
        runServices();
    }

    /**
     * Runs the started services and delivers what they broadcast, until nothing is left to do.
     */
    @SuppressWarnings("unchecked")
    void runServices() {
        idle();
        // Loops until the queue is empty, because a service that runs may start others.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            actions.add(intent.getAction());
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (type == player.getClass()) {
                    // Commands go to the bound instance. Started services that are neither the
                    // player nor an IntentService are taken off the queue and not run.
                    player.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the sounds play on for the given time. */
    void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runServices();
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition finds only rows that were laid out, so the list is
        // given a fixed 480 by 2000 size first.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    void tap(int position) {
        row(position).performClick();
        runServices();
    }

    /** Long-presses a row and picks the context menu item of the given group. */
    boolean longPress(int position, int group) {
        // Builds the context menu the row registers, without a real gesture. Returns false when no
        // item has the group.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                runServices();
                return true;
            }
        }
        return false;
    }

    /** The options menu, made as the action bar makes it, and prepared for showing. */
    Menu menu() {
        // Made once and kept, so checked states carry over. It is prepared anew on every call.
        if (menu == null) {
            menu = new MenuBuilder(activity);
            activity.onCreateOptionsMenu(menu);
        }
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Picks an item of the options menu. */
    void option(int id) {
        MenuItem item = menu().findItem(id);
        // Ids the menu lacks still reach the screen, through a bare RoboMenuItem.
        activity.onOptionsItemSelected(item != null ? item : new RoboMenuItem(id));
        runServices();
    }

    /** The item a row shows. */
    AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** Recreates the screen, as a rotation does. */
    void recreate() {
        controller.recreate();
        activity = controller.get();
        // The old menu belongs to the destroyed activity.
        menu = null;
        runServices();
    }

    Playlist playlist() {
        return player.getPlaylist();
    }
}
