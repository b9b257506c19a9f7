/*
 * Keeps the app's Play Billing client and tracks one in-app product, remove_ads, whose ownership
 * is stored as a boolean through SettingsHelper under the same key. onCreate calls runOnCreate,
 * which builds the client once and connects; a successful connection loads the product's details
 * into productDetailsInAppList, which buyInApp later uses to launch the purchase flow. Flow
 * results arrive at purchasesUpdatedListener and pass to handlePurchase, which sets the flag,
 * notifies the registered OnPurchaseUpdated and acknowledges the purchase. runOnResume re-reads
 * owned purchases from the store, clearing the flag when none list remove_ads, and then notifies
 * the listener.
 */
package com.syneno.games.puzzles.girls;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zentenia.util.SettingsHelper;

import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {
    /**
     * A single listener slot: setting a new one replaces the old, and null means nobody is told
     * about changes.
     */
    private OnPurchaseUpdated onPurchaseUpdated;
    public void setOnPurchaseUpdated(OnPurchaseUpdated onPurchaseUpdated) {
        this.onPurchaseUpdated = onPurchaseUpdated;
    }

    /**
     * Called after the remove_ads flag has been written, so the listener can re-read it.
     */
    public interface OnPurchaseUpdated {
        void update();
    }

    /**
     * Null until runOnCreate builds it, so runOnResume, buyInApp and queryPurchacesInApp rely on
     * runOnCreate having run first.
     */
    public BillingClient billingClient;
    /**
     * Replaced by each queryPurchacesInApp response; buyInApp only ever uses element 0.
     */
    public List<ProductDetails> productDetailsInAppList;
    public List<ProductDetails> productDetailsSubsList;

    /**
     * Matched against each purchase's product IDs; the same text is also used as the
     * SettingsHelper key and as the queried product ID.
     */
    private static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";


    /**
     * Registered on the client in runOnCreate, so it receives the outcome of flows started by
     * buyInApp; only an OK result with a non-null list reaches handlePurchase, while cancellations
     * and other codes change nothing.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                for (Purchase purchase : list) {
                    handlePurchase(purchase);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

            } else {

            }
        }
    };

    /**
     * A pending purchase fails both state checks, so it neither sets the flag nor gets
     * acknowledged until it later reports PURCHASED.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && purchase.getProducts().contains(REMOVE_ADS_PUCHASE_ID)) {
            SettingsHelper.setBoolean(this, "remove_ads", true);
            if(onPurchaseUpdated != null) {
                onPurchaseUpdated.update();
            }
        }

        // This check is separate from the product check above, so any purchased, unacknowledged
        // purchase is acknowledged whatever its product ID; the acknowledgement result is not
        // inspected.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                }
            });
        }
    }

    public void runOnResume() {
        // The history query's result is not read; its callback only serves to start the
        // owned-purchases query that follows.
        billingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {

                billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        // Becomes true when at least one PURCHASED purchase lists remove_ads;
                        // otherwise the flag is reset to false, so an earlier true is cleared when
                        // the store no longer reports the product.
                        boolean inAppExist = false;
                        for(int i=0;i<list.size();i++){
                            Purchase purchase = list.get(i);
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                List<String> products = purchase.getProducts();
                                for(int j=0;j<products.size();j++){
                                    if(REMOVE_ADS_PUCHASE_ID.equals((products.get(j)))){
                                        // handlePurchase also notifies the listener, so with a
                                        // match the listener is called once here and again below.
                                        handlePurchase(purchase);
                                        inAppExist = true;
                                    }
                                }
                            }
                        }
                        if(inAppExist==false){
                            SettingsHelper.setBoolean(MyApplication.this, "remove_ads", false);
                            Log.d("PURCHACES","inAppExist NOT exist");
                        }else{
                            Log.d("PURCHACES","inAppExist exist");
                        }
                        // Runs in both outcomes, after the flag has been written.
                        if(onPurchaseUpdated != null) {
                            onPurchaseUpdated.update();
                        }
                    }
                });
            }});
    }

    /**
     * The null check makes repeated calls harmless: only the first builds a client and starts a
     * connection.
     */
    public void runOnCreate() {
        if (this.billingClient != null) {
            return;
        } else {
            this.billingClient = BillingClient
                    .newBuilder(this)
                    .setListener(this.purchasesUpdatedListener)
                    .enablePendingPurchases()
                    .build();
            this.billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Product details are requested only after a successful setup; a failed setup
                    // leaves productDetailsInAppList null.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        queryPurchacesInApp();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        runOnCreate();
    }


    //FOR INAPP
    public void queryPurchacesInApp() {
        // Requests details for the single remove_ads in-app product; an empty response leaves
        // productDetailsInAppList empty, which makes buyInApp do nothing.
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("remove_ads")
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        ArrayList<QueryProductDetailsParams.Product> list = new ArrayList<>();
        list.add(product);
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(list).build();
        this.billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                productDetailsInAppList = list;
                List<String> skuList = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    ProductDetails tempSku = list.get(i);
                }
            }
        });
    }


    public void buyInApp(Activity activity) {
        // Null means details have not arrived yet; in that case and when empty, no flow is
        // launched.
        if(productDetailsInAppList==null || productDetailsInAppList.size()==0){
            //nothing
        }else {
            BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams
                    .newBuilder()
                    .setProductDetails(productDetailsInAppList.get(0))
                    .build();
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(productDetailsParams);
            BillingFlowParams billingFlowParams = BillingFlowParams
                    .newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();
            for (int i = 0; i < productDetailsInAppList.size(); i++) {
                ProductDetails productDetails = productDetailsInAppList.get(i);
            }
            // The purchase outcome is delivered to purchasesUpdatedListener, not through the
            // returned result, which is not read.
            BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

        }

    }


}
