/*
 * Checks how the main screen uses the "options" preferences. First launch stores an install time
 * in "initdat", and later launches keep it. The demo banner and the activation button depend on
 * the age of that time and on whether "orgid" is set. Each resume logs analytics events, which are
 * read back from the log.
 */
package ru.dorvevio.paymaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000, as a long so multiples such as 150 days
     * do not overflow.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final SharedPreferences options =
            RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE);

    @Test
    public void firstLaunchKeepsItsTimeAndShowsActivationWithoutBannerInDemo() {
        SBPayMaster main = Ui.main();
        long initdat = options.getLong("initdat", 0L);
        assertTrue(initdat > 0L);
        // ComMod.initDat must hold the same stored time.
        assertEquals(initdat, ComMod.initDat.getTimeInMillis());
        assertTrue(Ui.shown(main, R.id.butActivProg));
        assertFalse(Ui.shown(main, R.id.banner_view));

        options.edit().putLong("initdat", initdat - 5 * DAY).commit();
        Ui.main();
        // A stored earlier time survives the next launch unchanged.
        assertEquals(initdat - 5 * DAY, options.getLong("initdat", 0L));
    }

    @Test
    public void bannerShowsPastDemoDaysUntilActivated() {
        // One day past the demo limit, the banner appears next to the activation button. A stored
        // "orgid" hides both.
        options.edit().putLong("initdat", System.currentTimeMillis() - (ComMod.demoDayCount + 1) * DAY).commit();
        SBPayMaster main = Ui.main();
        assertTrue(Ui.shown(main, R.id.banner_view));
        assertTrue(Ui.shown(main, R.id.butActivProg));

        options.edit().putString("orgid", "ORG-7").commit();
        main = Ui.main();
        assertFalse(Ui.shown(main, R.id.banner_view));
        assertFalse(Ui.shown(main, R.id.butActivProg));
    }

    @Test
    public void everyResumeLogsStatusAndMonths() {
        options.edit().putLong("initdat", System.currentTimeMillis() - 150 * DAY).commit();
        Ui.mainController().pause().resume();
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        // Four events are logged in all, and the last two are read as the status and months pair.
        assertEquals(4, events.size());
        String status = events.get(2).msg;
        String months = events.get(3).msg;
        assertTrue(status, status.startsWith("select_content") && status.contains("item_id=deltaPlus")
                && status.contains("level_name=isAdSense100"));
        // With the install time 150 days back, the months event must report level 5.
        assertTrue(months, months.startsWith("select_content") && months.contains("item_id=dayPlus")
                && months.contains("level=5"));
    }
}
