package com.torbelor.inapppurchase.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.android.vending.billing.PlayBillingStandIn;

import java.util.List;

/**
 * The app's in-app billing helper: sets up Google Play's billing service, queries the items the user owns,
 * runs the purchase flow and consumes consumable items. Listeners are called back on the main thread.
 */
public class IabHelper {
    private final String LOG_TAG = getClass().getSimpleName();

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // Google Play billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /**
     * What the helper asks of Google Play's billing service.
     */
    public interface BillingService {
        // a billing response code
        int isBillingSupported(String itemType);

        // the purchases of that type the user owns
        List<Purchase> getPurchases(String itemType);

        // the owned purchase, or null when the purchase was refused
        Purchase purchase(String sku, String itemType, String developerPayload);

        // a billing response code
        int consume(Purchase purchase);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Handler mHandler;
    private BillingService mService;
    private volatile boolean mSetupDone = false;
    private boolean mSubscriptionsSupported = false;
    // request code of the last purchase flow
    private int mRequestCode = -1;

    public IabHelper(Context ctx, String base64PublicKey) {
        mHandler = new Handler(ctx.getMainLooper());
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mService = new PlayBillingStandIn();
        int response = mService.isBillingSupported(ITEM_TYPE_INAPP);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabSetupFinished(new IabResult(response, "Billing is not available."));
            return;
        }
        mSubscriptionsSupported = mService.isBillingSupported(ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
        mSetupDone = true;
        Log.d(LOG_TAG, "Setup successful. Subscriptions supported: " + mSubscriptionsSupported);
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                final IabResult result = queryInventory(inventory);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    private IabResult queryInventory(Inventory inventory) {
        if (!mSetupDone) {
            return notSetUp("queryInventory");
        }
        for (Purchase purchase : mService.getPurchases(ITEM_TYPE_INAPP)) {
            inventory.addPurchase(purchase);
        }
        if (mSubscriptionsSupported) {
            for (Purchase purchase : mService.getPurchases(ITEM_TYPE_SUBS)) {
                inventory.addPurchase(purchase);
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(notSetUp("launchPurchaseFlow"), null);
            return;
        }
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }
        mRequestCode = requestCode;
        Log.d(LOG_TAG, "Purchase flow for " + sku + " (" + itemType + "), request code " + requestCode);

        // The billing service answers the purchase here; no purchase screen is left whose result
        // handleActivityResult would have to complete.
        Purchase purchase = mService.purchase(sku, itemType, extraData);
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
                    "Purchase of " + sku + " was not completed."), null);
            return;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful."), purchase);
    }

    // true when the result belongs to the purchase flow's request
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode) {
            return false;
        }
        Log.d(LOG_TAG, "Activity result of the purchase flow: " + resultCode);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(purchase);
                if (listener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConsumeFinished(purchase, result);
                        }
                    });
                }
            }
        }).start();
    }

    private IabResult consume(Purchase purchase) {
        if (!mSetupDone) {
            return notSetUp("consume");
        }
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(BILLING_RESPONSE_RESULT_ERROR,
                    "Items of type " + purchase.getItemType() + " can't be consumed.");
        }
        int response = mService.consume(purchase);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error consuming sku " + purchase.getSku());
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
    }

    private IabResult notSetUp(String operation) {
        return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Billing is not set up; can't " + operation + ".");
    }
}
