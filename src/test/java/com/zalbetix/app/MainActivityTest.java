/*
 * Checks MainActivity's start-up page sequence under Robolectric. The activity first loads the
 * bundled starter page with a nativeBoot parameter, and the bridge's client serves that page from
 * assets with a restrictive Content-Security-Policy. Only a finished load of that exact URL moves
 * the WebView on to index.html, and history is cleared once index.html finishes.
 */
package com.zalbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A minimal main-frame GET, enough for shouldInterceptRequest to match the starter URL.
     */
    private static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void startServesTheBundledStarterThenMovesToIndexOnlyWithItsNonce() throws Exception {
        MainActivity activity = AppTestSupport.start();
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();
        // Waits until the starter, with whatever nonce the activity chose, is the last loaded URL.
        AppTestSupport.await(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl())
                .startsWith("https://localhost/native-start.html?nativeBoot="));
        String starter = shadowOf(webView).getLastLoadedUrl();
        // The bridge serves from the public asset folder, the same folder the served page is
        // compared against below.
        assertEquals("public", bridge.getServerBasePath());

        WebResourceResponse response = bridge.getWebViewClient().shouldInterceptRequest(webView, get(starter));
        assertEquals(200, response.getStatusCode());
        assertEquals("default-src 'none'; img-src 'self'; style-src 'unsafe-inline'",
                response.getResponseHeaders().get("Content-Security-Policy"));
        try (InputStream served = response.getData();
             InputStream bundled = activity.getAssets().open("public/native-start.html")) {
            // The served body must equal the bundled asset exactly.
            assertEquals(new String(bundled.readAllBytes()), new String(served.readAllBytes()));
        }

        // A starter URL with a different nonce finishing must not move on; the last loaded URL
        // stays the one just loaded.
        String other = "https://localhost/native-start.html?nativeBoot=other";
        webView.loadUrl(other);
        bridge.getWebViewClient().onPageFinished(webView, other);
        assertEquals(other, shadowOf(webView).getLastLoadedUrl());

        // Only the real starter finishing causes index.html to load.
        webView.loadUrl(starter);
        bridge.getWebViewClient().onPageFinished(webView, starter);
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        bridge.getWebViewClient().onPageFinished(webView, "https://localhost/index.html");
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }
}
