/*
 * Activates a license code against a remote service and rechecks the stored license record
 * offline. activate normalizes the code and posts an activation request, verifying the
 * Ed25519-signed reply against a public key read from app assets. It then posts a heartbeat
 * carrying a fresh random nonce and verifies that reply as well. Both signed replies and the nonce
 * are bundled into a JSON record, which verifyCache later checks again for signatures, device,
 * status, matching lid and nonce, and timestamps. canonicalJson rebuilds the exact bytes each
 * signature covers, and postJson performs each size-capped, cancellable HTTP exchange.
 */
package com.selvivan.toolbox;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import garbenex.Asn1Helpers;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LicenseClient {
    private static final String baseUrl = "https://license.selvivan.example";

    public LicenseClient() {
    }

    /**
     * The cancelled supplier is polled before each request, while each response is read, and once
     * more before returning. The returned string is the license record that verifyCache accepts.
     */
    public static String activate(Context context, String code, BooleanSupplier cancelled) throws IOException, JSONException {
        CompressionTools.verifyClient(context);
        // Trimming and upper-casing come before the pattern test, so " shrk-abcd-efgh-jk23 "
        // becomes "SHRK-ABCD-EFGH-JK23" and passes. The character class leaves out the digits 0
        // and 1.
        String normalizedCode = code.trim().toUpperCase(Locale.ROOT);
        if (!normalizedCode.matches("SHRK-[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}")) {
            throw new IOException("\u8bf7\u8f93\u5165\u7f51\u7ad9\u540e\u53f0\u751f\u6210\u7684 SHRK \u6388\u6743\u7801");
        }
        String machineId = LicenseManager.getDeviceId(context);
        byte[] publicKey = readPublicKey(context);
        JSONObject activation = postJson("/api/activate", new JSONObject().put("code", normalizedCode).put("machineId", machineId), cancelled);
        JSONObject activationPayload = verifySignedResponse(activation, publicKey);
        // The signed reply must echo this device's machineId and the exact code sent, so a validly
        // signed reply for another device or code is refused.
        if (!(machineId.equals(activationPayload.getString("machineId")) && normalizedCode.equals(activationPayload.getString("code")))) {
            throw new IOException("\u6388\u6743\u54cd\u5e94\u4e0e\u5f53\u524d\u8bbe\u5907\u4e0d\u5339\u914d");
        }
        byte[] nonceBytes = new byte[16];
        new SecureRandom().nextBytes(nonceBytes);
        StringBuilder nonceBuilder = new StringBuilder();
        for (int i = 0; i < 16; ++i) {
            // Masking with 255 turns a negative byte such as -1 into 255, so it prints as "ff"
            // instead of a sign-extended value. The 16 bytes give 32 hex characters.
            Object[] args = new Object[]{nonceBytes[i] & 255};
            nonceBuilder.append(String.format(Locale.ROOT, "%02x", args));
        }
        JSONObject heartbeat = postJson("/api/heartbeat", new JSONObject().put("lid", activationPayload.getString("lid")).put("machineId", machineId).put("nonce", nonceBuilder.toString()), cancelled);
        JSONObject heartbeatPayload = verifySignedResponse(heartbeat, publicKey);
        // The heartbeat must echo the nonce just generated, so a signed heartbeat from an earlier
        // exchange cannot be reused.
        if (!nonceBuilder.toString().equals(heartbeatPayload.getString("nonce"))) {
            throw new IOException("\u6388\u6743\u54cd\u5e94\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u8bd5");
        }
        long currentTimeMillis = System.currentTimeMillis();
        // 600000 ms allows up to 10 minutes of difference between the local clock and the server's
        // signed "now".
        if (Math.abs(currentTimeMillis - heartbeatPayload.getLong("now")) > 600000L) {
            throw new IOException("\u7cfb\u7edf\u65f6\u95f4\u4e0e\u670d\u52a1\u5668\u4e0d\u4e00\u81f4\uff0c\u8bf7\u5148\u6821\u51c6\u65f6\u95f4");
        }
        // verifyCache accepts the record only when this package name equals the fixed app string
        // it compares against, and version is 1.
        JSONObject license = new JSONObject().put("version", 1).put("app", context.getPackageName()).put("activation", activation).put("heartbeat", heartbeat).put("nonce", nonceBuilder.toString());
        // The new record is put through the same offline check with the current time, so nothing
        // is returned that verifyCache would reject now.
        verifyCache(license.toString(), publicKey, machineId, currentTimeMillis);
        // The web login is optional. An IOException is swallowed unless the user cancelled, and
        // then the record simply has no webToken. A reply without "token" throws JSONException,
        // which is not caught.
        try {
            JSONObject web = postJson("/api/web/login", new JSONObject().put("code", normalizedCode), cancelled);
            license.put("webToken", web.getString("token"));
        } catch (IOException error) {
            if (cancelled.getAsBoolean()) {
                throw error;
            }
        }
        if (cancelled.getAsBoolean()) {
            throw new IOException("\u5df2\u53d6\u6d88\u6fc0\u6d3b");
        }
        return license.toString();
    }

    // Serializes with sorted object keys so the signed payload is reproduced byte for byte.
    public static String canonicalJson(Object value) throws IOException, JSONException {
        // For example, {"b":1,"a":[true,"x"]} becomes {"a":[true,"x"],"b":1}. Keys are sorted in
        // String natural order at each nesting level, and no whitespace is added.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            ArrayList<String> keys = new ArrayList<String>();
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                keys.add(iterator.next());
            }
            Collections.sort(keys);
            StringBuilder builder = new StringBuilder("{");
            for (String key : keys) {
                // A length above 1 means an entry follows the opening brace, so a comma goes
                // before every key except the first.
                if (builder.length() > 1) {
                    builder.append(',');
                }
                builder.append(JSONObject.quote(key)).append(':').append(canonicalJson(object.get(key)));
            }
            return builder.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder builder = new StringBuilder("[");
            for (int i = 0; i < array.length(); ++i) {
                if (i > 0) {
                    builder.append(',');
                }
                builder.append(canonicalJson(array.get(i)));
            }
            return builder.append(']').toString();
        }
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        // Only Integer and Long are accepted as numbers. Doubles and other numeric types fall
        // through to the IOException, so a payload holding them cannot be verified.
        if (value instanceof Boolean || value instanceof Integer || value instanceof Long) {
            return value.toString();
        }
        throw new IOException("\u6388\u6743\u54cd\u5e94\u683c\u5f0f\u65e0\u6548");
    }

    /**
     * Reads the whole DER asset into memory. verifySignedResponse casts the parsed key to Ed25519
     * parameters, so the asset must hold an Ed25519 public key.
     */
    public static byte[] readPublicKey(Context context) throws IOException {
        try (InputStream input = context.getAssets().open("unified-license-public.der")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    private static JSONObject postJson(String path, JSONObject body, BooleanSupplier cancelled) throws IOException {
        if (cancelled.getAsBoolean()) {
            throw new IOException("\u5df2\u53d6\u6d88\u6fc0\u6d3b");
        }
        // Cancellation is checked before any connection is opened.
        HttpURLConnection connection = (HttpURLConnection) new URL(Asn1Helpers.concat(baseUrl, path)).openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        // Redirects are not followed, so a 3xx reply counts as non-200 and takes the error path.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the UTF-8 byte count as the body length instead of buffering
            // or chunking.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            int status = connection.getResponseCode();
            // For non-200 statuses the error stream is read. It can be null, which leaves the
            // buffer empty, and parsing then fails with the generic unavailable message.
            try (InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                if (input != null) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (cancelled.getAsBoolean()) {
                            throw new IOException("\u5df2\u53d6\u6d88\u6fc0\u6d3b");
                        }
                        // The cap is checked before writing. For example, 63000 bytes held plus a
                        // 4096-byte chunk gives 67096, which exceeds 65536 and throws.
                        if (output.size() + count > 65536) {
                            throw new IOException("\u6388\u6743\u54cd\u5e94\u8fc7\u5927");
                        }
                        output.write(buffer, 0, count);
                    }
                }
                JSONObject response;
                try {
                    response = new JSONObject(output.toString("UTF-8"));
                } catch (Exception error) {
                    throw new IOException("\u6388\u6743\u670d\u52a1\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                }
                if (status != 200) {
                    // A non-200 reply with a JSON body surfaces its "error" field as the message,
                    // or the default text when that field is absent.
                    throw new IOException(response.optString("error", "\u6388\u6743\u670d\u52a1\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5"));
                }
                return response;
            }
        } finally {
            // The connection is disconnected on every path, including cancellation and parse
            // failures.
            connection.disconnect();
        }
    }

    /**
     * Expects {"payload":{...},"signature":"<base64>"} and returns the payload only when the
     * signature verifies. The signature covers the canonical form of the payload, not the received
     * text, so key order and spacing in transit do not matter.
     */
    public static JSONObject verifySignedResponse(JSONObject response, byte[] publicKey) throws IOException, JSONException {
        JSONObject payload = response.getJSONObject("payload");
        byte[] signature = Base64.decode(response.getString("signature"), Base64.DEFAULT);
        Ed25519Signer verifier = new Ed25519Signer();
        verifier.init(false, (Ed25519PublicKeyParameters) PublicKeyFactory.createKey(publicKey));
        byte[] message = canonicalJson(payload).getBytes(StandardCharsets.UTF_8);
        verifier.update(message, 0, message.length);
        // An Ed25519 signature is 64 bytes; any other decoded length is rejected along with a
        // failed verification.
        if (signature.length != 64 || !verifier.verifySignature(signature)) {
            throw new IOException("\u6388\u6743\u54cd\u5e94\u7b7e\u540d\u65e0\u6548");
        }
        return payload;
    }

    public static JSONObject verifyCache(String cache, byte[] publicKey, String machineId, long now) throws IOException, JSONException {
        // Null input and records longer than 32768 characters are rejected before any parsing.
        if (cache == null || cache.length() > 32768) {
            throw new IOException("\u6388\u6743\u7f13\u5b58\u65e0\u6548");
        }
        JSONObject record = new JSONObject(cache);
        if (record.getInt("version") != 1 || !record.getString("app").equals("com.selvivan.toolbox")) {
            throw new IOException("\u6388\u6743\u5e94\u7528\u4e0d\u5339\u914d");
        }
        JSONObject activation = verifySignedResponse(record.getJSONObject("activation"), publicKey);
        JSONObject heartbeat = verifySignedResponse(record.getJSONObject("heartbeat"), publicKey);
        if (!activation.getString("machineId").equals(machineId)) {
            throw new IOException("\u6388\u6743\u7801\u4e0d\u5c5e\u4e8e\u672c\u8bbe\u5907");
        }
        if (!activation.getString("code").matches("SHRK-[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}")) {
            throw new IOException("\u6388\u6743\u7801\u683c\u5f0f\u4e0d\u6b63\u786e");
        }
        // A missing "revoked" reads as false, but the heartbeat status must be exactly "valid".
        if (activation.optBoolean("revoked") || !"valid".equals(heartbeat.getString("status"))) {
            throw new IOException("\u6388\u6743\u5df2\u5931\u6548\u6216\u88ab\u540a\u9500");
        }
        // The heartbeat must belong to the same lid as the activation and carry the nonce saved in
        // the record, which ties the two signed replies together.
        if (!heartbeat.getString("lid").equals(activation.getString("lid"))
                || !heartbeat.getString("nonce").equals(record.getString("nonce"))) {
            throw new IOException("\u6388\u6743\u54cd\u5e94\u4e0d\u5339\u914d\uff0c\u8bf7\u91cd\u65b0\u6fc0\u6d3b");
        }
        long activationIssued = activation.getLong("issuedAt");
        long activationExpires = activation.getLong("expiresAt");
        long serverTime = heartbeat.getLong("now");
        // 5 minutes is 300000 ms. For example, with issuedAt 1000000, expiresAt 2000000 and server
        // now 1500000, a local now of 1800000 passes, while 2000000 fails because expiresAt is no
        // longer after now.
        long maxClockSkewMs = 5 * 60 * 1000;
        // Both signed timestamps must agree with each other and with the local clock, allowing some skew.
        if (activationExpires != heartbeat.getLong("expiresAt") ||
                activationExpires <= activationIssued ||
                serverTime < activationIssued - maxClockSkewMs ||
                serverTime >= activationExpires ||
                activationIssued > now + maxClockSkewMs ||
                serverTime > now + maxClockSkewMs ||
                activationExpires <= now) {
            throw new IOException("\u6388\u6743\u5df2\u8fc7\u671f\u6216\u7cfb\u7edf\u65f6\u95f4\u4e0d\u6b63\u786e");
        }
        // Only the activation payload is returned, after both payloads have been verified and
        // cross-checked.
        return activation;
    }
}
