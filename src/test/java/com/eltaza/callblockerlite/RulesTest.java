/*
 * Three Robolectric tests pin down small rules under the app's jobs: how Helper.secondsToHMS
 * formats call durations, how far BlockedCallsManager lets its log and new-call count grow, and
 * which defaults the enum parsers return for stored strings they don't recognize. The log test
 * needs the Robolectric application, because the manager is built from a context. A second manager
 * is loaded on the same application to check what the first left behind.
 */
package com.eltaza.callblockerlite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: call-log durations, the log's limits, stored values that don't parse. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void callLogDurationsShowHoursOnlyWhenThereAreAny() {
        // Under an hour the minutes stand alone and only the seconds are padded to two digits.
        assertEquals("0:07", Helper.secondsToHMS("7"));
        // 3456 s is 57 min 36 s, still under an hour, so no hour field appears.
        assertEquals("57:36", Helper.secondsToHMS("3456"));
        // 3756 s is 1 h 2 min 36 s; once hours appear, the minutes are padded too.
        assertEquals("1:02:36", Helper.secondsToHMS("3756"));
    }

    @Test
    public void blockedCallsLogKeepsTheNewestHundredAndCapsTheCount() throws Exception {
        BlockedCallsManager manager = new BlockedCallsManager(RuntimeEnvironment.getApplication());
        // Logs 101 calls numbered "0" to "100", one more than the log keeps.
        for (int i = 0; i < 101; i++) {
            BlockedCall call = new BlockedCall();
            call.number = String.valueOf(i);
            manager.logCall(call);
        }
        BlockedCallsManager reloaded = new BlockedCallsManager(RuntimeEnvironment.getApplication());
        reloaded.load();
        assertEquals(100, reloaded.get().size());
        // The list runs oldest first: "0" was dropped, so index 0 holds "1".
        assertEquals("1", reloaded.get().get(0).number);
        // The new-call count stops at 100 rather than 101.
        assertEquals(100, reloaded.getNewCount());
    }

    @Test
    public void storedValuesThatDoNotParseFallBackToTheDefaults() {
        assertEquals(BlockingMode.BLOCK_BLACKLIST, BlockingMode.toBlockingMode("unknown"));
        assertEquals(BlockingMode.BLOCK_BLACKLIST, BlockingMode.toBlockingMode(null));
        assertEquals(SettingsFragment.BlockingMethod.DEFAULT, SettingsFragment.BlockingMethod.toBlockingMethod("mute"));
        assertEquals(SettingsFragment.IconVisibilityStatus.SHOW_IN_STATUS_AND_NOTIFICATION_BAR,
                SettingsFragment.IconVisibilityStatus.toIconVisibilityStatus("invisible"));
    }
}
