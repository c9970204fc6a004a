/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (com.google.firebase:firebase-messaging),
 * whose registration goes through Google Play services and Firebase's servers, which cannot be had
 * here. Only the members the app calls: this installation's token is made once at random and kept
 * in the app's SharedPreferences until deleteToken removes it. Tasks are the real ones from
 * play-services-tasks.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
	private final SharedPreferences preferences;

	private FirebaseMessaging(Context context) {
		preferences = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
	}

	public static FirebaseMessaging getInstance() {
		return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
	}

	public void setAutoInitEnabled(boolean enabled) {
		preferences.edit().putBoolean("auto_init", enabled).apply();
	}

	public Task<String> getToken() {
		synchronized (FirebaseMessaging.class) {
			String token = preferences.getString("token", null);
			if (token == null) {
				token = UUID.randomUUID().toString();
				preferences.edit().putString("token", token).commit();
			}
			return Tasks.forResult(token);
		}
	}

	public Task<Void> deleteToken() {
		synchronized (FirebaseMessaging.class) {
			preferences.edit().remove("token").commit();
			return Tasks.forResult(null);
		}
	}
}
