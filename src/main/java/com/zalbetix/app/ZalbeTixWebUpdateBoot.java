/*
 * Chooses which web asset selection the app boots with, waiting at most 3 seconds. The constructor
 * schedules a deadline on the main thread and, on a shared worker under a process-wide disk lock,
 * checks the bundled public key against a pinned hash. It then builds a store in the app's files
 * dir, recovers and prunes it, and tries to download and install a newer signed manifest and
 * archive. Whichever of the deadline and the worker's post runs first hands the selection to the
 * callback, once. If the deadline wins before recovery, that selection is null; cancel prevents
 * delivery entirely.
 */
package com.zalbetix.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

final class ZalbeTixWebUpdateBoot {
	/**
	 * Static, so boots from more than one instance never touch the update files at the same time.
	 */
	private static final Object DISK_LOCK = new Object();
	/**
	 * One daemon thread shared by all instances, so it never keeps the process alive by itself.
	 */
	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "zalbetix-web-update");
		thread.setDaemon(true);
		return thread;
	});
	private final Handler ui = new Handler(Looper.getMainLooper());
	private final AtomicBoolean completed = new AtomicBoolean();
	private final AtomicReference<WebAssetUpdate.Selection> selection = new AtomicReference<>();
	private final AtomicReference<Consumer<WebAssetUpdate.Selection>> callback;
	private final Runnable deadline;

	/**
	 * Must run on a thread with no lock on DISK_LOCK; ready is called on the main thread at most
	 * once.
	 */
	ZalbeTixWebUpdateBoot(Context context, int versionCode, Consumer<WebAssetUpdate.Selection> ready) {
		Context app = context.getApplicationContext();
		callback = new AtomicReference<>(ready);
		deadline = this::finish;
		ui.postDelayed(deadline, 3_000L);
		WORKER.execute(() -> {
			synchronized (DISK_LOCK) {
				try {
					byte[] der;
					try (InputStream in = app.getAssets().open("web-update-public.der")) {
						der = WebAssetUpdate.readBounded(in, 2_048);
					}
					// The key must match the pinned hash before it is used to check any update.
					if (!WebAssetUpdate.sha(der).equals(WebAssetUpdate.PUBLIC_KEY_SHA256)) throw new WebAssetUpdate.Invalid("PUBLIC_KEY_PIN");
					byte[] baseline;
					try (InputStream in = app.getAssets().open("native-web-baseline.json")) { baseline = WebAssetUpdate.readBounded(in, 1_048_576); }
					WebAssetUpdate.Manifest bundled = WebAssetUpdate.bundled(baseline);
					File root = new File(app.getFilesDir().getCanonicalFile(), "native-web-updates");
					AtomicFile atomic = new AtomicFile(new File(root, "verified-head.json"));
					// read returns null when no head file exists yet; write either commits with
					// finishWrite or rolls back with failWrite and rethrows.
					WebAssetUpdate.StateFile state = new WebAssetUpdate.StateFile() {
						@Override public byte[] read() throws IOException {
							safe();
							try (InputStream in = atomic.openRead()) { return WebAssetUpdate.readBounded(in, WebAssetUpdate.MAX_MANIFEST); }
							catch (FileNotFoundException missing) { return null; }
						}
						@Override public void write(byte[] bytes) throws IOException {
							safe();
							FileOutputStream out = null;
							try {
								out = atomic.startWrite();
								out.write(bytes);
								atomic.finishWrite(out);
							} catch (IOException error) {
								if (out != null) atomic.failWrite(out);
								throw error;
							}
						}
						// Runs WebAssetUpdate.child on the head name and its .bak and .new forms
						// before each read and write; an IOException from it aborts that read or
						// write.
						private void safe() throws IOException { for (String suffix : new String[] { "", ".bak", ".new" }) WebAssetUpdate.child(root, "verified-head.json" + suffix); }
					};
					WebAssetUpdate.Store store = new WebAssetUpdate.Store(root, WebAssetUpdate.publicKey(der), bundled, versionCode, state);
					// Recovery comes before any network use, so the deadline or a failed download
					// still finds a selection.
					selection.set(store.recover());
					store.prune();
					// One 30-second budget covers both downloads.
					long downloadDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
					WebUpdateTransport transport = new WebUpdateTransport();
					byte[] manifest = transport.get("https://www.updates.example/native-updates/manifest.json", WebAssetUpdate.MAX_MANIFEST, -1, downloadDeadline);
					WebAssetUpdate.Manifest fetched = store.inspect(manifest);
					// && binds tighter than ||; with bundled 5, high water 7, selected 5 and
					// fetched 6, the first test fails but 6 > 5 and 5 < 6 pass, so the archive is
					// downloaded.
					if (fetched.sequence > store.highWater().sequence || fetched.sequence > bundled.sequence && selection.get().manifest.sequence < fetched.sequence) {
						// The archive shares the deadline left over from the manifest download,
						// and its size is checked against the manifest's value.
						byte[] archive = transport.get("https://www.updates.example" + fetched.archivePath, WebAssetUpdate.MAX_ARCHIVE, fetched.archiveBytes, downloadDeadline);
						selection.set(store.install(manifest, archive));
					}
				} catch (IOException ignore) {
					// Connectivity, storage or verification failures keep the current selection.
				} catch (RuntimeException ignore) {
					// Malformed update data is ignored the same way.
				}
				// Posted even after a failure, so the callback runs before the 3 second deadline
				// whenever the worker finishes early.
				ui.post(this::finish);
			}
		});
	}

	/**
	 * Marking completed and clearing the callback stop both the deadline and the worker's post
	 * from delivering.
	 */
	void cancel() { completed.set(true); callback.set(null); ui.removeCallbacks(deadline); }

	private void finish() {
		// compareAndSet lets only the first of the deadline and the worker's post deliver.
		if (!completed.compareAndSet(false, true)) return;
		ui.removeCallbacks(deadline);
		// getAndSet(null) releases the callback, so it is never called twice even alongside
		// cancel.
		Consumer<WebAssetUpdate.Selection> ready = callback.getAndSet(null);
		if (ready != null) ready.accept(selection.get());
	}
}
