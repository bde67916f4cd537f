// Stand-in for Google Play's in-app billing service, which can't be had. It answers unpaid: it owns no
// purchases and refuses every purchase. Only a test's own call to grantPurchaseForTest gives it an owned
// purchase (which the inventory then reports and a purchase of that sku then returns); reset() clears it.
package com.android.vending.billing;

import com.torbelor.inapppurchase.utils.IabHelper;
import com.torbelor.inapppurchase.utils.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayBillingStandIn implements IabHelper.BillingService {
    private static final List<Purchase> owned = new ArrayList<Purchase>();
    private static int orderCount = 0;

    @Override
    public int isBillingSupported(String itemType) {
        // Reports both item types as supported on every device. Play itself can answer
        // unavailable, depending on the device or account.
        if (IabHelper.ITEM_TYPE_INAPP.equals(itemType) || IabHelper.ITEM_TYPE_SUBS.equals(itemType)) {
            return IabHelper.BILLING_RESPONSE_RESULT_OK;
        }
        return IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public List<Purchase> getPurchases(String itemType) {
        List<Purchase> result = new ArrayList<Purchase>();
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getItemType().equals(itemType)) {
                    result.add(purchase);
                }
            }
        }
        return result;
    }

    // Nothing is paid here: only a purchase a test granted is returned.
    @Override
    public Purchase purchase(String sku, String itemType, String developerPayload) {
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (purchase.getSku().equals(sku) && purchase.getItemType().equals(itemType)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    @Override
    public int consume(Purchase purchase) {
        synchronized (owned) {
            for (Purchase ownedPurchase : owned) {
                // Removes a subscription too, which Play itself refuses to consume.
                if (ownedPurchase.getToken().equals(purchase.getToken())) {
                    owned.remove(ownedPurchase);
                    return IabHelper.BILLING_RESPONSE_RESULT_OK;
                }
            }
        }
        return IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    // For tests only.
    public static void grantPurchaseForTest(String sku, String itemType) {
        synchronized (owned) {
            orderCount++;
            owned.add(new Purchase(itemType, sku, "stand-in-order-" + orderCount, UUID.randomUUID().toString()));
        }
    }

    // For tests only.
    public static void reset() {
        synchronized (owned) {
            owned.clear();
            orderCount = 0;
        }
    }
}
