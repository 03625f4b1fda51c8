/*
 * Robolectric test that WidgetPhotoView passes its text to the tv_contact TextView, its image to
 * the iv_contact CircleSelectImageView, and its selected state on to that image view.
 */
package com.obvilix.robot.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obvilix.robot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetPhotoViewTest {

    @Test
    public void showsNameImageAndSelection() {
        WidgetPhotoView view = new WidgetPhotoView(RuntimeEnvironment.getApplication());
        // The child is found before any setter runs, so the view's children must already exist
        // once the constructor returns.
        CircleSelectImageView image = view.findViewById(R.id.iv_contact);
        view.setText("Alice");
        view.setImageResource(android.R.drawable.ic_menu_camera);
        assertEquals("Alice", ((TextView) view.findViewById(R.id.tv_contact)).getText().toString());
        assertNotNull(image.getDrawable());

        assertFalse(view.getSelected());
        view.setSelected(true);
        assertTrue(view.getSelected());
        // Selection is checked on the child image as well, through both isSelected here and
        // getSelected below.
        assertTrue(image.isSelected());
        view.setSelected(false);
        assertFalse(image.getSelected());
    }
}
