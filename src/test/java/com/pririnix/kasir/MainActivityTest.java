package com.pririnix.kasir;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.pririnix.printer.ThermalPrinterPlugin;

import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;

public class MainActivityTest extends BridgeTestSupport {

    @Test
    public void startServesTheWebAppWithThermalPrinterLoaded() throws Exception {
        assertNotNull(bridge);
        assertTrue(bridge.getPlugin("ThermalPrinter").getInstance() instanceof ThermalPrinterPlugin);
        assertTrue(shadowOf(bridge.getWebView()).getLastLoadedUrl().startsWith("https://localhost"));

        WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(get("https://localhost/"));
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // response stream as one string.
        String served = new Scanner(page.getData(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(served.contains("<h1>Kasir</h1>"));
    }

    /**
     * Builds a minimal main-frame GET with no headers, which is all the local server needs to
     * resolve the URL to a bundled asset.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
