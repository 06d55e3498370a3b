/*
 * Sells four one-time "thanks" products through the billing library and reports their formatted
 * prices to a SkuListener. connect must run first: it stores the context and listener and builds
 * the client. Once setup succeeds, it queries product details, which fill the details map and the
 * price list, and also queries the purchases already held. New purchases and held ones both pass
 * through the thanks-product filter to acknowledgePurchase. Its callback consumes the purchase,
 * logs an analytics event and shows a thank-you dialog on the UI thread, while purchaseThanks and
 * launchPurchase start a purchase flow from the cached details.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.evtero.finance.ui.activities.main.MainActivity;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PurchaseManager {
    /**
     * Maps a product id to its ProductDetails; filled by onSkuDetailsResponse and read by
     * launchPurchase, and a later query overwrites entries by id.
     */
    private final Map skuDetails = new HashMap<>();
    /**
     * Formatted prices in the order the details arrive, not in thanksSkus order; connect replaces
     * it with a new empty list.
     */
    private ArrayList skus;
    private BillingClient billingClient;
    private Context context;
    /**
     * purchaseThanks maps indexes 0 to 3 onto these ids, so any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private final String[] thanksSkus = new String[]{"thanks_small", "thanks_medium", "thanks_large", "thanks_huge"};
    private SkuListener skuListener;

    /**
     * Receives purchases made during a billing flow; only OK results with a non-null list are
     * handled, and only each purchase's first product id is compared.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                for (int i = 0; i < purchases.size(); i++) {
                    String sku = (String) ((Purchase) purchases.get(i)).getProducts().get(0);

                    for (String s : thanksSkus) {
                        if (TextUtils.equals(s, sku))
                            acknowledgePurchase((Purchase) purchases.get(i));
                    }
                }
            }
        }
    }

    private static void onConsumeResponse(BillingResult billingResult, String s) {
        // The consume result is not used
    }

    private static void showThanks(MainActivity activity, String sku) {
        activity.showThanksDialog(sku);
    }

    /**
     * Runs when the acknowledge call answers; OK and ITEM_ALREADY_OWNED both count as success, and
     * consuming lets the same thanks product be bought again.
     */
    private void handleThanksPurchase(Purchase purchase, BillingResult ackResult) {
        if (ackResult.getResponseCode() == BillingClient.BillingResponseCode.OK || ackResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            String sku = (String) purchase.getProducts().get(0);

            if (!sku.equals("full_version")) {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // The consume outcome is ignored, so the event and dialog below follow whether or
                // not consuming succeeds.
                billingClient.consumeAsync(consumeParams, (billingResult, s) -> onConsumeResponse(billingResult, s));
                switch (sku) {
                    case "thanks_small":
                        logThanksEvent("small");
                        break;
                    case "thanks_medium":
                        logThanksEvent("medium");
                        break;
                    case "thanks_large":
                        logThanksEvent("large");
                        break;
                    case "thanks_huge":
                        logThanksEvent("huge");
                        break;
                }
                try {
                    // If connect was given a context that is not a MainActivity, the cast throws,
                    // the catch only prints the stack trace and no dialog appears.
                    MainActivity activity = (MainActivity) context;
                    activity.runOnUiThread(() -> showThanks(activity, sku));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setSkus(ArrayList s) {
        skus = s;
    }

    /**
     * Code 0 is OK. Every returned product is cached, but only products with a one-time offer add
     * a price, so the list can be shorter than the map.
     */
    private void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == 0) {
            Iterator it = skuDetailsList.iterator();

            while (it.hasNext()) {
                ProductDetails skuDetails = (ProductDetails) it.next();
                this.skuDetails.put(skuDetails.getProductId(), skuDetails);
                if (skuDetails.getOneTimePurchaseOfferDetails() != null) {
                    String sku = skuDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    skus.add(sku);
                }
            }
            // Passes the field's own list rather than a copy.
            skuListener.onSkusLoaded(skus);
        }

        // These three failures report an empty list; any other non-OK code calls no listener.
        if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || responseCode == BillingClient.BillingResponseCode.ERROR || responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            skuListener.onSkusLoaded(new ArrayList());
        }
    }

    /**
     * Logs one "purchase_thanks" event with the size word under "value", e.g. "medium" for
     * thanks_medium.
     */
    private void logThanksEvent(String sku) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString("value", sku);
        firebaseAnalytics.logEvent("purchase_thanks", params);
    }

    /**
     * Same filter as onPurchasesUpdated but with no response-code check; used for purchases
     * already held when the client connects.
     */
    private void consumeThanksPurchases(List purchases) {
        if (purchases != null) {
            for (int i = 0; i < purchases.size(); i++) {
                String sku = (String) ((Purchase) purchases.get(i)).getProducts().get(0);

                for (String s : thanksSkus) {
                    if (TextUtils.equals(s, sku))
                        acknowledgePurchase((Purchase) purchases.get(i));
                }
            }
        }
    }

    /**
     * Requests details for all four thanks ids as in-app products; the answer arrives
     * asynchronously in onSkuDetailsResponse.
     */
    private void querySkuDetails() {
        QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
        List<QueryProductDetailsParams.Product> skuList = new ArrayList();
        String[] stringProducts = thanksSkus;
        for (String product : stringProducts) {
            skuList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(product).setProductType("inapp").build());
        }
        params.setProductList(skuList);
        billingClient.queryProductDetailsAsync(params.build(), this::onSkuDetailsResponse);
    }

    public void purchaseThanks(int i) {
        launchPurchase(thanksSkus[i]);
    }

    /**
     * Each call builds a new client and an empty price list and replaces the stored context and
     * listener; launchPurchase later casts this context to Activity.
     */
    public void connect(Context context, SkuListener skuListener) {
        this.skuListener = skuListener;
        this.context = context;
        skus = new ArrayList();
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this::onPurchasesUpdated).build();
        billingClient.startConnection(new BillingClientStateListener() {
            private void handleQueried(BillingResult billingResult, List purchasesList) {
                consumeThanksPurchases(purchasesList);
            }

            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0 is OK; details and held purchases are queried at once, so their callbacks may
                // arrive in either order.
                if (billingResult.getResponseCode() == 0) {
                    querySkuDetails();
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
                    billingClient.queryPurchasesAsync(params, (queryResult, purchasesList) -> handleQueried(queryResult, purchasesList));
                } else {
                    // A failed setup still reports an empty list, so the listener gets an answer
                    // either way.
                    PurchaseManager.this.skuListener.onSkusLoaded(new ArrayList());
                }
            }
        });
    }

    public void acknowledgePurchase(Purchase purchase) {
        // State 1 is PURCHASED, so pending purchases are skipped; already-acknowledged ones make
        // no call, so they are neither consumed nor thanked here.
        if (purchase.getPurchaseState() == 1) {
            AcknowledgePurchaseResponseListener listener = (ackResult) -> handleThanksPurchase(purchase, ackResult);

            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(params, listener);
            }
        }
    }

    /**
     * The argument is a product id used as the map key, such as "thanks_small".
     */
    public void launchPurchase(String productType) {
        ProductDetails skuDetails = (ProductDetails) this.skuDetails.get(productType);
        if (skuDetails != null) {
            BillingFlowParams.ProductDetailsParams productDetailsParamsList = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetails).build();
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(productDetailsParamsList)).build();
            billingClient.launchBillingFlow((Activity) context, billingFlowParams);
        } else {
            // With no cached details, shows a long toast and reconnects; the new listener only
            // stores the loaded list in skus, so the earlier listener is no longer called.
            Toast.makeText(context, context.getString(2131886330), Toast.LENGTH_LONG).show();
            connect(context, (list) -> setSkus(list));
        }
    }
}
