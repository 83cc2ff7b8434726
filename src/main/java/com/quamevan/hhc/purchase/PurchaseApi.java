/*
 * Wraps the central server's purchase endpoints: issuing an H5 purchase session, listing products,
 * creating an order and looking one up. Each call builds an OkHttp request against
 * LoginApi.baseUrl() and hands it with the caller's token to LoginApi.execute, whose code, message
 * and data are passed on to the callback. A zero code means success, and only then is data parsed
 * into the immutable WebSession, Products or Order holders. The parsers fill defaults for missing
 * fields, so callers get empty strings and zeros rather than nulls for scalar values.
 */
package com.quamevan.hhc.purchase;

import com.quamevan.hhc.VersionManager;
import com.quamevan.hhc.login.DeviceId;
import com.quamevan.hhc.login.LoginApi;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 中心侧购买续费接口：购买会话、产品列表、下单与订单查询。
 */
public final class PurchaseApi {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private PurchaseApi() {}

    public static final class WebSession {
        public final String url;
        public final long expiresAt;

        WebSession(String url, long expiresAt) {
            this.url = url;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * On failure callbacks get a non-zero code and a null payload; -1 is also produced locally for
     * request-building errors and a rejected link.
     */
    public interface WebSessionCallback {
        void onResult(int code, String message, WebSession session);
    }

    public interface ProductsCallback {
        void onResult(int code, String message, Products products);
    }

    public interface OrderCallback {
        void onResult(int code, String message, Order order);
    }

    /**
     * Product list response; paymentMode defaults to disabled and purchasable to false when
     * missing, and current is null unless the response has a current object.
     */
    public static final class Products {
        public final String paymentMode;
        public final boolean purchasable;
        public final List<Product> products;
        public final JSONObject current;

        Products(String paymentMode, boolean purchasable, List<Product> products, JSONObject current) {
            this.paymentMode = paymentMode;
            this.purchasable = purchasable;
            this.products = products;
            this.current = current;
        }
    }

    /**
     * price is the raw decimal from the server and priceCents the integer amount; parseProducts
     * derives priceCents from price when the server sends none or a non-positive value.
     */
    public static final class Product {
        public final String productId;
        public final String name;
        public final double price;
        public final long priceCents;
        public final String currency;
        public final int durationDays;
        public final String type;

        Product(String productId, String name, double price, long priceCents, String currency,
                int durationDays, String type) {
            this.productId = productId;
            this.name = name;
            this.price = price;
            this.priceCents = priceCents;
            this.currency = currency;
            this.durationDays = durationDays;
            this.type = type;
        }
    }

    /**
     * Order as returned by the server; orderInfo holds the order string in the form AlipayPay.pay
     * takes, and raw keeps the whole JSON object for fields not copied out.
     */
    public static final class Order {
        public final String orderId;
        public final String subjectType;
        public final String phone;
        public final String deviceId;
        public final String plan;
        public final String planName;
        public final double amount;
        public final long amountCents;
        public final String currency;
        public final String subject;
        public final String status;
        public final boolean paid;
        public final String orderInfo;
        public final long expireAt;
        public final long createdAt;
        public final long paidAt;
        public final String paymentMode;
        public final JSONObject raw;

        Order(String orderId, String subjectType, String phone, String deviceId, String plan,
                String planName, double amount, long amountCents, String currency, String subject,
                String status, boolean paid, String orderInfo, long expireAt, long createdAt,
                long paidAt, String paymentMode, JSONObject raw) {
            this.orderId = orderId;
            this.subjectType = subjectType;
            this.phone = phone;
            this.deviceId = deviceId;
            this.plan = plan;
            this.planName = planName;
            this.amount = amount;
            this.amountCents = amountCents;
            this.currency = currency;
            this.subject = subject;
            this.status = status;
            this.paid = paid;
            this.orderInfo = orderInfo;
            this.expireAt = expireAt;
            this.createdAt = createdAt;
            this.paidAt = paidAt;
            this.paymentMode = paymentMode;
            this.raw = raw;
        }
    }

    /**
     * 签发 H5 购买会话，返回购买链接和会话到期时间；链接不是 https 时按失败（-1）回调。
     */
    public static void webSession(String token, WebSessionCallback cb) {
        // The try covers JSON building and request setup; any exception there reports -1 with an
        // empty message instead of propagating.
        try {
            JSONObject body = new JSONObject();
            // The body carries only the device id and the current app version.
            body.put("deviceId", DeviceId.get());
            body.put("appVersion", VersionManager.getCurrentVersion());
            Request.Builder builder = new Request.Builder()
                    .url(LoginApi.baseUrl() + "/v6/purchase/web-session")
                    .post(RequestBody.create(body.toString(), JSON));
            LoginApi.execute(builder, token, (code, message, data) -> {
                if (code != 0) {
                    cb.onResult(code, message, null);
                    return;
                }
                String url = data.optString("url", "");
                // Only an https link is accepted: a successful response with a missing or other
                // URL becomes -1, so callers never receive a non-https session.
                if (!url.startsWith("https://")) {
                    cb.onResult(-1, "", null);
                    return;
                }
                cb.onResult(0, message, new WebSession(url, data.optLong("expiresAt", 0L)));
            });
        } catch (Exception e) {
            cb.onResult(-1, "", null);
        }
    }

    public static void products(String token, ProductsCallback cb) {
        Request.Builder builder = new Request.Builder()
                .url(LoginApi.baseUrl() + "/v6/purchase/products")
                .get();
        // Failure codes pass through with null Products; parsing runs only for code 0.
        LoginApi.execute(builder, token, (code, message, data) -> cb.onResult(code, message,
                code == 0 ? parseProducts(data) : null));
    }

    public static void createOrder(String token, String productId, OrderCallback cb) {
        try {
            JSONObject body = new JSONObject();
            // No price is sent; the amount comes back in the parsed order.
            body.put("productId", productId);
            Request.Builder builder = new Request.Builder()
                    .url(LoginApi.baseUrl() + "/v6/purchase/orders")
                    .post(RequestBody.create(body.toString(), JSON));
            LoginApi.execute(builder, token, (code, message, data) -> cb.onResult(code, message,
                    code == 0 ? parseOrder(data) : null));
        } catch (Exception e) {
            cb.onResult(-1, "", null);
        }
    }

    public static void queryOrder(String token, String orderId, OrderCallback cb) {
        Request.Builder builder = new Request.Builder()
                .url(LoginApi.baseUrl() + "/v6/purchase/orders/" + orderId)
                .get();
        LoginApi.execute(builder, token, (code, message, data) -> cb.onResult(code, message,
                code == 0 ? parseOrder(data) : null));
    }

    private static Products parseProducts(JSONObject raw) {
        // A null data object is replaced by an empty one so every field falls back to its default.
        JSONObject data = raw != null ? raw : new JSONObject();
        String paymentMode = data.optString("paymentMode", "disabled");
        boolean purchasable = data.optBoolean("purchasable", false);
        List<Product> products = new ArrayList<>();
        JSONArray array = data.optJSONArray("products");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                // Non-object array entries and items with an empty productId are skipped.
                if (item == null) continue;
                String productId = item.optString("productId", "");
                if (productId.isEmpty()) continue;
                double price = item.optDouble("price", 0);
                long priceCents = item.optLong("priceCents", 0);
                // Missing or non-positive priceCents is derived from price, rounded to the nearest
                // cent: price 19.9 gives 1989.999... and rounds to 1990.
                if (priceCents <= 0) priceCents = Math.round(price * 100);
                products.add(new Product(
                        productId,
                        item.optString("name", ""),
                        price,
                        priceCents,
                        item.optString("currency", "CNY"),
                        item.optInt("durationDays", 0),
                        item.optString("type", "")));
            }
        }
        return new Products(paymentMode, purchasable, products, data.optJSONObject("current"));
    }

    private static Order parseOrder(JSONObject raw) {
        JSONObject data = raw != null ? raw : new JSONObject();
        double amount = data.optDouble("amount", 0);
        long amountCents = data.optLong("amountCents", 0);
        // Same cents fallback as for products: amount 0.1 with no amountCents gives 10.000...002,
        // which rounds to 10.
        if (amountCents <= 0) amountCents = Math.round(amount * 100);
        return new Order(
                data.optString("orderId", ""),
                data.optString("subjectType", ""),
                data.optString("phone", ""),
                data.optString("deviceId", ""),
                data.optString("plan", ""),
                data.optString("planName", ""),
                amount,
                amountCents,
                data.optString("currency", "CNY"),
                data.optString("subject", ""),
                data.optString("status", ""),
                data.optBoolean("paid", false),
                data.optString("orderInfo", ""),
                data.optLong("expireAt", 0),
                data.optLong("createdAt", 0),
                data.optLong("paidAt", 0),
                data.optString("paymentMode", ""),
                data);
    }
}
