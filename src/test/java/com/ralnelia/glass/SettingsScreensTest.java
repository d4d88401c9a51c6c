/*
 * Tests of the settings and about screens. The first test checks three things under default
 * qualifiers: the smart-lock switch state survives into a new SettingsActivity, it is logged with
 * action on and off, and the about row opens an AboutActivity without the data-usage row. The
 * other two tests run with the German locale qualifier. Under it, the about screen offers policy,
 * feedback mail and the data-usage row. The data-usage switch grants consent directly; turning it
 * off goes through a dialog where OK keeps consent and turn-off declines it and shows a restart
 * progress fragment.
 */
package com.ralnelia.glass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.iphonease.ledflashlight.button.R;
import com.ralnelia.glass.gdpr.DataUsageSettingsActivity;
import com.tormerio.app.framework.GdprConsent;

import net.vallara.AcbAdsManager;
import net.vallara.common.utils.AppLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void smartLockSwitchIsSavedShownAndLoggedAndAboutOpensAbout() {
        RecordedEvents recorded = RecordedEvents.record();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat smartLock = settings.findViewById(R.id.smart_lock_switch_compat);
        // There is no saved preference yet, so the switch starts unchecked.
        assertFalse(smartLock.isChecked());

        // The click goes to the holder row, not the switch, and the row toggles the setting.
        settings.findViewById(R.id.smart_lock_settings_holder).performClick();
        // A second instance reads the stored value, which proves the state is saved and not just
        // shown.
        SettingsActivity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((SwitchCompat) reopened.findViewById(R.id.smart_lock_switch_compat)).isChecked());
        reopened.findViewById(R.id.smart_lock_settings_holder).performClick();
        // The exact list means one event per toggle, in order, and no other events logged since
        // record().
        assertEquals("[Flashlight_setting_charger_clicked{action=on}, Flashlight_setting_charger_clicked{action=off}]",
                recorded.events.toString());

        settings.findViewById(R.id.about_settings_holder).performClick();
        Intent about = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        // Outside the GDPR countries there is no data-usage row.
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // Under the default qualifiers the user is outside the GDPR countries, so the row is GONE.
        assertEquals(View.GONE, aboutActivity.findViewById(R.id.data_usage_cell).getVisibility());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void aboutOpensPolicyFeedbackMailAndDataUsageForGdprUsers() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        about.findViewById(R.id.privacy_policy).performClick();
        Intent policy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // Comparing against the string resource keeps the test in step with the resource value.
        assertEquals(about.getString(R.string.policy_url), policy.getDataString());

        about.findViewById(R.id.feed_back).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        assertEquals(View.VISIBLE, about.findViewById(R.id.data_usage_cell).getVisibility());
        about.findViewById(R.id.data_usage_cell).performClick();
        assertEquals(DataUsageSettingsActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void dataUsageSwitchShowsGrantsAsksAndRevokesConsent() throws Exception {
        // A GDPR user's first start: the ad library was told there is no consent before the app granted it.
        assertFalse(AcbAdsManager.getInstance().isConsentGranted());
        // App start has already set the app's consent state to ACCEPTED, even though the ad
        // library reports no consent.
        assertEquals(GdprConsent.ConsentState.ACCEPTED, GdprConsent.getConsentState());
        // As a debug build: there GdprManager does not end the process as soon as consent is revoked (no test survives that).
        Field debuggable = AppLogger.class.getDeclaredField("debuggable");
        debuggable.setAccessible(true);
        debuggable.set(null, true);
        // Starting from DECLINED makes the data-usage switch begin unchecked.
        GdprConsent.setConsentState(GdprConsent.ConsentState.DECLINED);
        // Recording starts only now, so the expected list holds just this screen's events.
        RecordedEvents recorded = RecordedEvents.record();

        DataUsageSettingsActivity dataUsage = Robolectric.buildActivity(DataUsageSettingsActivity.class).setup().get();
        SwitchCompat toggle = dataUsage.findViewById(R.id.data_usage_toggle_button);
        View cell = dataUsage.findViewById(R.id.data_usage_cell);
        assertFalse(toggle.isChecked());
        // Turning the switch on grants consent directly, with no dialog.
        cell.performClick();
        assertTrue(toggle.isChecked());
        assertEquals(GdprConsent.ConsentState.ACCEPTED, GdprConsent.getConsentState());

        cell.performClick();
        // OK closes the confirmation dialog and leaves consent ACCEPTED.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(GdprConsent.ConsentState.ACCEPTED, GdprConsent.getConsentState());

        cell.performClick();
        // Turn-off declines consent and unchecks the switch.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_turn_off).performClick();
        assertEquals(GdprConsent.ConsentState.DECLINED, GdprConsent.getConsentState());
        assertFalse(toggle.isChecked());
        // Idling runs the posted fragment transaction, so the restart progress fragment is added
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dataUsage.getSupportFragmentManager().findFragmentByTag("RestartingAppProgressDialog").isAdded());
        // Of the three clicks, only the turn-off logs an event.
        assertEquals("[GDPR_Access_Closed_Settings{}]", recorded.events.toString());
    }
}
