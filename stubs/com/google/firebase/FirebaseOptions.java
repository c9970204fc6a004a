/*
 * Stand-in for Firebase's FirebaseOptions (com.google.firebase:firebase-common): the project id
 * of the default app, read from the app's resources by FirebaseApp.
 */
package com.google.firebase;

public final class FirebaseOptions {
	private final String projectId;

	FirebaseOptions(String projectId) { this.projectId = projectId; }

	public String getProjectId() { return projectId; }
}
