package com.renlera.powersafe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** MainActivity on screen, used as a person would: buttons by their text, the status line. */
final class Screen {

    final ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();

    /** The screen's views, top to bottom: status, link, four buttons, viewfinder. */
    View view(int index) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content))
            .getChildAt(0)).getChildAt(index);
    }

    String text(int index) { return ((TextView) view(index)).getText().toString(); }

    View button(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text,
            View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    void press(String text) {
        button(text).performClick();
        idle();
    }

    /** Runs what is due on the camera's thread and on the main thread. */
    static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
