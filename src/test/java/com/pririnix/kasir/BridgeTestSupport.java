package com.pririnix.kasir;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app and calls ThermalPrinter as the web page does, through androidBridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestSupport {
    protected MainActivity activity;
    protected Bridge bridge;
    /**
     * Numbers callbackIds so each is unique within one test. JUnit makes a new instance per test,
     * so the count restarts at 1.
     */
    private int calls;

    @Before
    public void startApp() {
        // Robolectric has no system WebView; the bridge checks the installed one's version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    protected JSONObject call(String method, String options) throws Exception {
        return answer(post(method, options));
    }

    /** Posts the message that native-bridge.js sends and returns its callbackId. */
    protected String post(String method, String options) throws Exception {
        String id = "call" + (++calls);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", "ThermalPrinter").put("methodName", method).put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** Waits for the bridge's window.Capacitor.fromNative({...}) of the call {@code id}. */
    protected JSONObject answer(String id) throws Exception {
        // Polls up to 1000 times with a 10 ms sleep, about 10 s in all. The main looper is idled
        // each time so the bridge's posted work runs.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the most recent evaluated script is visible. Answer each call before another
            // one can reply, or its result may be overwritten.
            String js = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // The argument is the text between the first '(' and the last ')', so
                // fromNative({...}) yields {...}.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + id);
    }
}
