/*
 * Records, only after the user opts in, a diagnostic log on the device of how the activity's task
 * looks when it is launched or resumed from recents. The constructor backs a RecentsDiagnosticLog
 * with an AtomicFile in the no-backup directory and asks the shared SessionControl to recover any
 * earlier session. attachButton overlays a button that opens a dialog to start a session, mark a
 * failure, show or share the report, or delete the log. Events are snapshotted on the calling
 * thread, queued to one daemon writer thread that calls SessionControl, and results come back
 * through onUi. CONTROL and WRITER are static, so every controller in the process shares one
 * session state and one write queue.
 */
package com.zalbetix.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class RecentsDiagnosticController {
    /**
     * Shared by every controller instance, so a session started from one activity instance is
     * still seen after the activity is recreated in the same process.
     */
    private static final RecentsDiagnosticLog.SessionControl CONTROL = new RecentsDiagnosticLog.SessionControl();
    /**
     * Core and max size are both 1, so queued tasks run one at a time in submission order; the
     * bounded queue holds 64, and once it is full execute throws under the default abort policy,
     * which submit turns into false.
     */
    private static final ThreadPoolExecutor WRITER = new ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(64),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "zalbetix-local-diagnostic");
                    // A daemon thread does not keep the process's VM alive when only diagnostic
                    // writes remain.
                    thread.setDaemon(true);
                    return thread;
                }
            }
    );

    private final Activity activity;
    private final RecentsDiagnosticLog log;
    /**
     * Set only by close() and never reset; once true, enqueueEvent drops every new event, but
     * tasks already queued still run.
     */
    private boolean closed;

    RecentsDiagnosticController(Activity activity) {
        this.activity = activity;
        // The no-backup directory is excluded from Android auto backup, so the log stays on this
        // device.
        final AtomicFile file = new AtomicFile(new File(
                activity.getNoBackupFilesDir(),
                "recents-diagnostic-v1.bin"
        ));
        log = new RecentsDiagnosticLog(
                new RecentsDiagnosticLog.Storage() {
                    @Override
                    public byte[] read() throws IOException {
                        // A missing file yields null rather than an empty array, so the log can
                        // tell "never written" apart from stored content.
                        if (!file.getBaseFile().exists()) return null;
                        // The 64 KiB cap is checked before opening and again while streaming,
                        // because the file can change between the length check and the read;
                        // either overflow surfaces as a bare IOException.
                        if (file.getBaseFile().length() > 65536L) {
                            throw new IOException();
                        }
                        try (FileInputStream input = file.openRead();
                             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[1024];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                // Example: after 64 full 1024-byte reads, output.size() is 65536,
                                // so any further non-empty read would exceed the cap and throw.
                                if (output.size() + read > 65536) {
                                    throw new IOException();
                                }
                                output.write(buffer, 0, read);
                            }
                            return output.toByteArray();
                        }
                    }

                    @Override
                    public void write(byte[] bytes) throws IOException {
                        // The same 64 KiB cap as read(), so anything written here can always be
                        // read back.
                        if (bytes.length > 65536) {
                            throw new IOException();
                        }
                        FileOutputStream output = null;
                        try {
                            // startWrite writes to a side file and finishWrite replaces the base
                            // file; on failure failWrite discards the partial write and the
                            // previous content stays, and the error is rethrown without its cause.
                            output = file.startWrite();
                            output.write(bytes);
                            file.finishWrite(output);
                        } catch (IOException error) {
                            if (output != null) file.failWrite(output);
                            throw new IOException();
                        }
                    }

                    @Override
                    public void delete() {
                        file.delete();
                    }
                },
                () -> System.currentTimeMillis()
        );
        // Runs synchronously on the constructing thread, not on WRITER, so the recovered state is
        // in place before any event can be queued.
        CONTROL.recover(log);
    }

    /**
     * Each call adds another button to the activity's content FrameLayout, pinned top-start with 8
     * dp margins and a fixed 44 dp height.
     */
    void attachButton() {
        Button button = new Button(activity);
        button.setText("실행 점검");
        button.setTextSize(11.0f);
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setMinWidth(dp(76));
        button.setMinimumWidth(dp(76));
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setTextColor(Color.rgb(24, 53, 80));
        button.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(237, 244, 252)));
        button.setContentDescription(
                "실행 점검: 동의 후 기기 안에만 진단 기록"
        );
        button.setElevation(dp(3));
        button.setOnClickListener(view -> showControls());
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                dp(44),
                Gravity.TOP | Gravity.START
        );
        layout.setMargins(dp(8), dp(8), dp(8), 0);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(button, layout);
    }

    /**
     * Fire-and-forget: whether the event was queued or accepted is discarded.
     */
    void record(RecentsDiagnosticLog.EventName event, Intent intent, int finishedCount) {
        enqueueEvent(event, intent, finishedCount, null);
    }

    /**
     * Returns true only when the event was queued; whether the log actually accepted it is
     * reported later to result on the UI thread. False means closed, no session, an expired
     * session, or a rejected queue.
     */
    private boolean enqueueEvent(
            final RecentsDiagnosticLog.EventName event,
            final Intent intent,
            int finishedCount,
            final Consumer<Boolean> result
    ) {
        // Both the timestamp and the snapshot are taken on the caller's thread, so they describe
        // the moment of the event rather than the moment the writer runs.
        final long now = System.currentTimeMillis();
        // A null ticket means no session has been started.
        final RecentsDiagnosticLog.SessionControl.Ticket ticket = CONTROL.ticket();
        if (closed || ticket == null) return false;
        // Sessions expire after 24 hours or when the clock moved backwards.
        if (now < ticket.startedAt
                || now - ticket.startedAt >= RecentsDiagnosticLog.SESSION_MILLIS) {
            // An expired or backwards-clock session is stopped
            // and its file deleted instead of being extended.
            CONTROL.stopAndDelete(log);
            return false;
        }
        // Reads the activity's task and intent now; by the time the writer runs, they may have
        // changed.
        final RecentsDiagnosticLog.Snapshot snapshot = snapshot(intent, finishedCount);
        return submit(() -> {
            boolean accepted = CONTROL.append(
                    ticket,
                    log,
                    event,
                    snapshot,
                    now
            );
            // The callback is sent to the UI thread only when one was supplied; record() passes
            // null.
            if (result != null) onUi(() -> result.accept(accepted));
        });
    }

    /**
     * Only blocks new events; queued writes still complete, and their UI callbacks are skipped if
     * the activity is finishing or destroyed.
     */
    void close() {
        closed = true;
    }

    private void showControls() {
        LinearLayout panel = column();
        TextView description = new TextView(activity);
        description.setText(
                "점검 시작을 누른 뒤에만 최대 24시간 동안 이 기기에 기록합니다. "
                        + "앱 버전·Android 버전·제조사/모델·실행 시각·자체 실행 창 상태만 "
                        + "포함합니다. 이름·계좌·정산·토큰·URL·화면 내용은 기록하지 않으며 "
                        + "자동 전송하지 않습니다.\n\n"
                        + "재현 방법: 점검 시작 → 닫기 → 홈 → 최근 앱 → 런정산. "
                        + "실패 후 홈 아이콘으로 다시 열어 ‘실패 상황 표시’를 누르고 "
                        + "보고서를 확인하세요. 공유는 재현 후에만 해주세요."
        );
        description.setTextSize(14);
        panel.addView(description);

        // A one-element holder lets the share button's lambda reach a dialog created after the
        // buttons; it is filled before show(), so no button can see null.
        final AlertDialog[] dialogHolder = new AlertDialog[1];
        addButton(panel, "새 점검 시작", () -> {
            // Environment and start snapshot are built on the UI thread; only finishStart runs on
            // the writer.
            final RecentsDiagnosticLog.Environment environment =
                    new RecentsDiagnosticLog.Environment(
                            BuildConfig.VERSION_NAME,
                            BuildConfig.VERSION_CODE,
                            Build.VERSION.RELEASE,
                            Build.VERSION.SDK_INT,
                            Build.MANUFACTURER,
                            Build.MODEL
                    );
            final RecentsDiagnosticLog.Snapshot startSnapshot =
                    snapshot(activity.getIntent(), -1);
            final RecentsDiagnosticLog.SessionControl.Ticket ticket =
                    CONTROL.requestStart(System.currentTimeMillis());
            final boolean queued = submit(() -> {
                Boolean accepted = CONTROL.finishStart(
                        ticket,
                        log,
                        environment,
                        startSnapshot
                );
                if (accepted != null) onUi(() -> message(
                        accepted
                                ? "기기 안에 점검 기록을 시작했습니다."
                                : "점검 기록을 시작하지 못했습니다."
                ));
            });
            // If the queue rejects the start task, the requested session is stopped and its file
            // removed rather than left half-started.
            if (!queued) {
                CONTROL.stopAndDelete(log);
                message("점검 기록을 시작하지 못했습니다.");
            }
        });
        addButton(panel, "실패 상황 표시", () -> {
            // Gives a specific hint when no session exists; enqueueEvent still checks again,
            // including expiry.
            if (CONTROL.ticket() == null) {
                message("먼저 점검을 시작해 주세요.");
                return;
            }
            boolean queued = enqueueEvent(
                    RecentsDiagnosticLog.EventName.FAILURE_MARK,
                    activity.getIntent(),
                    -1,
                    accepted -> message(
                            accepted
                                    ? "실패 상황 표시를 남겼습니다."
                                    : "실패 상황 표시를 저장하지 못했습니다. 다시 확인해 주세요."
                    )
            );
            if (!queued) {
                message("표시를 저장하지 못했습니다. 점검 시작 여부를 확인한 뒤 다시 시도해 주세요.");
            }
        });
        addButton(panel, "보고서 공유", () -> {
            // The control dialog closes first; the report is built on the writer thread, and the
            // result dialog is shown back on the UI thread.
            dialogHolder[0].dismiss();
            submit(() -> {
                String report = log.report();
                onUi(() -> showReport(report));
            });
        });
        // Deletion needs confirmation; stopAndDelete then runs directly on the UI thread, not
        // through the writer queue.
        addButton(panel, "기록 삭제", () -> new AlertDialog.Builder(activity)
                .setTitle("점검 기록을 삭제할까요?")
                .setMessage("이 기기의 점검 기록만 삭제하고 기록을 중지합니다. 로그인·정산·알림 설정은 바뀌지 않습니다.")
                .setNegativeButton("취소", null)
                .setPositiveButton("삭제", (dialog, which) -> {
                    // Its result drives the toast: true confirms the deletion, false says the
                    // recording stopped but the file removal could not be confirmed.
                    boolean clean = CONTROL.stopAndDelete(log);
                    message(
                            clean
                                    ? "점검 기록을 삭제하고 중지했습니다."
                                    : "기록을 중지했지만 파일 삭제를 확인하지 못했습니다. 다시 삭제해 주세요."
                    );
                })
                .show());

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("최근 앱 실행 점검")
                .setView(scrolled(panel))
                .setNegativeButton("닫기", null)
                .create();
        dialogHolder[0] = dialog;
        dialog.show();
    }

    /**
     * Shows the report as selectable text, with copy-to-clipboard and a share chooser; either
     * action failing only shows a toast.
     */
    private void showReport(String report) {
        TextView content = new TextView(activity);
        content.setText(report);
        content.setTextIsSelectable(true);
        content.setTextSize(12.0f);
        content.setPadding(dp(14), dp(12), dp(14), dp(12));
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(content);
        new AlertDialog.Builder(activity)
                .setTitle("기기 안의 점검 보고서")
                .setView(scrollView)
                .setNegativeButton("닫기", null)
                .setPositiveButton("복사", (dialog, which) -> {
                    try {
                        ClipboardManager clipboard =
                                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(
                                ClipData.newPlainText("런정산 실행 점검", report)
                        );
                        message("정제된 점검 보고서를 복사했습니다.");
                    } catch (Exception error) {
                        message("복사하지 못했습니다.");
                    }
                })
                .setNeutralButton("보고서 공유", (dialog, which) -> {
                    try {
                        // A plain ACTION_SEND wrapped in a chooser lets the user pick the target
                        // app; nothing is sent automatically.
                        Intent send = new Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, report);
                        activity.startActivity(Intent.createChooser(send, "점검 보고서 공유"));
                    } catch (Exception error) {
                        message("공유 창을 열지 못했습니다.");
                    }
                })
                .show();
    }

    /**
     * Task id and root flag fall back to -1 and false if the activity calls throw. Example: on API
     * 28, or with taskId -1, it returns UNAVAILABLE without querying ActivityManager, because
     * RecentTaskInfo.isRunning needs API 29 (Q).
     */
    private RecentsDiagnosticLog.Snapshot snapshot(Intent intent, int finishedCount) {
        int taskId = -1;
        boolean taskRoot = false;
        try {
            taskId = activity.getTaskId();
            taskRoot = activity.isTaskRoot();
        } catch (Exception ignored) {
        }
        RecentsDiagnosticLog.IntentFields current = intentFields(intent);
        if (taskId < 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new RecentsDiagnosticLog.Snapshot(
                    taskId,
                    taskRoot,
                    finishedCount,
                    RecentsDiagnosticLog.TaskStatus.UNAVAILABLE,
                    false,
                    null,
                    null,
                    null,
                    null,
                    current,
                    null
            );
        }
        try {
            ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // getAppTasks lists only this app's tasks; the first one whose id matches the
            // activity's task provides base and top activities and the base intent.
            for (ActivityManager.AppTask appTask : manager.getAppTasks()) {
                ActivityManager.RecentTaskInfo info = appTask.getTaskInfo();
                if (info.taskId != taskId) continue;
                ComponentName base = info.baseActivity;
                ComponentName top = info.topActivity;
                return new RecentsDiagnosticLog.Snapshot(
                        taskId,
                        taskRoot,
                        finishedCount,
                        RecentsDiagnosticLog.TaskStatus.OK,
                        info.isRunning,
                        packageOf(base),
                        classOf(base),
                        packageOf(top),
                        classOf(top),
                        current,
                        intentFields(info.baseIntent)
                );
            }
            // No app task carried the activity's task id.
            return new RecentsDiagnosticLog.Snapshot(
                    taskId,
                    taskRoot,
                    finishedCount,
                    RecentsDiagnosticLog.TaskStatus.NOT_FOUND,
                    false,
                    null,
                    null,
                    null,
                    null,
                    current,
                    null
            );
        } catch (Exception error) {
            // Any failure while querying tasks is recorded as UNAVAILABLE while keeping the
            // current intent fields.
            return new RecentsDiagnosticLog.Snapshot(
                    taskId,
                    taskRoot,
                    finishedCount,
                    RecentsDiagnosticLog.TaskStatus.UNAVAILABLE,
                    false,
                    null,
                    null,
                    null,
                    null,
                    current,
                    null
            );
        }
    }

    /**
     * Keeps only the action, the component's package and class, and the flags, never extras or
     * data; returns null for a null intent or on any exception.
     */
    private static RecentsDiagnosticLog.IntentFields intentFields(Intent intent) {
        if (intent == null) return null;
        try {
            ComponentName component = intent.getComponent();
            return new RecentsDiagnosticLog.IntentFields(
                    intent.getAction(),
                    packageOf(component),
                    classOf(component),
                    intent.getFlags()
            );
        } catch (Exception error) {
            return null;
        }
    }

    private static String packageOf(ComponentName component) {
        return component == null ? null : component.getPackageName();
    }

    private static String classOf(ComponentName component) {
        return component == null ? null : component.getClassName();
    }

    /**
     * Converts dp to pixels with rounding, for example density 2.75 gives dp(44) = round(121.0) =
     * 121.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(18), dp(12), dp(18), dp(12));
        return layout;
    }

    private ScrollView scrolled(LinearLayout layout) {
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(layout);
        return scrollView;
    }

    /**
     * Each button fills the panel's width and sits below the previous one.
     */
    private void addButton(LinearLayout layout, String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(view -> action.run());
        layout.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Exceptions from the task are swallowed so that one failing write doesn't end the run on the
     * writer thread; false means execute rejected the task, for example because the 64-slot queue
     * is full.
     */
    private boolean submit(final Runnable action) {
        try {
            WRITER.execute(() -> {
                try {
                    action.run();
                } catch (Exception ignored) {
                }
            });
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Skips the action once the activity is finishing or destroyed, so late writer results never
     * raise toasts or dialogs on a dead activity.
     */
    private void onUi(final Runnable action) {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                try {
                    action.run();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Toasts must be shown from the UI thread, which is why writer-thread results reach this
     * method only through onUi.
     */
    private void message(String value) {
        Toast.makeText(activity, value, Toast.LENGTH_SHORT).show();
    }
}
