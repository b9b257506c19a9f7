// Stand-in for Google Play Billing (not served here): answers unpaid and takes no payment.
package com.android.billingclient.api;

public class ProductDetails {
    final String productId;

    ProductDetails(String productId) {
        this.productId = productId;
    }
}
