/*
 * Checks how MainActivity gates its features on the billing and trial-service stubs. When unpaid,
 * it shows a buy button, only the first of three places, and disabled order and add items. A
 * purchase or an active trial shows every place, and the purchase and trial texts open help
 * topics. Stub state is set before start and reset after each test so it cannot carry into the
 * next one.
 */
package com.zenbetra.gothere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StoreBilling;
import stubs.StorePurchaseActivity;
import stubs.TrialService;

@RunWith(RobolectricTestRunner.class)
public class PurchTrialTest {
    @After
    public void reset() {
        StoreBilling.setPurchased(false);
        TrialService.setTrial(0);
    }

    /** MainActivity with three places, once the store and the trial service have answered. */
    private MainActivity start() {
        T.place("Home", "1 Main St", null, 1, 1);
        T.place("Work", "2 Main St", null, 2, 1);
        T.place("Gym", "3 Main St", null, 3, 1);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // The wait view must be gone and one outcome settled: purchased, the purchase text shown,
        // or the trial text shown.
        T.idle(() -> a.findViewById(R.id.wait).getVisibility() == View.GONE
                && (a.isPurchased() || a.findViewById(R.id.txt_purch).getVisibility() == View.VISIBLE
                    || a.findViewById(R.id.txt_trial).getVisibility() == View.VISIBLE));
        return a;
    }

    @Test
    public void unpaidShowsPurchaseAndFirstPlaceOnly() {
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_purch).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.txt_trial).getVisibility());
        assertEquals(Arrays.asList("Home"), T.texts(a.findViewById(R.id.panel), R.id.name));
        assertFalse(T.menu(a).findItem(R.id.action_order).isEnabled());
        assertFalse(T.menu(a).findItem(R.id.action_add).isEnabled());
    }

    @Test
    public void buyButtonStoreAnswersUnpaid() {
        MainActivity a = start();
        a.findViewById(R.id.btn_purch).performClick();
        Intent flow = shadowOf(a).getNextStartedActivityForResult().intent;
        // The store stub is built from the very intent MainActivity started, and its result is fed
        // back, where it leaves the app unpaid.
        StorePurchaseActivity store = Robolectric.buildActivity(StorePurchaseActivity.class, flow).setup().get();
        shadowOf(a).receiveResult(flow, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        T.idle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // After the store's answer, isPremium stays false and the buy button is still shown.
        assertFalse(a.isPremium);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_purch).getVisibility());
    }

    @Test
    public void purchaseAndTrialTextsOpenHelpTopics() {
        // A one-minute trial is enough for the trial text to be shown and clicked.
        TrialService.setTrial(60000);
        MainActivity a = start();
        a.findViewById(R.id.txt_trial).performClick();
        assertEquals(R.string.title_help_free_trial, shadowOf(a).getNextStartedActivity().getIntExtra("TITLE", 0));
        a.findViewById(R.id.txt_purch).performClick();
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(R.string.title_help_pro_mode, help.getIntExtra("TITLE", 0));
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // The help screen opens with only the pro mode topic expanded.
        assertEquals(Arrays.asList(h.getString(R.string.help_pro_mode)), T.openTopics(h));
    }

    @Test
    public void paidOpensPremium() {
        StoreBilling.setPurchased(true);
        MainActivity a = start();
        assertEquals(View.GONE, a.findViewById(R.id.btn_purch).getVisibility());
        assertEquals(Arrays.asList("Home", "Work", "Gym"), T.texts(a.findViewById(R.id.panel), R.id.name));
        assertTrue(T.menu(a).findItem(R.id.action_order).isEnabled());
        shadowOf(a).clickMenuItem(R.id.action_order);
        assertEquals(OrderActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void activeTrialShowsTimeLeftAndOpensPremium() {
        // Three days is 259,200,000 ms; a little time passes before drawing, so the shown
        // remainder drops the partial minute and reads 2 days 23 h 59 min.
        TrialService.setTrial(3L * 24 * 3600 * 1000);
        MainActivity a = start();
        TextView trial = (TextView) a.findViewById(R.id.txt_trial);
        assertEquals(View.VISIBLE, trial.getVisibility());
        assertTrue(trial.getText().toString(), trial.getText().toString().startsWith("Free trial: 2 days 23 h 59 min"));
        // An active trial shows all three places, as a purchase does.
        assertEquals(3, T.texts(a.findViewById(R.id.panel), R.id.name).size());
    }
}
