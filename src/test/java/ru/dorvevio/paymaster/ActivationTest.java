/*
 * Drives activation, about and settings from the main screen under Robolectric, then checks views,
 * toasts, finishing state and the stored "options" preferences. Each test seeds preferences or the
 * billing answer first, then clicks through the screens. The @After hook sets the billing answer
 * back to null, so a paid answer from one test never reaches the next.
 */
package ru.dorvevio.paymaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import billing.BillingStub;

/** Activation, About and Settings, each started from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /**
     * Opens the same "options" preferences the app uses, so tests can seed "initdat" and read
     * "orgid" back directly.
     */
    private final SharedPreferences options =
            RuntimeEnvironment.getApplication().getSharedPreferences("options", Context.MODE_PRIVATE);

    @After
    public void unpaid() {
        BillingStub.answerPaid(null);
    }

    @Test
    public void unpaidPurchaseLeavesTheAppInDemo() {
        SBPayMaster main = Ui.main();
        Billing billing = Ui.click(main, R.id.butActivProg);
        // The demo text is formatted with ComMod.demoDayCount, so that number has to appear
        // somewhere in it.
        assertTrue(Ui.text(billing, R.id.textInfo).contains(String.valueOf(ComMod.demoDayCount)));
        billing.findViewById(R.id.butBuy).performClick();
        assertEquals(billing.getString(R.string.stNotPaid), ShadowToast.getTextOfLatestToast());
        assertFalse(billing.isFinishing());
        // After an unpaid attempt, both the stored preference and a fresh ComMod must still report
        // an empty org id.
        assertEquals("", options.getString("orgid", ""));
        assertEquals("", new ComMod().getOrgID());
    }

    @Test
    public void paidPurchaseStoresOrgIdAndHidesButtonThenBanner() {
        // Stores an install time 40 days back before the main screen is created. The long literal
        // keeps 40*24*60*60*1000 = 3,456,000,000 from overflowing int, whose limit is
        // 2,147,483,647.
        options.edit().putLong("initdat", System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000).commit();
        ActivityController<? extends Activity> controller = Ui.mainController();
        SBPayMaster main = (SBPayMaster) controller.get();
        BillingStub.answerPaid("ORG-42");
        Billing billing = Ui.click(main, R.id.butActivProg);
        billing.findViewById(R.id.butBuy).performClick();
        assertTrue(billing.isFinishing());
        assertEquals("ORG-42", options.getString("orgid", ""));

        // After pause and resume, the existing main screen hides the activation button but keeps
        // its banner. Only a newly created main screen drops the banner.
        controller.pause().resume();
        assertFalse(Ui.shown(main, R.id.butActivProg));
        assertTrue(Ui.shown(main, R.id.banner_view));
        assertFalse(Ui.shown(Ui.main(), R.id.banner_view));
    }

    @Test
    public void aboutShowsThePackageVersion() throws Exception {
        Activity about = Ui.click(Ui.main(), R.id.butAbout);
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        // The build's versionName is expected to be "1.0". The info text must equal stVersion
        // formatted with it, just as About formats it.
        assertEquals("1.0", version);
        assertEquals(about.getString(R.string.stVersion, version), Ui.text(about, R.id.textInfo));
        assertEquals(about.getString(R.string.app_name), Ui.text(about, R.id.textName));
    }

    @Test
    public void settingsKeepTheirSixValues() {
        SBPayMaster main = Ui.main();
        Settings settings = Ui.click(main, R.id.butSettings);
        // Three text fields and two of the three switches are set. switchOrder is left alone and
        // must read back unchecked.
        Ui.type(settings, R.id.editName1, "ТСЖ Берёзка");
        Ui.type(settings, R.id.editName2, "Правление");
        Ui.type(settings, R.id.editValuta, "руб.");
        ((CompoundButton) settings.findViewById(R.id.switchDiv)).setChecked(true);
        ((CompoundButton) settings.findViewById(R.id.switchGroup)).setChecked(true);
        settings.findViewById(R.id.butSaveSettings).performClick();
        assertTrue(settings.isFinishing());

        // A second Settings opened from the same main screen must show what the save stored.
        settings = Ui.click(main, R.id.butSettings);
        assertEquals("ТСЖ Берёзка", Ui.text(settings, R.id.editName1));
        assertEquals("Правление", Ui.text(settings, R.id.editName2));
        assertEquals("руб.", Ui.text(settings, R.id.editValuta));
        assertTrue(((CompoundButton) settings.findViewById(R.id.switchDiv)).isChecked());
        assertFalse(((CompoundButton) settings.findViewById(R.id.switchOrder)).isChecked());
        assertTrue(((CompoundButton) settings.findViewById(R.id.switchGroup)).isChecked());
    }
}
