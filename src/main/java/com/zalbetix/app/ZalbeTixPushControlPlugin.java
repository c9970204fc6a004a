/*
 * Lets the web app register or unregister the device for Firebase Cloud Messaging, read whether
 * notifications are allowed, and open the system notification settings. register and unregister go
 * through a small queue so only one token operation runs at a time. enqueue starts an operation
 * only when none is running. Each operation must call finished exactly once, from its completion
 * listener or its error path, to remove itself and start the next. register refuses to fetch a
 * token while notifications or the app's channel are turned off, and messaging() checks the
 * Firebase project id before any messaging call.
 */
package com.zalbetix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayDeque;
import java.util.Queue;

@CapacitorPlugin(name = "ZalbeTixPushControl")
public class ZalbeTixPushControlPlugin extends Plugin {
	/**
	 * messaging() refuses to go on unless the default FirebaseApp reports this project id.
	 */
	private static final String PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID";
	/**
	 * Notification channel whose importance decides channelEnabled.
	 */
	private static final String CHANNEL_ID = "run-settlement-settlements";
	/**
	 * The head of the queue is the operation that is running; running stays true from the first
	 * start until the queue drains.
	 */
	private final Queue<Runnable> operations = new ArrayDeque<>();
	private boolean running;

	private FirebaseMessaging messaging() {
		if (!PROJECT_ID.equals(FirebaseApp.getInstance().getOptions().getProjectId())) throw new IllegalStateException("Unexpected Firebase application");
		return FirebaseMessaging.getInstance();
	}

	/**
	 * The cap of 8 counts the running operation, so a ninth pending request is rejected at once;
	 * the first operation runs on the caller's thread, outside the lock.
	 */
	private void enqueue(PluginCall call, Runnable operation) {
		boolean shouldRun;
		synchronized (operations) {
			if (operations.size() >= 8) { call.reject("\uC54C\uB9BC \uC5F0\uACB0 \uCC98\uB9AC\uAC00 \uC9C4\uD589 \uC911\uC785\uB2C8\uB2E4. \uC7A0\uC2DC \uD6C4 \uB2E4\uC2DC \uD655\uC778\uD574 \uC8FC\uC138\uC694."); return; }
			operations.add(operation);
			shouldRun = !running;
			if (shouldRun) running = true;
		}
		if (shouldRun) operation.run();
	}

	/**
	 * poll removes the operation that just ended, and peek leaves the next one at the head, where
	 * it stays while it runs.
	 */
	private void finished() {
		Runnable next;
		synchronized (operations) {
			operations.poll();
			next = operations.peek();
			if (next == null) running = false;
		}
		if (next != null) next.run();
	}

	@PluginMethod
	public void register(PluginCall call) {
		enqueue(call, () -> {
			try {
				// Notifications are checked before any Firebase call, and finished must still run
				// on this early exit.
				if (!notificationState().getBoolean("enabled", false)) {
					call.reject("\uD734\uB300\uD3F0 \uC124\uC815\uC5D0\uC11C \uB7F0\uC815\uC0B0 \uC54C\uB9BC\uACFC \uC815\uC0B0 \uC54C\uB9BC \uCC44\uB110\uC744 \uD5C8\uC6A9\uD574 \uC8FC\uC138\uC694.");
					finished();
					return;
				}
				FirebaseMessaging firebaseMessaging = messaging();
				// Turning auto-init on lets Firebase generate a token again after unregister has
				// turned it off.
				firebaseMessaging.setAutoInitEnabled(true);
				firebaseMessaging.getToken().addOnCompleteListener(task -> {
					try {
						// A null or empty token counts as a failure.
						if (task.isSuccessful() && task.getResult() != null && !task.getResult().isEmpty()) call.resolve(new JSObject().put("token", task.getResult()));
						else call.reject("\uD734\uB300\uD3F0 \uC54C\uB9BC \uAE30\uAE30\uB97C \uB4F1\uB85D\uD558\uC9C0 \uBABB\uD588\uC2B5\uB2C8\uB2E4. \uC5F0\uACB0 \uC0C1\uD0DC\uB97C \uD655\uC778\uD574 \uC8FC\uC138\uC694.");
					} finally { finished(); }
				});
			} catch (Exception error) { call.reject("\uC571\uC758 \uC54C\uB9BC \uC124\uC815\uC744 \uC900\uBE44\uD558\uC9C0 \uBABB\uD588\uC2B5\uB2C8\uB2E4."); finished(); }
		});
	}

	@PluginMethod
	public void unregister(PluginCall call) {
		enqueue(call, () -> {
			try {
				FirebaseMessaging firebaseMessaging = messaging();
				// Auto-init is turned off and shown notifications are cleared before the token is
				// deleted.
				firebaseMessaging.setAutoInitEnabled(false);
				NotificationManagerCompat.from(getContext()).cancelAll();
				firebaseMessaging.deleteToken().addOnCompleteListener(task -> {
					try {
						if (task.isSuccessful()) call.resolve(new JSObject().put("unregistered", true));
						else call.reject("\uC54C\uB9BC \uAE30\uAE30 \uD574\uC81C \uC751\uB2F5\uC744 \uBC1B\uC9C0 \uBABB\uD588\uC2B5\uB2C8\uB2E4.");
					} finally { finished(); }
				});
			} catch (Exception error) { call.reject("\uC54C\uB9BC \uAE30\uAE30 \uD574\uC81C\uB97C \uD655\uC778\uD558\uC9C0 \uBABB\uD588\uC2B5\uB2C8\uB2E4."); finished(); }
		});
	}

	private JSObject notificationState() {
		boolean globalEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
		// Stays true below Android O, where channels do not exist; a channel that has not been
		// created also counts as enabled.
		boolean channelEnabled = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(CHANNEL_ID);
			// Only IMPORTANCE_NONE counts as the channel being turned off.
			channelEnabled = channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
		}
		return new JSObject().put("enabled", globalEnabled && channelEnabled).put("globalEnabled", globalEnabled).put("channelEnabled", channelEnabled);
	}

	@PluginMethod
	public void checkNotifications(PluginCall call) { call.resolve(notificationState()); }

	@PluginMethod
	public void openSettings(PluginCall call) {
		getActivity().runOnUiThread(() -> {
			try {
				Intent intent;
				// From API 26 this opens the app's notification page; older versions get the app
				// details page.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
				} else {
					intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					intent.setData(Uri.parse("package:" + getContext().getPackageName()));
				}
				getActivity().startActivity(intent);
				call.resolve(new JSObject().put("opened", true));
			} catch (Exception error) { call.reject("\uD734\uB300\uD3F0 \uC124\uC815 \uC571\uC5D0\uC11C \uB7F0\uC815\uC0B0 \uC54C\uB9BC\uC744 \uD655\uC778\uD574 \uC8FC\uC138\uC694."); }
		});
	}
}
