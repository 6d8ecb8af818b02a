/*
 * Checks that MainActivity shows one list row per entry of SCREENS, labelled with the matching
 * TITLES string, and that tapping a row starts that screen's activity. Robolectric builds the
 * activity, and its shadow records each started intent so the test can check them one by one.
 */
package com.belvevia.telolet.teloletbusmaniaringtones.busmania.ringtones.omteloletom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheScreensByTitleAndStartsTheChosenOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is taken as the first child of the content frame, so the activity's content
        // view must be the ListView itself.
        ListView list = (ListView) ((android.view.ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(MainActivity.SCREENS.length, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            assertEquals(main.getString(MainActivity.TITLES[i]), ((TextView) list.getChildAt(i)).getText().toString());
            list.performItemClick(list.getChildAt(i), i, i);
            assertEquals(MainActivity.SCREENS[i].getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
