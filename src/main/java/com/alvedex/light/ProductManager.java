/*
 * Manages a single in-app "premium" product through Play Billing and keeps ownership in
 * SharedPreferences. startBuyFlow connects, queries the product and launches the purchase screen;
 * onPurchasesUpdated stores a completed purchase as an expiry of Long.MAX_VALUE and then consumes
 * it. isPurchased reads that stored expiry and, until a consume response has arrived, also starts
 * a purchase-history query in the background. Asynchronous callbacks check valid and return
 * without acting once releaseResources has run.
 */
package com.alvedex.light;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.alvedex.light.ui.SearchActivity;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ProductManager implements PurchasesUpdatedListener {

    private static final String PRODUCT_STORE = "product-store";
    private static final String PRODUCT_EXP_TIME = "product-exp";
    private static final String CHECKED_FOR_PURCHASE = "check";
    private SearchActivity context;
    private ProductActionListener listener;
    private BillingClient billingClient = null;
    /**
     * Cleared by releaseResources; billing callbacks test it so they do nothing after the manager
     * has been released.
     */
    private boolean valid = true;

    public ProductManager(SearchActivity searchActivity, ProductActionListener listener) {
        context = searchActivity;
        this.listener = listener;
    }

    private boolean isValid() {
        return valid;
    }

    /**
     * Connects the client if needed, then queryProduct and buyNow run in turn; the outcome arrives
     * later in onPurchasesUpdated.
     */
    public void startBuyFlow() {
        getBillingClient(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (isValid())
                    queryProduct();
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }

    private void queryProduct() {
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        List<String> skuList = Collections.singletonList("premium");
        // Asks only for the "premium" in-app SKU; an error or an empty result reports failure to
        // the listener instead of starting the flow.
        builder.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(builder.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        if (!isValid()) return;
                        // Process the result.
                        if (billingResult.getResponseCode()
                                != BillingClient.BillingResponseCode.OK
                                || skuDetailsList == null || skuDetailsList.size() <= 0) {
                            if (listener != null)
                                listener.onActionFailed();
                        } else
                            buyNow(skuDetailsList);
                    }
                });
    }

    /**
     * Launches the purchase screen for the first returned SKU; a non-OK launch reports failure at
     * once, while a successful launch waits for onPurchasesUpdated.
     */
    private void buyNow(List<SkuDetails> skuDetailsList) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsList.get(0)).build();

        int response = billingClient.launchBillingFlow(context, billingFlowParams)
                .getResponseCode();
        if (response != BillingClient.BillingResponseCode.OK) {
            if (isValid())
                listener.onActionFailed();
        }
    }

    /**
     * Receives purchase updates because getBillingClient sets this object as the client's
     * listener. Only a purchase in the PURCHASED state counts, so an OK result holding only
     * pending purchases is reported as a failure.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        if (!isValid()) return;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Purchase purchase = getCompletedPurchase(list);
            if (purchase != null) {
                // Ownership is stored locally before the product is consumed, and isPurchased
                // relies on this stored value rather than on the client's current purchases.
                setExpTimeInfinity(context);
                listener.onActionSuccess("Purchase Successful");
                consumeOneTimeProduct(purchase.getPurchaseToken());
            } else {
                listener.onActionFailed();
            }
        } else {
            listener.onActionFailed();
        }
    }

    /**
     * Returns the first non-null purchase in the PURCHASED state, or null for a null list or when
     * none qualifies.
     */
    private static Purchase getCompletedPurchase(List<Purchase> list) {
        if (list == null) return null;
        for (Purchase purchase : list) {
            if (purchase != null
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                return purchase;
        }
        return null;
    }

    /**
     * Restores ownership from purchase history: any non-empty INAPP history is taken as owning the
     * product, and only the first record's token is then consumed.
     */
    private void checkForPurchase() {
        getBillingClient(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (!isValid()) return;
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                        new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(
                                    BillingResult billingResult,
                                    List<PurchaseHistoryRecord> list) {
                                if (!isValid()) return;
                                if (billingResult.getResponseCode() == BillingClient
                                        .BillingResponseCode.OK && list != null
                                        && list.size() > 0) {
                                    setExpTimeInfinity(context);
                                    consumeOneTimeProduct(list.get(0).getPurchaseToken());
                                }
                            }
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * The local listener shadows the listener field. Any consume response, whatever its result
     * code, sets the check flag, so isPurchased stops querying history from then on.
     */
    private void consumeOneTimeProduct(String purchaseToken) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (isValid())
                    setField(CHECKED_FOR_PURCHASE, "true", context);
            }
        };
        // Skipped after releaseResources, when the client has been dropped.
        if (billingClient != null && isValid())
            billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Builds the client on first use and connects only when it is not ready; the given listener
     * then gets onBillingSetupFinished on success or onBillingServiceDisconnected otherwise. It is
     * always passed null as the result, so callers must not read that argument.
     */
    private void getBillingClient(final BillingClientStateListener billingClientStateListener) {
        if (context == null || billingClientStateListener == null)
            return;
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context).enablePendingPurchases()
                    .setListener(this).build();
        }
        if (!billingClient.isReady()) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // A failed setup is reported as a disconnect, so callers see the success path
                    // only when the result code is OK and the manager is still valid.
                    if (billingResult.getResponseCode() == BillingClient
                            .BillingResponseCode.OK && isValid()) {
                        billingClientStateListener.onBillingSetupFinished(null);
                    } else {
                        billingClientStateListener.onBillingServiceDisconnected();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    billingClientStateListener.onBillingServiceDisconnected();
                }
            });
        } else {
            billingClientStateListener.onBillingSetupFinished(null);
        }

    }

    /**
     * Answers from stored state right away; a history check it starts finishes later and can only
     * change the answer of later calls.
     */
    public boolean isPurchased() {
        if (!Boolean.parseBoolean(getField(CHECKED_FOR_PURCHASE, "false", context)))
            checkForPurchase();
        // With nothing stored, the default is the current time, which is not Long.MAX_VALUE, so an
        // unpurchased app reads as false.
        return (getExpTime(context) == Long.MAX_VALUE);
    }

    private static void setExpTimeInfinity(Context context) {
        // Long.MAX_VALUE marks an expiry that never comes; it is stored as a string and parsed
        // back in getExpTime.
        setField(PRODUCT_EXP_TIME, Long.MAX_VALUE + "", context);
    }

    private static long getExpTime(Context context) {
        String value = getField(PRODUCT_EXP_TIME, Calendar.getInstance()
                .getTimeInMillis() + "", context);
        return Long.parseLong(value);
    }

    private static String getField(String fieldName, String def, Context context) {
        return context.getSharedPreferences(PRODUCT_STORE, Context.MODE_PRIVATE)
                .getString(fieldName, def);
    }

    private static void setField(String fieldName, String data, Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(PRODUCT_STORE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(fieldName, data);
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Marks the manager invalid and drops its references, so callbacks already in flight return
     * early.
     */
    public void releaseResources() {
        valid = false;
        listener = null;
        context = null;
        billingClient = null;
    }

    /**
     * Receives the outcome of a purchase attempt; onActionSuccess is called only for a completed
     * purchase.
     */
    public interface ProductActionListener {
        void onActionFailed();

        void onActionSuccess(String message);
    }
}
