/*
 * Hosts the Capacitor web app and controls which web content it starts from. onCreate registers
 * two plugins, clears any saved server base path and makes a ZalbeTixWebUpdateBoot with the
 * installed version code. That boot calls chooseBase once with a selection, which picks a
 * downloaded web directory or the bundled "public" assets. chooseBase then loads a local starter
 * page tagged with a per-instance nonce, and finishStarter moves from that page to index.html.
 * Lifecycle callbacks are passed to a diagnostics controller only when
 * BuildConfig.RECENTS_DIAGNOSTICS creates one.
 */
package com.zalbetix.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

public class MainActivity extends BridgeActivity {
  private ZalbeTixWebUpdateBoot webUpdateBoot;
  /**
   * finishStarter goes on to index.html only when the loaded starter URL's nativeBoot parameter
   * equals this random value.
   */
  private final String bootNonce = UUID.randomUUID().toString();
  /**
   * baseChosen and indexStarted make each boot step run at most once per instance.
   */
  private boolean baseChosen;
  private boolean indexStarted;
  private RecentsDiagnosticController recentsDiagnostic;
  /** MainActivity instances of this process that have finished so far. */
  private static int finishedCount;

  private void diagnostic(
    RecentsDiagnosticLog.EventName event,
    Intent intent
  ) {
    // Passes the static count so each record shows how many earlier instances in this process had
    // finished.
    if (recentsDiagnostic != null) recentsDiagnostic.record(event, intent, finishedCount);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(ZalbeTixFilesPlugin.class);
    registerPlugin(ZalbeTixPushControlPlugin.class);
    // commit() writes at once, so the saved path is gone before super.onCreate builds the bridge,
    // and chooseBase picks the base again.
    getSharedPreferences("CapWebViewSettings", MODE_PRIVATE)
      .edit()
      .remove("serverBasePath")
      .commit();
    // Must be added to bridgeBuilder before super.onCreate, which builds the bridge from it.
    bridgeBuilder.addWebViewListener(new WebViewListener() {
      @Override
      public void onPageLoaded(WebView webView) {
        finishStarter(webView);
      }
    });
    super.onCreate(savedInstanceState);
    if (BuildConfig.RECENTS_DIAGNOSTICS) {
      recentsDiagnostic = new RecentsDiagnosticController(this);
      recentsDiagnostic.attachButton();
    }
    if (bridge == null) return;
    bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
      @Override
      public WebResourceResponse shouldInterceptRequest(
        WebView view,
        WebResourceRequest request
      ) {
        // The starter page is always served from the APK asset with a strict CSP, whatever base
        // chooseBase set.
        if (isStarter(request.getUrl())) {
          try {
            return new WebResourceResponse(
              "text/html",
              "UTF-8",
              200,
              "OK",
              Collections.singletonMap(
                "Content-Security-Policy",
                "default-src 'none'; img-src 'self'; style-src 'unsafe-inline'"
              ),
              getAssets().open("public/native-start.html")
            );
          } catch (IOException e) {
            // If the asset cannot be opened, the reply is a 503 with a short plain-text message
            // asking the user to reopen the app.
            return new WebResourceResponse(
              "text/plain",
              "UTF-8",
              503,
              "Unavailable",
              Collections.emptyMap(),
              new ByteArrayInputStream(
                "앱을 다시 열어 주세요.".getBytes(StandardCharsets.UTF_8)
              )
            );
          }
        }
        return super.shouldInterceptRequest(view, request);
      }
    });
    // With no minimum WebView, no update boot is made, so chooseBase never runs and no page is
    // loaded here.
    if (!bridge.isMinimumWebViewInstalled()) return;
    int activeVersion = 0;
    try {
      activeVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException ignored) {
      // Falls back to version 0.
    }
    // activeVersion stays 0 if the package lookup fails.
    webUpdateBoot = new ZalbeTixWebUpdateBoot(this, activeVersion, this::chooseBase);
  }

  private static boolean isStarter(Uri uri) {
    return (
      uri != null &&
      "https".equals(uri.getScheme()) &&
      "localhost".equals(uri.getHost()) &&
      (uri.getPort() == -1 || uri.getPort() == 443) &&
      uri.getUserInfo() == null &&
      "/native-start.html".equals(uri.getPath())
    );
  }

  private void chooseBase(WebAssetUpdate.Selection selected) {
    // Calls after the first, or after the activity starts finishing, are ignored.
    if (isFinishing() || isDestroyed() || bridge == null || baseChosen) return;
    baseChosen = true;
    // A null selection or one with no web directory falls back to the bundled "public" assets.
    if (selected != null && selected.web != null) bridge.setServerBasePath(selected.web.getAbsolutePath());
    else bridge.setServerAssetPath("public");
    // Load the starter page first; finishStarter then moves on to index.html.
    bridge.getWebView().post(() -> bridge.getWebView().loadUrl(
      "https://localhost/native-start.html?nativeBoot=" + bootNonce
    ));
  }

  private void finishStarter(WebView webView) {
    // A null URL becomes "", which fails the scheme check in isStarter.
    Uri uri = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
    if (
      baseChosen && !indexStarted && isStarter(uri) &&
      bootNonce.equals(uri.getQueryParameter("nativeBoot"))
    ) {
      indexStarted = true;
      webView.loadUrl("https://localhost/index.html");
      return;
    }
    // Drop the starter page from history once index.html has loaded.
    if (
      indexStarted &&
      "https://localhost/index.html".equals(webView.getUrl())
    ) {
      webView.clearHistory();
    }
  }

  @Override
  public void onDestroy() {
    // isFinishing is false when the activity is destroyed for a configuration change, so only
    // final finishes are counted.
    if (isFinishing()) finishedCount++;
    diagnostic(
      RecentsDiagnosticLog.EventName.DESTROY,
      getIntent()
    );
    if (recentsDiagnostic != null) recentsDiagnostic.close();
    // Stops the boot so it does not keep working for a destroyed activity.
    if (webUpdateBoot != null) webUpdateBoot.cancel();
    super.onDestroy();
  }

  @Override
  public void onStart() {
    super.onStart();
    diagnostic(RecentsDiagnosticLog.EventName.START, getIntent());
  }

  @Override
  public void onResume() {
    super.onResume();
    diagnostic(RecentsDiagnosticLog.EventName.RESUME, getIntent());
  }

  @Override
  public void onPause() {
    diagnostic(RecentsDiagnosticLog.EventName.PAUSE, getIntent());
    super.onPause();
  }

  @Override
  public void onStop() {
    diagnostic(RecentsDiagnosticLog.EventName.STOP, getIntent());
    super.onStop();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // Records the event both before and after super.onNewIntent.
    diagnostic(
      RecentsDiagnosticLog.EventName.NEW_INTENT_ENTER,
      intent
    );
    super.onNewIntent(intent);
    diagnostic(RecentsDiagnosticLog.EventName.NEW_INTENT, intent);
  }
}
