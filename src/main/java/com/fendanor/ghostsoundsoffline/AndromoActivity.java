package com.fendanor.ghostsoundsoffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Base of every screen: puts up the screen's content through the {@link #setContentView()} hook,
 * sets up the action bar and takes the Up button to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent screen can be started.
     */
    public static class ParentChecker {
        /**
         * True only for an AndromoActivity whose parent list has an entry that resolves; any other
         * activity gives false.
         */
        public boolean isReachable(Activity activity, String theme) {
            return activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).getParentIntent() != null;
        }
    }

    /**
     * Must put up the screen's layout. onCreate calls it once, before the action bar is looked up.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // The support action bar can be null, for example under a theme with no action bar. Then
        // neither the Up button nor hiding is applied.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up is shown only when isParentReachable is true; onOptionsItemSelected checks
                // the same flag before it navigates.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No colour is taken from artwork: the screens keep their theme's colours.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Called when the toolbar colours are known; -1 means none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int secondColor) {
    }

    /**
     * Called when the screen's ad may be loaded again.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The default adds no items and returns true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This relies on getParentIntent being non-null whenever isParentReachable is true.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP drops the screens above the parent when the parent is already in the task.
            // finish() then also closes this screen.
            startActivity(getParentIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts the texts of the track info dialog into its view, when there is one.
     */
    protected static void setTrackInfoTexts(View view, String title, String artist, String album,
            String year, String shoutcast, String description) {
        // A null view does nothing. Each id must be a TextView inside the view, or the cast or
        // setText fails.
        if (view != null) {
            ((TextView) view.findViewById(R.id.title_text)).setText(title);
            ((TextView) view.findViewById(R.id.artist_text)).setText(artist);
            ((TextView) view.findViewById(R.id.album_text)).setText(album);
            ((TextView) view.findViewById(R.id.year_text)).setText(year);
            ((TextView) view.findViewById(R.id.shoutcast_text)).setText(shoutcast);
            ((TextView) view.findViewById(R.id.description_text)).setText(description);
        }
    }

    /**
     * The intent to the first parent screen that this package declares, or null.
     */
    private Intent getParentIntent() {
        // Names are tried in array order and the first one that resolves wins, so the preferred
        // parent goes first. An empty array gives null.
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }
}
