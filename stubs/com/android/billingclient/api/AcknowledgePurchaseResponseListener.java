// Stand-in for Google Play Billing (not served here): answers unpaid and takes no payment.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
