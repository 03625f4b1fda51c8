/*
 * Robolectric tests of WeekChooseLinearlayout. Each addWeekTextView call appends one chip per day
 * string, labelled with the weekday name and coloured by the boolean flag. Empty input adds no
 * chip.
 */
package com.obvilix.robot.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import org.robolectric.RuntimeEnvironment;

import com.obvilix.robot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeekChooseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void chipsShowTheDaysInTheColourOfTheirState() {
        WeekChooseLinearlayout layout = new WeekChooseLinearlayout(context);
        // Days "1" and "7" become chips 0 and 1, and the flag true is expected to give them the
        // red background checked below.
        layout.addWeekTextView(new String[]{"1", "7"}, true);
        layout.addWeekTextView(new String[]{"3"}, false);
        // Two chips from the first call plus one from the second: children pile up across calls
        // rather than being replaced.
        assertEquals(3, layout.getChildCount());
        assertEquals("周一", ((WeekChooseTextView) layout.getChildAt(0)).getText().toString());
        assertEquals("周日", ((WeekChooseTextView) layout.getChildAt(1)).getText().toString());
        assertEquals(context.getResources().getColor(R.color.red), background(layout, 0));
        assertEquals(context.getResources().getColor(R.color.green), background(layout, 2));
    }

    @Test
    public void emptyDaysAddNoChip() {
        WeekChooseLinearlayout layout = new WeekChooseLinearlayout(context);
        layout.addWeekTextView(new String[0], true);
        // A lone empty string counts as no day, so neither call adds a child.
        layout.addWeekTextView(new String[]{""}, true);
        assertEquals(0, layout.getChildCount());
    }

    private static int background(WeekChooseLinearlayout layout, int index) {
        // The background must be a ColorDrawable; any other drawable makes this cast throw
        // ClassCastException.
        return ((ColorDrawable) layout.getChildAt(index).getBackground()).getColor();
    }
}
