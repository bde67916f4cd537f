package com.torbelor.inapppurchase.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, as a query of Google Play found them.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    // null when the sku is not owned
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
