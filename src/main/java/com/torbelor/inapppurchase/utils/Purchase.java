package com.torbelor.inapppurchase.utils;

/**
 * An item the user owns: what Google Play reports for a completed purchase.
 */
public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mOrderId;
    private final String mToken;

    public Purchase(String itemType, String sku, String orderId, String token) {
        mItemType = itemType;
        mSku = sku;
        mOrderId = orderId;
        mToken = token;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase(type: " + mItemType + ", sku: " + mSku + ", orderId: " + mOrderId + ")";
    }
}
