/*
 * Runs the subscription purchase screen: a Play Billing client connects on creation, the buy
 * button launches the flow for the "sub1_monthly" subscription, and the outcome arrives in
 * onPurchasesUpdated. Each completed purchase is logged to Amplitude with user details and saved
 * as premium, with its order data, in the "LOCATOR" preferences. Then billService is started and a
 * local "intentAvisos" broadcast is sent. Once the connection is set up, existing subscriptions
 * are only written to the log with their age in hours and days.
 */
package ar.com.garveto.emobi.locator.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ar.com.garveto.emobi.locator.R;
import ar.com.garveto.emobi.locator.models.PreferencesStore;
import ar.com.garveto.emobi.locator.models.UserPrefs;
import ar.com.garveto.emobi.locator.services.billService;

import com.amplitude.api.Amplitude;
import es.dmoral.toasty.Toasty;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingActivity extends AppCompatActivity implements PurchasesUpdatedListener, View.OnClickListener {
    /**
     * Built in onCreate; onClick uses it to launch the purchase flow, and the setup listener uses
     * it to query subscriptions.
     */
    private BillingClient billingClient;
    private BillingClientStateListener stateListener;

    /**
     * Response code 0 with a non-null list is handled as completed purchases, and 1 is logged as a
     * user cancellation. Any other code, including 0 with a null list, is logged with the code
     * attached.
     */
    @Override
    public void onPurchasesUpdated(int codigoRespuesta, List<Purchase> list) {
        Log.d("BillingActivity", "0-responseCode:" + codigoRespuesta);
        if (codigoRespuesta == 0 && list != null) {
            for (Purchase compra : list) {
                Log.d("BillingActivity", "1-Compra realizada:" + compra.toString());
                JSONObject jSONObjectDatosAdicionales = new JSONObject();
                // A JSONException here leaves the payload partly filled, and the event is still
                // sent with whatever was added.
                try {
                    jSONObjectDatosAdicionales.put("username", UserPrefs.getInstance().getUsername(getApplicationContext()));
                    jSONObjectDatosAdicionales.put("email", UserPrefs.getInstance().getUserEmail(getApplicationContext()));
                    jSONObjectDatosAdicionales.put("userid", UserPrefs.getInstance().getUserId(getApplicationContext()));
                    jSONObjectDatosAdicionales.put("group", UserPrefs.getInstance().getUserGroup(getApplicationContext()));
                    jSONObjectDatosAdicionales.put("type", UserPrefs.getInstance().getUserType(getApplicationContext()));
                    jSONObjectDatosAdicionales.put("OrderId", compra.getOrderId());
                    jSONObjectDatosAdicionales.put("PurchaseTime", compra.getPurchaseTime());
                    jSONObjectDatosAdicionales.put("PurchaseToken", compra.getPurchaseToken());
                    jSONObjectDatosAdicionales.put("Sku", compra.getSku());
                    jSONObjectDatosAdicionales.put("isAutoRenewing", compra.isAutoRenewing());
                } catch (JSONException deropemailimportante) {
                }
                com.amplitude.api.AmplitudeClient instance2 = Amplitude.getInstance();
                instance2.logEvent("BillingActivity_compra_nueva", jSONObjectDatosAdicionales);
                Toasty.success(getApplicationContext(), getString(R.string.gracias_por_su_compra), 1, true).show();
                Toasty.success(getApplicationContext(), getString(R.string.gracias_por_su_compra), 1, true).show();
                Toasty.success(getApplicationContext(), getString(R.string.cuenta_premium), 1, true).show();
                SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("LOCATOR", 0).edit();
                // The verification timestamp in "LOCATOR_PREFS" is set to -1 and committed at
                // once; the premium flag and subscription fields go to "LOCATOR" through the
                // editor committed below.
                getApplicationContext().getSharedPreferences("LOCATOR_PREFS", 0).edit().putLong("ultimaVerificacionPremium", (long) -1).commit();
                edit.putBoolean("premium", true);
                edit.putString("subscriptionSKU", compra.getSku()).putString("subscriptionOrderID", compra.getOrderId()).putString("subscriptionPurchaseToken", compra.getPurchaseToken()).putString("subscriptionSignature", compra.getSignature()).putLong("subscriptionPurchaseTime", compra.getPurchaseTime());
                // commit writes synchronously, so the premium state is stored before billService
                // starts and the broadcast goes out.
                edit.commit();
                startService(new Intent(getApplicationContext(), billService.class));
                JSONObject jSONObject3 = new JSONObject();
                try {
                    jSONObject3.put("premium", "si");
                } catch (JSONException deropemailimportante) {
                }
                // Marks the Amplitude user with property "premium" set to "si".
                Amplitude.getInstance().setUserProperties(jSONObject3);
                Intent intent = new Intent("intentAvisos");
                intent.putExtra("emisor", "verificarcompras");
                // LocalBroadcastManager delivers "intentAvisos" with emisor "verificarcompras"
                // only to receivers inside this app.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        } else if (codigoRespuesta == 1) {
            Log.d("BillingActivity", "2-Compra realizada:");
            Amplitude.getInstance().logEvent("compra_cancelada_por_usuario");
        } else {
            Log.d("BillingActivity", "3-Compra realizada:");
            JSONObject jSONObjectDatosAdicionales = new JSONObject();
            try {
                jSONObjectDatosAdicionales.put("responseCode", codigoRespuesta);
            } catch (JSONException deropemailimportante) {
            }
            Amplitude.getInstance().logEvent("compra_cancelada_por_otros_motivos", jSONObjectDatosAdicionales);
        }
    }

    /**
     * Buy only launches the flow; its result comes back through onPurchasesUpdated. No-thanks
     * stores "error" under "AutorizoRefrescoAutomatico" before closing.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buttonComprar) {
            Amplitude.getInstance().logEvent("BillingActivity_boton_comprar");
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            // Type "subs" requests a subscription purchase for the monthly SKU set below.
            builder.setType("subs");
            builder.setSku("sub1_monthly");
            this.billingClient.launchBillingFlow(this, builder.build());
        }
        if (id == R.id.buttonNoGracias) {
            new PreferencesStore().putComun(getApplicationContext(), "AutorizoRefrescoAutomatico", "error");
            finish();
        }
        if (id == R.id.fab2) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView((int) R.layout.activity_billing);
        // Clears the "background" flag in "LOCATOR" as the screen opens.
        SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("LOCATOR", 0).edit();
        edit.putBoolean("background", false);
        edit.commit();
        getWindowManager().getDefaultDisplay().getSize(new Point());
        LinearLayout layout = (LinearLayout) findViewById(R.id.principal);
        findViewById(android.R.id.content).bringToFront();
        ((Button) findViewById(R.id.buttonComprar)).setOnClickListener(this);
        ((Button) findViewById(R.id.buttonNoGracias)).setOnClickListener(this);
        // When setup reports 0, lists existing subscriptions to the log; disconnection is only
        // logged.
        this.stateListener = new BillingClientStateListener() {
            public void onBillingSetupFinished(int i) {
                if (i == 0) {
                    Log.d("BillingActivity", "BillingClient.BillingResponse.OK");
                    Purchase.PurchasesResult result = BillingActivity.this.billingClient.queryPurchases("subs");
                    List<Purchase> list = result.getPurchasesList();
                    if (list != null) {
                        for (int i2 = 0; i2 < list.size(); i2++) {
                            Date date = new Date();
                            // Age in whole hours: milliseconds since purchase divided by 1000, 60
                            // and 60. For example, 90,000,000 ms gives 25 hours, logged as 1 day
                            // since 25/24 truncates.
                            long time = (((date.getTime() - list.get(i2).getPurchaseTime()) / 1000) / 60) / 60;
                            Log.d("BillingActivity", "Compras nro " + i2 + " sku:" + list.get(i2).getSku() + " purchase date:" + formatDate(list.get(i2).getPurchaseTime(), "yyyy-MM-dd HH:mm:ss") + " date:" + formatDate(date.getTime(), "yyyy-MM-dd HH:mm:ss") + " horas consumido:" + time + " dias:" + (time / ((long) 24)));
                        }
                        Log.d("BillingActivity", "Compras realizadas:" + result.getPurchasesList().toString());
                    }
                }
            }

            public void onBillingServiceDisconnected() {
                Log.d("BillingActivity", "onBillingServiceDisconnected()");
            }

            // Formats a millisecond timestamp with the given pattern in the device's default time
            // zone and locale.
            public String formatDate(long timestamp, String str) {
                SimpleDateFormat formatter = new SimpleDateFormat(str);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timestamp);
                return formatter.format(calendar.getTime());
            }
        };
        BillingClient.Builder newBuilder = BillingClient.newBuilder(getApplicationContext());
        // The activity is the purchases listener, so purchase results reach onPurchasesUpdated.
        newBuilder.setListener(this);
        this.billingClient = newBuilder.build();
        // startConnection returns at once; the subscription query in the listener runs only after
        // setup finishes with code 0.
        this.billingClient.startConnection(this.stateListener);
        this.billingClient.queryPurchases("sub1_monthly");
    }
}
