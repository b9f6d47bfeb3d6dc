package com.renlera.powersafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchesWithTitleFromManifestAndItsControls() {
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("PowerSafe", a.getTitle().toString());
        assertTrue(a.getActionBar().isShowing());
        for (String text : new String[] {"Scan code", "Turn on fingerprint unlock",
                "Unlock with fingerprint", "Turn off fingerprint unlock"}) {
            ArrayList<View> found = new ArrayList<>();
            a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(text, 1, found.size());
        }
        ViewGroup screen = (ViewGroup) a.findViewById(android.R.id.content);
        assertEquals("Paste the link", ((EditText) ((ViewGroup) screen.getChildAt(0)).getChildAt(1)).getHint());
    }
}
