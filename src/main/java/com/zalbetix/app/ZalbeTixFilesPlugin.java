/*
 * Connects two web-app requests to Android system screens: it saves a base64 payload through the
 * system create-document picker, and it prints an HTML string through the print framework. A save
 * validates and decodes the payload and keeps the bytes in pendingSaveBytes while the picker is
 * open. saveResult then writes them to the chosen content URI on a single background thread, and
 * the saving flag allows one save at a time. A print loads the HTML into an offscreen WebView with
 * scripts, storage and file, content and network access turned off, then hands that view's print
 * adapter to PrintManager once the page has loaded; printView allows one print at a time and
 * disposePrintView clears it. handleOnDestroy drops pending bytes, disposes the print view and
 * stops the write thread.
 */
package com.zalbetix.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "ZalbeTixFiles")
public class ZalbeTixFilesPlugin extends Plugin {
	/**
	 * Limit on decoded save size, 20,971,520 bytes, from which saveDocument also derives its
	 * encoded-length limit.
	 */
	private static final int MAX_FILE_BYTES = 20 * 1024 * 1024;
	/**
	 * Limit on HTML length in chars, 4,194,304, checked before any WebView is built.
	 */
	private static final int MAX_HTML_CHARS = 4 * 1024 * 1024;
	/**
	 * One thread, so disk writes run in submission order and stay off the UI thread.
	 */
	private final ExecutorService io = Executors.newSingleThreadExecutor();
	/**
	 * saving and pendingSaveBytes are read and written only under synchronized (this), because the
	 * picker result and the write thread run apart from the plugin call.
	 */
	private boolean saving;
	private byte[] pendingSaveBytes;
	/**
	 * Read and written only on the UI thread; non-null while a print is loading or its print
	 * dialog is open.
	 */
	private WebView printView;

	private static JSObject cancelled() { return new JSObject().put("cancelled", true); }

	/**
	 * Replaces path separators, control characters and :*?"<>| with underscores, trims, strips
	 * leading dots, falls back to a fixed default when nothing is left, and cuts to 160 chars; for
	 * example "../a:b" becomes ".._a_b" and then "_a_b", and "  ..." ends empty and gets the
	 * default.
	 */
	private static String safeName(String value) {
		String name = (value != null ? value : "\uB7F0\uC815\uC0B0").replaceAll("[\\\\/\\p{Cntrl}:*?\"<>|]", "_").trim().replaceAll("^\\.+", "");
		if (name.isEmpty()) name = "\uB7F0\uC815\uC0B0";
		return name.length() > 160 ? name.substring(0, 160) : name;
	}

	@PluginMethod
	public void saveDocument(PluginCall call) {
		String encoded = call.getString("dataBase64");
		// The length ceiling is ((20,971,520 + 2) / 3) * 4 = 27,962,028 chars; the pattern allows
		// only the base64 alphabet with at most two trailing '=' signs, and the length must be a
		// multiple of 4.
		if (encoded == null || encoded.isEmpty() || encoded.length() > ((MAX_FILE_BYTES + 2) / 3) * 4 || !encoded.matches("[A-Za-z0-9+/]*={0,2}") || encoded.length() % 4 != 0) {
			call.reject("\uC800\uC7A5 \uD30C\uC77C\uC774 \uBE44\uC5B4 \uC788\uAC70\uB098 \uD5C8\uC6A9 \uD06C\uAE30(20MB)\uB97C \uB118\uC5C8\uC2B5\uB2C8\uB2E4.");
			return;
		}
		final byte[] data;
		try {
			data = Base64.decode(encoded, Base64.NO_WRAP);
			// 27,962,028 chars can decode to 20,971,521 bytes, one over the limit, so the decoded
			// size is checked again here.
			if (data.length == 0 || data.length > MAX_FILE_BYTES) throw new IllegalArgumentException();
		} catch (Exception error) {
			call.reject("\uC800\uC7A5\uD560 \uD30C\uC77C \uD615\uC2DD\uC774 \uC62C\uBC14\uB974\uC9C0 \uC54A\uC2B5\uB2C8\uB2E4.");
			return;
		}
		// The call stays open until saveResult runs, so the encoded string is removed from its
		// data once the bytes exist.
		call.getData().remove("dataBase64");
		// Check and set happen under one lock, so two saves arriving together cannot both pass.
		synchronized (this) {
			if (saving) { call.reject("\uB2E4\uB978 \uD30C\uC77C\uC758 \uC800\uC7A5 \uCC3D\uC774 \uC5F4\uB824 \uC788\uC2B5\uB2C8\uB2E4."); return; }
			saving = true; pendingSaveBytes = data;
		}
		String requestedType = call.getString("mimeType", "application/octet-stream");
		// Only a bare type/subtype made of token characters is passed on; "text/plain;
		// charset=utf-8" fails because of the space and semicolon and falls back to generic
		// binary.
		String mime = requestedType != null && requestedType.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+") ? requestedType : "application/octet-stream";
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(mime);
		intent.putExtra(Intent.EXTRA_TITLE, safeName(call.getString("fileName")));
		// If the picker cannot be launched, the save slot is released here, or every later save
		// would be refused.
		getActivity().runOnUiThread(() -> { try { startActivityForResult(call, intent, "saveResult"); } catch (Exception error) { synchronized (this) { saving = false; pendingSaveBytes = null; } call.reject("\uD30C\uC77C \uC800\uC7A5 \uCC3D\uC744 \uC5F4 \uC218 \uC5C6\uC2B5\uB2C8\uB2E4. \uD30C\uC77C \uC571\uC744 \uD655\uC778\uD574 \uC8FC\uC138\uC694."); } });
	}

	@ActivityCallback
	private void saveResult(PluginCall call, ActivityResult result) {
		// With no call to answer, the only work left is to release the save slot.
		if (call == null) { synchronized (this) { saving = false; pendingSaveBytes = null; } return; }
		Intent data = result.getData();
		Uri uri = data == null ? null : data.getData();
		// A cancelled picker or a missing URI resolves with cancelled: true rather than rejecting.
		if (result.getResultCode() != android.app.Activity.RESULT_OK || uri == null) {
			synchronized (this) { saving = false; pendingSaveBytes = null; }
			call.resolve(cancelled());
			return;
		}
		// Only content URIs from a document provider are accepted.
		if (!"content".equals(uri.getScheme())) {
			synchronized (this) { saving = false; pendingSaveBytes = null; }
			call.reject("\uC548\uC804\uD55C \uC800\uC7A5 \uC704\uCE58\uB97C \uC120\uD0DD\uD574 \uC8FC\uC138\uC694.");
			return;
		}
		final byte[] bytes;
		// The bytes are taken and cleared in one locked step, so they are written at most once.
		synchronized (this) { bytes = pendingSaveBytes; pendingSaveBytes = null; }
		// Null here means handleOnDestroy cleared the bytes while the picker was open.
		if (bytes == null) {
			synchronized (this) { saving = false; }
			call.reject("\uC800\uC7A5 \uC911 \uC571\uC774 \uB2E4\uC2DC \uC2DC\uC791\uB418\uC5C8\uC2B5\uB2C8\uB2E4. \uD30C\uC77C \uC800\uC7A5 \uBC84\uD2BC\uC744 \uB2E4\uC2DC \uB20C\uB7EC \uC8FC\uC138\uC694.");
			return;
		}
		// saving stays true until the write finishes, in the finally block, so a new save cannot
		// start while the disk write is still running.
		io.execute(() -> {
			try {
				// Mode "wt" truncates the target, so an existing longer file keeps no old trailing
				// bytes.
				try (OutputStream output = getContext().getContentResolver().openOutputStream(uri, "wt")) {
					if (output == null) throw new IllegalStateException();
					output.write(bytes);
					output.flush();
				}
				call.resolve(new JSObject().put("saved", true));
			} catch (Exception error) { call.reject("\uD30C\uC77C\uC744 \uC800\uC7A5\uD558\uC9C0 \uBABB\uD588\uC2B5\uB2C8\uB2E4. \uC800\uC7A5 \uACF5\uAC04\uACFC \uC120\uD0DD\uD55C \uC704\uCE58\uB97C \uD655\uC778\uD574 \uC8FC\uC138\uC694."); }
			finally { synchronized (this) { saving = false; } }
		});
	}

	@PluginMethod
	public void printHtml(PluginCall call) {
		String html = call.getString("html");
		// Whitespace-only HTML and HTML over 4,194,304 chars are rejected before the UI thread is
		// involved.
		if (html == null || html.trim().isEmpty() || html.length() > MAX_HTML_CHARS) { call.reject("\uC778\uC1C4 \uBB38\uC11C\uAC00 \uBE44\uC5B4 \uC788\uAC70\uB098 \uB108\uBB34 \uD07D\uB2C8\uB2E4. PDF \uC800\uC7A5\uC744 \uC774\uC6A9\uD574 \uC8FC\uC138\uC694."); return; }
		// Drops the HTML string from the call's data, because the call is still used later in
		// onPageFinished.
		call.getData().remove("html");
		getActivity().runOnUiThread(() -> {
			// This check runs on the UI thread, where printView is also set and cleared, so two
			// prints cannot both pass it.
			if (printView != null) { call.reject("\uB2E4\uB978 \uBB38\uC11C\uC758 \uC778\uC1C4 \uCC3D\uC774 \uC5F4\uB824 \uC788\uC2B5\uB2C8\uB2E4."); return; }
			WebView view = new WebView(getContext());
			printView = view;
			// With scripts, file, content, network and DOM storage off, the view can only lay out
			// the given markup.
			view.getSettings().setJavaScriptEnabled(false);
			view.getSettings().setAllowFileAccess(false);
			view.getSettings().setAllowContentAccess(false);
			view.getSettings().setBlockNetworkLoads(true);
			view.getSettings().setDomStorageEnabled(false);
			view.setWebViewClient(new WebViewClient() {
				private boolean started;
				// Returning true cancels every navigation, so the view stays on the loaded HTML.
				@Override public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) { return true; }
				// Every subresource request gets an empty text body, so images and styles
				// referenced by URL load as nothing.
				@Override public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) { return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0])); }
				@Override public void onPageFinished(WebView webView, String url) {
					// onPageFinished can fire more than once; started limits each view to one
					// print job, and the identity check skips a view that was already disposed or
					// replaced.
					if (started || printView != view) return;
					started = true;
					try {
						PrintManager manager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
						if (manager == null) throw new IllegalStateException();
						String jobName = safeName(call.getString("jobName", "\uB7F0\uC815\uC0B0"));
						PrintDocumentAdapter delegate = view.createPrintDocumentAdapter(jobName);
						// Forwards each callback to the WebView's own adapter and disposes the
						// view in onFinish, when the print flow ends.
						PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
							@Override public void onStart() { delegate.onStart(); }
							@Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) { delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras); }
							@Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) { delegate.onWrite(pages, destination, cancellationSignal, callback); }
							@Override public void onFinish() { delegate.onFinish(); disposePrintView(view); }
						};
						manager.print(jobName, adapter, new PrintAttributes.Builder().build());
						// Resolves once the print dialog has been requested, not when printing
						// completes.
						call.resolve(new JSObject().put("presented", true));
					} catch (Exception error) { disposePrintView(view); call.reject("\uC778\uC1C4 \uCC3D\uC744 \uC5F4 \uC218 \uC5C6\uC2B5\uB2C8\uB2E4. PDF \uC800\uC7A5\uC744 \uC774\uC6A9\uD574 \uC8FC\uC138\uC694."); }
				}
			});
			// With a null base URL, the page's onPageFinished above starts the print job.
			view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		});
	}

	private void disposePrintView(WebView view) {
		// The identity check makes repeated disposal of the same view do nothing and leaves a
		// newer print view alone.
		getActivity().runOnUiThread(() -> { if (printView != view) return; printView = null; view.stopLoading(); view.destroy(); });
	}

	@Override
	protected void handleOnDestroy() {
		// Clearing the bytes makes a saveResult that arrives later reject with its restart message
		// instead of writing.
		synchronized (this) { pendingSaveBytes = null; saving = false; }
		if (printView != null) disposePrintView(printView);
		// shutdown lets a write that is already queued finish but accepts no new tasks.
		io.shutdown();
	}
}
