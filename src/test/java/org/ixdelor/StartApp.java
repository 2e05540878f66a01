/*
 * Builds LauncherActivity, then follows up to five activity starts in a row, building each started
 * activity from its intent, and finally prints the last one's class name and the texts of its
 * visible views. For each hop it drains the main looper until the app records a new start or five
 * seconds pass.
 */
package org.ixdelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as the launcher would (README: mvn -q test -Dtest=StartApp), with the stand-in
 * server in the same process, and prints the screen it reached: the activity and its visible texts.
 */
public class StartApp extends ServerTestBase {

    @Test
    public void start() {
        // setup() takes the activity through create, start and resume, so any start the launcher
        // makes right away is already recorded.
        Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Five hops caps a chain of redirects, so a loop of screens that keep starting each other
        // cannot run forever.
        for (int i = 0; i < 5; i++) {
            Intent next = null;
            // The deadline is wall-clock, not looper time: the next start can come from work off
            // the main thread that posts back later, so the looper is idled again until that post
            // arrives.
            long end = System.currentTimeMillis() + 5000;
            while (next == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(app()).getNextStartedActivity();
            }
            // No new start within five seconds means the current screen is the one reached.
            if (next == null)
                break;
            // Passing the intent gives the new activity the extras its caller set.
            screen = Robolectric.buildActivity(classOf(next), next).setup().get();
        }
        // A last idle runs what the final screen posted, such as loaded content, before its texts
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> classOf(Intent intent) {
        try {
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Depth-first walk; a view that is not VISIBLE is skipped along with its whole subtree.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i));
    }
}
