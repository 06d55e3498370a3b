/*
 * Configuration screen shown when an add-expense widget is placed. The widget is accepted only for
 * the full version; otherwise the user is offered the one-time "full_version" purchase through
 * Google Play Billing. onCreate reads the widget id and either accepts at once, when the "app"
 * preference is 250, or connects the billing client. Once connected, the client loads the price
 * onto the buy button and checks existing purchases. Purchases from that check or from a new
 * purchase flow go through handlePurchase, and a recognised purchase ends in saveAndFinish, which
 * stores 250 and returns RESULT_OK. Every other exit leaves RESULT_CANCELED.
 */
package com.evtero.finance.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.evtero.finance.R;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.core.PriceUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

/**
 * Диалоговое окно для покупки расширенного приложения при запуске виджета
 */

public class AddWidgetConfigureActivity extends AppCompatActivity {

    /**
     * Created only in startBillingConnection, so it stays null when onCreate finishes early.
     */
    private BillingClient billingClient;
    private final String productId = "full_version";
    /**
     * Filled by onProductDetailsResponse, mapping product id to ProductDetails. launchPurchaseFlow
     * reads it, so buying works only after the details have arrived.
     */
    private final Map productDetails = new HashMap<>();
    private SharedPreferences prefs;
    /**
     * License level held in memory: 240 when an existing purchase was found, 1 when none was, and
     * 250 after saveAndFinish.
     */
    private int appMode;
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Formatted price of the one-time offer, appended to the buy button's text.
     */
    private String price;

    private void onBuyClicked(View v) {
        launchPurchaseFlow(productId);
    }

    public AddWidgetConfigureActivity() {
        super();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied while the base context is attached, so every resource resolved
        // later uses it. An empty "language" keeps the system locale.
        SharedPreferences preferences = newBase.getSharedPreferences("mainPreferences", MODE_PRIVATE);
        String lang = preferences.getString("language", "");
        super.attachBaseContext(Objects.requireNonNull(lang).equals("") ? newBase : PriceUtils.setAppLocale(newBase, lang));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("mainPreferences", MODE_PRIVATE);
        // Theme index 1 keeps the manifest theme. Any other value picks an entry of themes_styles,
        // applied before super.onCreate so that views inflate with it.
        int theme = prefs.getInt("Theme", 1);
        if (theme != 1) {
            TypedArray themes = getResources().obtainTypedArray(R.array.themes_styles);
            int style = themes.getResourceId(theme, 1);
            this.setTheme(style);
            themes.recycle();
        }
        super.onCreate(savedInstanceState);

        // The result is marked cancelled first, so backing out, or finishing on any path other
        // than saveAndFinish, makes the launcher drop the new widget.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.test_layout_widget_configure);
        // Извлеките идентификатор виджета из интента запуска
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Если это не из виджета, то завершаем работу
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        } else {
            // 250 is the value saveAndFinish writes, so an app unlocked earlier accepts the widget
            // without contacting billing.
            if (prefs.getInt("app", 1) == 250) {
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            } else {
                // Создаем билдер
                startBillingConnection();
                // Определяем узлы интерфейса
                Button buyBtn = findViewById(R.id.buyFullVersionBtn);
                buyBtn.setOnClickListener(this::onBuyClicked);
            }
        }
    }

    private void startBillingConnection() {
        // enablePendingPurchases lets purchases in the PENDING state be reported; handlePurchase
        // records these in purchasePending.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this::onPurchasesUpdated)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On any other setup response nothing more happens. The price never reaches the
                // button, and pressing buy shows the error toast.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails();
                    QueryPurchasesParams params = QueryPurchasesParams
                            .newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build();
                    billingClient.queryPurchasesAsync(params, (billingResult1, list) -> handlePurchaseResponse(billingResult1, list));
                }
            }

            private void handlePurchaseResponse(BillingResult billingResult, List list) {
                // Only the first product of each purchase is compared. handlePurchase runs
                // whatever the purchase state, and appMode becomes 240 only for a PURCHASED one.
                for(int i =0;i<list.size();i++) {
                    if(TextUtils.equals("full_version", ((Purchase) list.get(i)).getProducts().get(0))) {
                        handlePurchase((Purchase) list.get(i));
                        if (((Purchase) list.get(i)).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            appMode = 240;
                        }
                    }
                }
                // With no purchased full version found, the stored license and theme are both
                // reset to 1, so the custom theme is dropped as well. A value of 240 accepts the
                // widget right away.
                if (appMode != 240) {
                    appMode = 1;
                    prefs.edit()
                            .putInt("app", 1)
                            .putInt("Theme", 1)
                            .apply();
                } else {
                    saveAndFinish();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void onPurchasesUpdated(BillingResult billingResult, List list) {
        // Called by the billing client after a purchase flow. A cancelled or failed flow arrives
        // with a non-OK code and leaves the screen open.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null) {
            boolean purchased = false;
            for(int i =0;i<list.size();i++) {
                ((Purchase) list.get(i)).getProducts();
                if(TextUtils.equals("full_version", ((Purchase) list.get(i)).getProducts().get(0))) {
                    handlePurchase((Purchase) list.get(i));
                    if (((Purchase) list.get(i)).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        purchased = true;
                    }
                }
            }
            if (purchased) {
                saveAndFinish();
            }
        }
    }

    private void onProductDetailsResponse(BillingResult billingResult, List list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // For each returned product, the formatted price is appended after a space to the
            // button's current label.
            for (ProductDetails productDetail : (List<ProductDetails>) list) {
                productDetails.put(productDetail.getProductId(), productDetail);
                if(productDetail.getOneTimePurchaseOfferDetails()!=null) {
                    price = productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice();
                }
                Button authorizeButton = findViewById(R.id.buyFullVersionBtn);
                if(authorizeButton!=null) {
                    if (price!=null) {
                        authorizeButton.setText(authorizeButton.getText() + " " + price);
                    }
                }
            }
        }
    }

    private void onPurchaseAcknowledged(BillingResult billingResult) {
        // ITEM_ALREADY_OWNED is treated like OK, so acknowledging an item that is already owned
        // still accepts the widget.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK || billingResult.getResponseCode() ==
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            saveAndFinish();
        }
    }

    /**
     * The preference is written with apply, which persists asynchronously. The in-memory appMode
     * and the activity result are set immediately.
     */
    private void saveAndFinish() {
        prefs.edit()
                .putInt("app", 250)
                .apply();
        appMode = 250;
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    private void queryProductDetails() {
        // Запрашиваем сведения о разовой покупке
        QueryProductDetailsParams.Product buypass3 = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        QueryProductDetailsParams.Builder queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.of(buypass3));
        billingClient.queryProductDetailsAsync(queryProductDetailsParams.build(), (billingResult, list) -> onProductDetailsResponse(billingResult, list)
        );
    }

    public void launchPurchaseFlow(String s) {
        // Details exist only after queryProductDetails has answered OK. Pressing buy before that
        // shows the error toast and finishes, which cancels the widget.
        ProductDetails productDetails1 = (ProductDetails) productDetails.get(s);
        if (productDetails1 != null) {
            BillingFlowParams.ProductDetailsParams productDetailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(Objects.requireNonNull(productDetails1))
                            .build();
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                    .build();
            billingClient.launchBillingFlow(this, billingFlowParams);
        } else {
            Toast.makeText(this, getString(R.string.message_purchase_error), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    public void handlePurchase(Purchase purchase) {
        // Only purchased, unacknowledged items are acknowledged, and the callback then calls
        // saveAndFinish. A pending purchase only sets purchasePending, which the acknowledge
        // branch clears again.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = (BillingResult billingResult) -> onPurchaseAcknowledged(billingResult);
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                prefs.edit()
                        .putBoolean("purchasePending", false)
                        .apply();
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            prefs.edit()
                    .putBoolean("purchasePending", true)
                    .apply();
        }
    }
}
