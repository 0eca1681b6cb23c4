/*
 * Checks the launcher screen's list: twelve entries, the second titled with Audio533205's title,
 * and a tap on that entry starts that activity.
 */
package com.fendanor.ghostsoundsoffline;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheTwelveScreensAndATapOpensOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(12, list.getCount());
        assertEquals(activity.getString(R.string.Audio533205_activity_title), list.getItemAtPosition(1));

        // Position 1 and id 1 both pick the second entry; getChildAt finds a view because setup
        // has already laid the list out.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.fendanor.ghostsoundsoffline.Audio533205", started.getComponent().getClassName());
    }
}
