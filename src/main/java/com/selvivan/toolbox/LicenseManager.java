/*
 * Checks, stores and activates the device license. A stored token is either a signed string,
 * verified locally against an RSA key asset, or a JSON cache, checked through LicenseClient.
 * Before verifying, ensureLicenseValid bounds the current time with a saved high-water mark and,
 * where possible, a server-time mark. Activation runs from the dialog's Activate click, to a
 * background thread calling LicenseClient.activate, to a UI-thread callback that saves the token
 * or shows the error. A shared AtomicBoolean, set on dismissal, lets both the background work and
 * the UI callbacks stop once the dialog is gone.
 */
package com.selvivan.toolbox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LicenseManager {
    /**
     * Preferences file holding the token, the last time mark, the heartbeat fields server, elapsed
     * and boot, and the suggested code.
     */
    private static final String PREFS_NAME = "local-license-v1";

    public LicenseManager() {
    }

    public static void runActivation(Activity activity, String code, AtomicBoolean cancelled, AlertDialog dialog, TextView status, EditText input) {
        startActivation(activity, code, cancelled, dialog, status, input);
    }

    public static void onActivateClicked(EditText input, TextView status, AlertDialog dialog, Activity activity, AtomicBoolean cancelled, View clicked) {
        handleActivateClick(input, status, dialog, activity, cancelled, clicked);
    }

    public static void onDialogShown(AlertDialog dialog, EditText input, TextView status, Activity activity, AtomicBoolean cancelled, DialogInterface watched) {
        bindActivateButton(dialog, input, status, activity, cancelled, watched);
    }

    public static void onActivationFailed(AtomicBoolean cancelled, Activity activity, TextView status, Exception error, AlertDialog dialog, EditText input) {
        showActivationError(cancelled, activity, status, error, dialog, input);
    }

    private static byte[] loadPublicKey(Context context) throws IOException {
        try (InputStream input = context.getAssets().open("local-license-public.der")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    /**
     * Throws IOException unless the stored license verifies for this device at the effective time;
     * on success it advances the last mark and publishes the application context to NativeCore.
     */
    public static void ensureLicenseValid(Context context) throws IOException {
        CompressionTools.verifyClient(context);
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            long savedLast = prefs.getLong("last", 0L);
            // Tolerates the clock sitting up to 300000 ms (5 minutes) behind the saved mark: with
            // now 1,000,000 and last 1,400,000, the sum 1,300,000 is below the mark, so the check
            // fails.
            if (now + 300000L < savedLast) throw new IOException("系统时间回退，请校准时间后使用");
            String token = prefs.getString("token", "");
            // The check never uses a time earlier than the last successful one, so setting the
            // clock back cannot revive an expired license.
            long effectiveNow = Math.max(now, savedLast);
            // Without a reboot, the server time plus the elapsed time since the heartbeat gives a lower bound for now.
            if (token.startsWith("{") && prefs.getInt("boot", -1) == Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -2)) {
                long elapsed = SystemClock.elapsedRealtime(), savedElapsed = prefs.getLong("elapsed", elapsed);
                // A current elapsed value below the saved one means the counter restarted, so the
                // bound is skipped; for example, server 1000, saved elapsed 50 and current elapsed
                // 250 give 1200.
                if (elapsed >= savedElapsed) effectiveNow = Math.max(effectiveNow, prefs.getLong("server", 0L) + elapsed - savedElapsed);
            }
            verifyLicense(context, token, effectiveNow);
            if (!prefs.edit().putLong("last", Math.max(now, savedLast)).commit()) throw new IOException("无法保存授权校验状态");
            NativeCore.appContext = context.getApplicationContext();
        } catch (IOException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new IOException("本机授权无效，请重新导入授权码", exception);
        }
    }

    /**
     * Verifies the trimmed token before storing it, with the same 5-minute clock tolerance as
     * ensureLicenseValid; if verification or heartbeat parsing throws, nothing is written, because
     * the editor is only committed at the end.
     */
    public static void saveLicense(Context context, String token) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        long now = System.currentTimeMillis();
        long savedLast = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong("last", 0L);
        if (now + 300000L < savedLast) throw new IOException("请先校准系统时间");
        String normalized = token.trim();
        verifyLicense(context, normalized, Math.max(now, savedLast));
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("token", normalized).putLong("last", Math.max(now, savedLast));
        if (normalized.startsWith("{")) {
            JSONObject cache = new JSONObject(normalized);
            // Records the heartbeat's server time together with the current elapsed realtime and
            // boot count, the three values ensureLicenseValid uses to bound the clock from below.
            editor.putLong("server", cache.getJSONObject("heartbeat").getJSONObject("payload").getLong("now")).putLong("elapsed", SystemClock.elapsedRealtime()).putInt("boot", Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1));
        }
        if (!editor.commit()) throw new IOException("保存授权失败");
    }

    private static JSONObject verifyLicense(Context context, String token, long now) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        // A leading brace selects the JSON cache path with LicenseClient's key; anything else,
        // including an empty token, goes to verifySignedLicense, which rejects a token that does
        // not split into three parts.
        return token.startsWith("{") ? LicenseClient.verifyCache(token, LicenseClient.readPublicKey(context), getDeviceId(context), now) : verifySignedLicense(token, loadPublicKey(context), getDeviceId(context), now);
    }

    public static void showLicenseDialog(Activity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        TextView description = new TextView(activity);
        String state;
        try {
            ensureLicenseValid(activity);
            state = "本机授权有效";
        } catch (IOException ignored) {
            state = "本机尚未授权或授权已失效";
        }
        description.setText(state + "\n输入网站后台生成的同一种 SHRK 授权码。首次激活需要联网，激活后本机处理可离线使用。授权码仍按原规则绑定设备和有效期。旧版已激活授权继续有效。");
        description.setTextIsSelectable(true);
        root.addView(description);
        EditText input = new EditText(activity);
        input.setHint("SHRK-XXXX-XXXX-XXXX");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setSingleLine(true);
        input.setText(activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("suggested", ""));
        root.addView(input);
        TextView status = new TextView(activity);
        root.addView(status);
        // Both buttons get null listeners here; the Activate handler is attached in onShow through
        // bindActivateButton, so a click validates and starts activation instead of the dialog
        // closing by default.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("授权码").setView(root).setNegativeButton("关闭", null).setPositiveButton("激活", null).create();
        AtomicBoolean cancelled = new AtomicBoolean();
        dialog.setOnDismissListener(finished -> markDismissed(cancelled, finished));
        dialog.setOnShowListener(new ActivationDialogListener(activity, dialog, input, status, cancelled));
        dialog.show();
    }

    private static void markDismissed(AtomicBoolean cancelled, DialogInterface finished) {
        cancelled.set(true);
    }

    /**
     * Also true when the activity is finishing or destroyed, so activation can be told to stop
     * even without a dismissal.
     */
    private static boolean isCancelled(AtomicBoolean cancelled, Activity activity) {
        return cancelled.get() || activity.isFinishing() || activity.isDestroyed();
    }

    private static void bindActivateButton(AlertDialog dialog, EditText input, TextView status, Activity activity, AtomicBoolean cancelled, DialogInterface watched) {
        // getButton only returns the button once the dialog is shown, which is why this runs from
        // the show listener.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> onActivateClicked(input, status, dialog, activity, cancelled, clicked));
    }

    private static void handleActivateClick(EditText input, TextView status, AlertDialog dialog, Activity activity, AtomicBoolean cancelled, View clicked) {
        // Input is trimmed and upper-cased first, so lowercase input with surrounding spaces still
        // matches; the pattern is SHRK followed by three dash-separated groups of four characters
        // from A to Z and 2 to 9.
        String code = input.getText().toString().trim().toUpperCase(Locale.ROOT);
        if (!code.matches("SHRK-[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}")) {
            status.setText("请输入网站后台生成的 SHRK 授权码");
            return;
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        input.setEnabled(false);
        status.setText("正在验证授权…");
        new Thread(new ActivationTask(activity, code, cancelled, dialog, status, input), "selvivan-activate").start();
    }

    private static void startActivation(Activity activity, String code, AtomicBoolean cancelled, AlertDialog dialog, TextView status, EditText input) {
        try {
            // Runs on the background thread; the supplied check reports dismissal or a finishing
            // activity.
            String token = LicenseClient.activate(activity, code, () -> isCancelled(cancelled, activity));
            activity.runOnUiThread(() -> applyActivation(cancelled, activity, token, code, dialog, status, input));
        } catch (Exception error) {
            activity.runOnUiThread(new ActivationTask(cancelled, activity, status, error, dialog, input));
        }
    }

    /**
     * Runs on the UI thread and drops the result silently if the dialog or activity is already
     * gone; otherwise it verifies and saves the token before touching the UI.
     */
    private static void applyActivation(AtomicBoolean cancelled, Activity activity, String token, String code, AlertDialog dialog, TextView status, EditText input) {
        if (cancelled.get() || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            saveLicense(activity, token);
            activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("suggested", code).apply();
            Toast.makeText(activity, "授权成功，本机处理可离线使用", Toast.LENGTH_LONG).show();
            if (activity instanceof MainActivity) {
                MainActivity main = (MainActivity) activity;
                main.tokenSentToPage = false;
                if (!main.localMode && main.webView.getUrl() != null) main.webView.reload();
            }
            dialog.dismiss();
        } catch (Exception error) {
            status.setText("保存授权失败，请重试");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            input.setEnabled(true);
        }
    }

    private static void showActivationError(AtomicBoolean cancelled, Activity activity, TextView status, Exception error, AlertDialog dialog, EditText input) {
        if (cancelled.get() || activity.isFinishing() || activity.isDestroyed()) return;
        status.setText(error.getMessage() == null ? "激活失败，请检查网络后重试" : error.getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        input.setEnabled(true);
    }

    /**
     * Extracts the activation code from a token given as a JSON string literal. The token is
     * wrapped in brackets and parsed as an array to unquote it. The part before the first dot is
     * decoded from URL-safe Base64 and parsed as JSON. Its code field is stored only if it matches
     * the SHRK pattern, and any failure stores nothing.
     */
    public static void rememberSuggestedCode(Context context, String token) {
        try {
            String envelope = new JSONArray("[" + token + "]").getString(0);
            JSONObject item = new JSONObject(new String(Base64.decode(envelope.split("\\.")[0], Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8));
            String code = item.getString("code");
            if (code.matches("SHRK-[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}")) context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("suggested", code).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Checks a token of the form SHRA1, payload and signature joined by dots, with both of the
     * last two in URL-safe Base64. The SHA256withRSA signature over the raw payload bytes must
     * verify with the X.509 key before the JSON is parsed for the app, device and time checks.
     */
    public static JSONObject verifySignedLicense(String token, byte[] publicKey, String deviceId, long now) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        if (token == null || token.length() > 8192) throw new IOException("授权码格式不正确");
        String[] parts = token.trim().split("\\.", -1);
        if (parts.length != 3 || !parts[0].equals("SHRA1")) throw new IOException("请输入 SHRA1 开头的安卓本地授权码");
        byte[] payloadBytes = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP);
        byte[] signature = Base64.decode(parts[2], Base64.URL_SAFE | Base64.NO_WRAP);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
        verifier.update(payloadBytes);
        if (!verifier.verify(signature)) throw new IOException("授权码签名无效");
        JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        if (payload.getInt("version") != 1 || !payload.getString("app").equals("com.selvivan.toolbox") || !payload.getString("device").equals(deviceId)) {
            throw new IOException("授权码不属于本设备");
        }
        // issuedAt may be at most 5 minutes ahead of now, and expiresAt must be after both now and
        // issuedAt; with issued 1000 and expires 5000, now 4999 passes and now 5000 fails.
        if (payload.getLong("issuedAt") > now + 300000L || payload.getLong("expiresAt") <= now || payload.getLong("expiresAt") <= payload.getLong("issuedAt")) {
            throw new IOException("授权已过期或系统时间不正确");
        }
        return payload;
    }

    /**
     * Only a JSON cache token can carry a webToken; a signed token or an empty one fails to parse
     * and yields an empty string.
     */
    public static String getWebToken(Context context) {
        try { return new JSONObject(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString("token", "")).optString("webToken", ""); } catch (Exception ignored) { return ""; }
    }

    /**
     * Returns 64 lowercase hex characters of the SHA-256 of the package name, a colon and
     * ANDROID_ID, so the id differs per app; a missing ANDROID_ID or a digest failure ends as
     * IllegalStateException.
     */
    public static String getDeviceId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.isEmpty()) throw new IllegalStateException("无法读取设备标识");
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((context.getPackageName() + ":" + id).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte value : hash) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return result.toString();
        } catch (Exception exception) { throw new IllegalStateException("无法生成设备标识", exception); }
    }

    /**
     * Returns true when the license is valid; otherwise it opens the license dialog and returns
     * false.
     */
    public static boolean checkLicense(Activity activity) {
        try {
            ensureLicenseValid(activity);
            return true;
        } catch (IOException exception) {
            showLicenseDialog(activity);
            return false;
        }
    }
}
