/*
 * Launches the activity and checks the title, the action bar, the link hint and that each button
 * text is found; Screen.button throws when no view matches, so the loop needs no assertion.
 */
package com.renlera.powersafe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchesWithTitleFromManifestAndItsControls() {
        Screen s = new Screen();
        assertEquals("PowerSafe", s.activity.getTitle().toString());
        assertTrue(s.activity.getActionBar().isShowing());
        assertEquals("Paste the link", ((EditText) s.view(1)).getHint().toString());
        for (String text : new String[] {"Scan code", "Turn on fingerprint unlock",
                "Unlock with fingerprint", "Turn off fingerprint unlock"}) {
            s.button(text);
        }
    }
}
