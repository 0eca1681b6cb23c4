/*
 * Shows a list of screen titles read from string resources. A tap starts the activity whose class
 * name is the package name plus the SCREENS entry at that position, so SCREENS and TITLES must
 * keep the same length and order.
 */
package com.fendanor.ghostsoundsoffline;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: one entry per screen, a tap opens that screen.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * Class-name suffixes of the screens to open, indexed by list position in the same order as
     * TITLES.
     */
    private static final String[] SCREENS = {"Audio533196", "Audio533205", "Audio533212",
            "Audio533215", "Audio533216", "Audio533217", "Audio533219", "Audio533220",
            "Audio567357", "Audio597959", "Audio597966", "Audio607465"};

    private static final int[] TITLES = {R.string.Audio533196_activity_title,
            R.string.Audio533205_activity_title, R.string.Audio533212_activity_title,
            R.string.Audio533215_activity_title, R.string.Audio533216_activity_title,
            R.string.Audio533217_activity_title, R.string.Audio533219_activity_title,
            R.string.Audio533220_activity_title, R.string.Audio567357_activity_title,
            R.string.Audio597959_activity_title, R.string.Audio597966_activity_title,
            R.string.Audio607465_activity_title};

    @Override
    protected void setContentView() {
        // Titles are resolved once, when the list is built; each row's position equals its index
        // in both arrays.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the third row (position 2) starts the package's Audio533212 activity; a name
        // with no matching activity makes startActivity throw.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Main";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * An empty array means this screen names no parent classes, which agrees with
     * isParentReachable returning false.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
