package com.zalbetix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/** Launches MainActivity under Robolectric as a device would, and reads plugin calls back. */
final class AppTestSupport {
    private AppTestSupport() {}

    /** Robolectric has no WebView provider; the device's one gives the Bridge this controller. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Robolectric's WebView never loads a page. The device's reports progress 100 once a page has
     * loaded and tells its client when inline HTML has finished.
     */
    @Implements(WebView.class)
    public static class ShadowDeviceWebView extends ShadowWebView {
        @Implementation
        protected int getProgress() { return 100; }

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // A device creates the manifest's content providers when the app's process starts;
        // Robolectric creates one when its authority is first asked for.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.zalbetix.app.firebaseinitprovider").close();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 500 && !condition.getAsBoolean(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Calls a plugin method as the bridge does for the page's JavaScript. */
    static Call call(MainActivity activity, String pluginId, String method, JSObject data) {
        Call call = new Call(method, data);
        activity.getBridge().callPluginMethod(pluginId, method, call);
        return call;
    }

    /** A plugin call as the bridge makes it, whose resolve or reject is read back. */
    static final class Call extends PluginCall {
        volatile JSObject resolved;
        volatile String rejected;

        Call(String method, JSObject data) {
            super(null, "test", "callback-" + System.nanoTime(), method, data);
        }

        @Override public void resolve(JSObject data) { resolved = data; }

        @Override public void reject(String message, String code, Exception error, JSObject data) { rejected = message; }

        boolean done() { return resolved != null || rejected != null; }
    }
}
