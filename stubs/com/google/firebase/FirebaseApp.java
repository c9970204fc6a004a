/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common), which cannot be had
 * here. Only the members the app calls: the default app, set up by FirebaseInitProvider when the
 * app's process starts, from the app's string resource project_id.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private static FirebaseApp instance;
	private final Context context;
	private final FirebaseOptions options;

	private FirebaseApp(Context context, FirebaseOptions options) {
		this.context = context;
		this.options = options;
	}

	/** Sets up the default app for this process; null when the app has no project_id string. */
	public static synchronized FirebaseApp initializeApp(Context context) {
		int id = context.getResources().getIdentifier("project_id", "string", context.getPackageName());
		if (id == 0) return null;
		instance = new FirebaseApp(context.getApplicationContext(), new FirebaseOptions(context.getString(id)));
		return instance;
	}

	public static synchronized FirebaseApp getInstance() {
		if (instance == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
		return instance;
	}

	public Context getApplicationContext() { return context; }

	public FirebaseOptions getOptions() { return options; }
}
