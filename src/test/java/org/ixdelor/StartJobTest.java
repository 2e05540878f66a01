/*
 * Checks that the launcher's first start is StartActivity and that clicking omitir_btn there
 * starts FeedActivity.
 */
package org.ixdelor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartJobTest extends ServerTestBase {

    @Test
    public void withoutSessionTheLauncherOpensTheIntroAndSkippingOpensTheFeed() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent start = nextStarted();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());

        // Building StartActivity from the recorded intent keeps any extras the launcher passed.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        // performClick runs the click listener at once, so the FeedActivity start is already
        // recorded when nextStarted() is called.
        activity.findViewById(R.id.omitir_btn).performClick();
        assertEquals(FeedActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
