// Stand-in for a phone's SystemClock.sleep under Robolectric: a real sleep, as on a phone,
// where Robolectric's own only moves its fake clock and returns at once.
package com.pelrilia.btdevicesdk.stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class ShadowRealSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends this sleep early, unlike Android, which sleeps out the full time
            // first.
            Thread.currentThread().interrupt();
        }
    }
}
