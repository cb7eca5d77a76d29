package com.bralelin.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import keystore.AndroidKeyStoreProvider;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The host's part, for the tests and the README's start: the device's WebView and key store, the launcher, the page. */
public final class AppHost {
    /**
     * Counts calls for the whole test run, so each callbackId is unique even across activities;
     * the first one is "1".
     */
    private static int callbacks;

    /** Starts the app as Android does: the launcher entry of the manifest, resolved and started. */
    public static MainActivity start() throws Exception {
        // Gives the WebView shadow a current package to report before the activity builds its
        // WebView.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Must run before the activity starts so that anything asking for the "AndroidKeyStore"
        // provider finds it; calling it again does nothing.
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves the manifest's MAIN/LAUNCHER entry. If there is none, entry is null and the
        // next line throws. If the launcher is not a MainActivity, the cast on the return fails.
        ResolveInfo entry = app.getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> activity = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
        // setup() runs the activity through create, start and resume, as a launch would.
        return (MainActivity) Robolectric.buildActivity(activity, launcher).setup().get();
    }

    /** Posts what Capacitor.Plugins.SecureWallet.method(options) posts to the bridge; returns its callbackId. */
    public static String post(MainActivity activity, String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++callbacks);
        // The bridge registers a MessageHandler under the name "androidBridge", and the page's
        // script posts into it.
        MessageHandler page = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        page.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", "SecureWallet").put("methodName", method).put("options", options).toString());
        return callbackId;
    }

    /** Waits for the reply that the bridge sends back to the page: window.Capacitor.fromNative({...}). */
    public static JSONObject reply(MainActivity activity, String callbackId) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String prefix = "window.Capacitor.fromNative(";
        // Only the most recent evaluated script is read on each 10 ms poll. Replies to other
        // callbackIds are skipped, and polling goes on until the 30-second limit.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                // Drops the prefix and the closing parenthesis, leaving the JSON argument.
                JSONObject reply = new JSONObject(js.substring(prefix.length(), js.length() - 1));
                if (callbackId.equals(reply.getString("callbackId"))) return reply;
            }
        }
        throw new AssertionError("no reply to call " + callbackId);
    }

    public static JSONObject call(MainActivity activity, String method, JSONObject options) throws Exception {
        return reply(activity, post(activity, method, options));
    }
}
