package com.torbelor.presentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.android.vending.billing.PlayBillingStandIn;
import com.torbelor.inapppurchase.utils.IabHelper;
import com.torbelor.utils.CommonAPI;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.IOException;

/** A user the backend marks need_to_purchase must subscribe through Google Play at login. */
public class SubscribeTest extends AppHarness {

    /**
     * The subscription product the grant is made for. It has to match what the yearly customer
     * choice buys.
     */
    private static final String SKU = "presentation_app_subscription_customer";

    @Override
    protected void writeData() throws IOException {
        // USER opens the users array, and bob is appended with the closing bracket. Bob is id 8,
        // needs to purchase, and has an empty payload.
        write("users.json", USER + ",{\"userID\":8,\"username\":\"bob\",\"password\":\"Secret1!\","
                + "\"status\":\"need_to_purchase\",\"primaryGroupID\":1,\"firstName\":\"Bob\",\"payload\":\"\"}]");
    }

    @Before
    public void unpaid() {
        // Each test starts with no purchase granted.
        PlayBillingStandIn.reset();
    }

    /** Logs bob in and waits for the subscribe screen with its inventory queried; returns its customer choice. */
    private View subscribeScreen(LoginActivity activity) {
        ((EditText) activity.findViewById(R.id.username)).setText("bob");
        ((EditText) activity.findViewById(R.id.password)).setText("Secret1!");
        activity.findViewById(R.id.button).performClick();
        // The fragment alone is not enough. The choice is clicked only once its mHelper is set.
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("FragmentSubscribe") != null
                && ((FragmentSubscribe) activity.getFragmentManager().findFragmentByTag("FragmentSubscribe")).mHelper != null);
        View choice = activity.findViewById(R.id.tvFragmentSubscribeYearlyCustomer);
        assertEquals(View.VISIBLE, choice.getVisibility());
        // The customer sees only the yearly customer choice.
        assertEquals(View.GONE, activity.findViewById(R.id.tvFragmentSubscribeMonthly).getVisibility());
        return choice;
    }

    @Test
    public void unpaidSubscriptionIsRefusedAndTheUserStaysOut() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        subscribeScreen(activity).performClick();
        waitFor(() -> CommonAPI.alertDialog != null && CommonAPI.alertDialog.isShowing());

        // A refused purchase shows an error, starts nothing, stores no USER_ID (-1 is the default)
        // and leaves bob's payload empty.
        assertTrue(shadowOf(CommonAPI.alertDialog).getMessage().toString().startsWith("Error purchasing: "));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(activity).getInt(LoginActivity.USER_ID, -1));
        assertEquals("", backend.user("bob").get("payload").getAsString());
    }

    @Test
    public void grantedSubscriptionCompletesTheLogin() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View choice = subscribeScreen(activity);
        // Granted before the click, so the purchase flow succeeds.
        PlayBillingStandIn.grantPurchaseForTest(SKU, IabHelper.ITEM_TYPE_SUBS);
        choice.performClick();
        // Finishing the login and writing the backend payload are both asynchronous, so the test
        // waits for both.
        waitFor(() -> activity.isFinishing() && "subscribed_via_googleplay".equals(backend.user("bob").get("payload").getAsString()));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(8, PreferenceManager.getDefaultSharedPreferences(activity).getInt(LoginActivity.USER_ID, -1));
    }
}
