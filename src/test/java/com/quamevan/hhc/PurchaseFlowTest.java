package com.quamevan.hhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import androidhost.AndroidKeyStoreStandIn;
import hhcapi.ApiStandIn;

import com.quamevan.hhc.ble.BleService;
import com.quamevan.hhc.login.TrialGate;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The purchase and payment screens against the API stand-in and the Alipay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {
    private static final String PHONE = "13800000000";
    private static final String CODE = "123456";
    private static Path certs;
    private ApiStandIn api;
    private volatile boolean initialized;

    @BeforeClass
    public static void trustStandIn() throws Exception {
        certs = ApiStandIn.trustCerts();
        AndroidKeyStoreStandIn.install();
    }

    @Before
    public void startStandIn() throws Exception {
        EventBus.getDefault().register(this); // first: the controllers below run the main looper
        // Android binds the app's own BLE service for Home's adapter
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
        api = ApiStandIn.start(0, certs);
        api.accounts.put(PHONE, CODE);
        waitFor(() -> initialized, 20);
        HhcApp.getAppCfg().put("apiBase", "https://" + ApiStandIn.HOST + ":" + api.port());
        HhcApp.getAppCfg().put("tel", "010-6234 5678"); // the dealer's phone, a setting of app.cfg
    }

    /** This app's init; not its sticky state, which a screen left by an earlier test may take away. */
    @Subscribe
    public void onInit(InitEvent.State state) {
        initialized |= state == InitEvent.State.INITIALIZED;
    }

    @After
    public void stopStandIn() throws Exception {
        EventBus.getDefault().unregister(this);
        api.stop();
        NewProcess.reset();
    }

    @Test
    public void webPageThatFailsToLoadFallsBackToTheNativeScreen() {
        Activity web = webScreen();
        Intent next = failPage(web);
        assertEquals(PurchaseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(web.isFinishing());
        assertEquals(web.getString(R.string.purchase_web_failed_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listsTheStandInsPlansAndSelectsOne() {
        Activity purchase = nativeScreen();
        RecyclerView list = purchase.findViewById(R.id.recycler_plans);
        assertEquals(4, list.getAdapter().getItemCount()); // three from the server, the hardware plan last
        assertEquals(purchase.getString(R.string.purchase_plan_duration_years, 2),
                this.<TextView>item(list, 1, R.id.text_plan_subtitle).getText().toString());
        item(list, 1, 0).performClick();
        idle();
        assertTrue(this.<RadioButton>item(list, 1, R.id.radio_plan).isChecked());
        assertFalse(this.<RadioButton>item(list, 0, R.id.radio_plan).isChecked());
        assertEquals(purchase.getString(R.string.purchase_selected_plan, "2 years"),
                this.<TextView>view(purchase, R.id.text_selected_plan).getText().toString());
    }

    @Test
    public void contactOnlyPlanOpensTheContactAction() {
        Activity purchase = nativeScreen();
        RecyclerView list = purchase.findViewById(R.id.recycler_plans);
        item(list, 3, 0).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals(purchase.getString(R.string.purchase_hw_msg, "010-6234 5678"),
                this.<TextView>view(dialog, android.R.id.message).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent dial = shadowOf(purchase).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:01062345678"), dial.getData());
        assertTrue(api.requests.stream().noneMatch(r -> r.startsWith("POST /v6/purchase/orders")));
    }

    @Test
    public void payingCreatesAnOrderThatAlipayLeavesUnpaid() {
        Activity pay = paymentScreen();
        assertEquals(1, api.orders.size());
        Map<String, Object> order = api.orders.values().iterator().next();
        assertEquals("year1", order.get("plan"));
        // the Alipay stand-in answers "cancelled"; the screen asks the server until it gives up on the order
        AlertDialog dialog = payAndWait(pay);
        assertEquals(pay.getString(R.string.payment_cancelled_msg),
                this.<TextView>view(dialog, android.R.id.message).getText().toString());
        assertTrue(api.requests.contains("GET /v6/purchase/orders/" + order.get("orderId")));
        assertEquals(false, order.get("paid"));
        assertEquals("pending", order.get("status"));
    }

    @Test
    public void theServersOrderStateDecidesThePayment() {
        Activity pay = paymentScreen();
        Map<String, Object> order = api.orders.values().iterator().next();
        order.put("status", "paid"); // the one paid path: set here, by the test, on the stand-in's order
        order.put("paid", true);
        AlertDialog dialog = payAndWait(pay); // Alipay's stand-in still answers "cancelled"
        assertEquals(pay.getString(R.string.payment_success_msg),
                this.<TextView>view(dialog, android.R.id.message).getText().toString());
    }

    /* ============ helpers ============ */

    /** Buys the selected plan on the native screen: the payment screen once its order is created. */
    private Activity paymentScreen() {
        Activity purchase = nativeScreen();
        view(purchase, R.id.btn_buy_now).performClick();
        Intent toPay = shadowOf(purchase).getNextStartedActivity();
        Activity pay = Robolectric.buildActivity(PaymentActivity.class, toPay).setup().get();
        waitFor(() -> view(pay, R.id.btn_pay).isEnabled(), 20);
        return pay;
    }

    private static AlertDialog payAndWait(Activity pay) {
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        view(pay, R.id.btn_pay).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before, 60);
        return latestDialog();
    }

    /** Signs in on the login screen, then opens the purchase entry as the settings row does: the web screen. */
    private Activity webScreen() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        this.<TextView>view(login, R.id.input_phone).setText(PHONE);
        this.<TextView>view(login, R.id.input_code).setText(CODE);
        view(login, R.id.btn_login).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // bind this device
        Intent home = next(login);
        Activity homeScreen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        TrialGate.openPurchase(homeScreen);
        Intent intent = shadowOf(homeScreen).getNextStartedActivity();
        assertEquals(PurchaseWebActivity.class.getName(), intent.getComponent().getClassName());
        Activity web = Robolectric.buildActivity(PurchaseWebActivity.class, intent).setup().get();
        WebView page = view(web, R.id.web_view);
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null, 20);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/v6/purchase/page/"));
        return web;
    }

    /** The WebView reports that the purchase page's main frame failed (the host can't be reached); returns the next screen. */
    private static Intent failPage(Activity web) {
        WebView page = web.findViewById(R.id.web_view);
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onReceivedError(page, new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        return next(web);
    }

    /** The native purchase screen as the app reaches it, once the stand-in's products are shown. */
    private Activity nativeScreen() {
        Activity purchase = Robolectric.buildActivity(PurchaseActivity.class, failPage(webScreen())).setup().get();
        waitFor(() -> view(purchase, R.id.btn_buy_now).isEnabled(), 20);
        assertTrue(api.requests.contains("GET /v6/purchase/products"));
        return purchase;
    }

    @SuppressWarnings("unchecked")
    private <T extends android.view.View> T item(RecyclerView list, int position, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        android.view.View v = list.findViewHolderForAdapterPosition(position).itemView;
        return (T) (id == 0 ? v : v.findViewById(id));
    }

    private static AlertDialog latestDialog() {
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    @SuppressWarnings("unchecked")
    private static <T extends android.view.View> T view(Object screen, int id) {
        return (T) (screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((AlertDialog) screen).findViewById(id));
    }

    private static Intent next(Activity from) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 20);
        return next[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper (its clock in steps of 500 ms) until done, for at most `seconds` of real time. */
    private static void waitFor(BooleanSupplier done, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
