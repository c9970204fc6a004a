/*
 * Tests the recents diagnostic record in two ways: through the real dialog on a Robolectric
 * MainActivity, and directly against SessionControl with an in-memory Storage and a settable
 * clock. The in-memory storage refuses writes over 65536 bytes, so the full-record test sees
 * append refused by a failing write.
 */
package com.zalbetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class RecentsDiagnosticTest {
    private static final RecentsDiagnosticLog.Environment ENVIRONMENT =
            new RecentsDiagnosticLog.Environment("0.1.6", 7, "15", 35, "maker", "model");
    /**
     * The whole record, or null when there is none; tests read it directly to see what recover and
     * append left.
     */
    private byte[] stored;
    /**
     * The clock value that recover compares the stored start time against.
     */
    private long now;
    private final RecentsDiagnosticLog log = new RecentsDiagnosticLog(new RecentsDiagnosticLog.Storage() {
        @Override public byte[] read() { return stored; }
        @Override public void write(byte[] bytes) throws IOException {
            if (bytes.length > 65536) throw new IOException();
            stored = bytes;
        }
        @Override public void delete() { stored = null; }
    }, () -> now);
    private final RecentsDiagnosticLog.SessionControl control = new RecentsDiagnosticLog.SessionControl();

    /**
     * Depth-first search for a TextView whose text matches exactly; returns null when none does.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void clickInDialog(String text) {
        find(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), text).performClick();
    }

    private static void awaitToast(String text) throws InterruptedException {
        AppTestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Only the action varies, so the size test can grow each event with a long action string.
     */
    private static RecentsDiagnosticLog.Snapshot snapshot(String action) {
        return new RecentsDiagnosticLog.Snapshot(3, true, 0, RecentsDiagnosticLog.TaskStatus.OK, true,
                "com.zalbetix.app", "com.zalbetix.app.MainActivity", null, null,
                new RecentsDiagnosticLog.IntentFields(action, null, null, 0x10000000), null);
    }

    /**
     * Starts and records a session at the given time, replacing whatever record the storage held.
     */
    private RecentsDiagnosticLog.SessionControl.Ticket started(long at) {
        RecentsDiagnosticLog.SessionControl.Ticket ticket = control.requestStart(at);
        assertTrue(control.finishStart(ticket, log, ENVIRONMENT, snapshot(null)));
        return ticket;
    }

    @Test
    public void diagnosticDialogRecordsMarksReportsSharesAndDeletes() throws Exception {
        MainActivity activity = AppTestSupport.start();
        RecentsDiagnosticController controller = new RecentsDiagnosticController(activity);
        controller.attachButton();
        View button = find(activity.findViewById(android.R.id.content), "실행 점검");

        // Marking a failure before any session is refused with a toast; the session is then
        // started and a RESUME recorded, so the report holds two events.
        button.performClick();
        clickInDialog("실패 상황 표시");
        awaitToast("먼저 점검을 시작해 주세요.");
        clickInDialog("새 점검 시작");
        awaitToast("기기 안에 점검 기록을 시작했습니다.");
        controller.record(RecentsDiagnosticLog.EventName.RESUME, activity.getIntent(), 0);
        clickInDialog("실패 상황 표시");
        awaitToast("실패 상황 표시를 남겼습니다.");

        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        clickInDialog("보고서 공유");
        // The share item opens a new dialog; the loop waits until the latest dialog is no longer
        // the menu.
        AppTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        // The report text is the first child of the report dialog's view.
        String text = ((TextView) ((ViewGroup) shadowOf(report).getView()).getChildAt(0)).getText().toString();
        assertTrue(text, text.contains("RESUME") && text.contains("FAILURE_MARK"));
        // The neutral button shares and the positive button copies; both must carry the exact
        // report text.
        report.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(text, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        button.performClick();
        clickInDialog("기록 삭제");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("점검 기록을 삭제하고 중지했습니다.");
        // Deleting also removes the record file from the no-backup directory.
        assertFalse(new File(activity.getNoBackupFilesDir(), "recents-diagnostic-v1.bin").exists());
    }

    @Test
    public void recoverKeepsASessionUnder24HoursAndDropsExpiredFutureOrCorruptRecords() {
        // Started at 1000 and checked one millisecond short of a day, the record is kept.
        started(1_000);
        now = 1_000 + 86_399_999L;
        RecentsDiagnosticLog.SessionControl recovered = new RecentsDiagnosticLog.SessionControl();
        recovered.recover(log);
        assertEquals(1_000, recovered.ticket().startedAt);

        // Exactly a day old, and one millisecond before the start, are both dropped, and recover
        // deletes the record.
        for (long clock : new long[] {1_000 + 86_400_000L, 999}) {
            started(1_000);
            now = clock;
            recovered = new RecentsDiagnosticLog.SessionControl();
            recovered.recover(log);
            assertNull(recovered.ticket());
            assertNull(stored);
        }

        // Three bytes are too short for the version int, so parsing fails, recover deletes the
        // record and report shows the no-record text.
        stored = new byte[] {1, 2, 3};
        recovered = new RecentsDiagnosticLog.SessionControl();
        recovered.recover(log);
        assertNull(recovered.ticket());
        assertNull(stored);
        assertEquals("저장된 점검 기록이 없습니다.", log.report());
    }

    @Test
    public void aSupersededTicketIsNeitherStartedNorAppended() {
        // old is issued first and then superseded by current before it could finish.
        RecentsDiagnosticLog.SessionControl.Ticket old = control.requestStart(1);
        RecentsDiagnosticLog.SessionControl.Ticket current = started(2);
        assertNull(control.finishStart(old, log, ENVIRONMENT, snapshot(null)));
        assertFalse(control.append(old, log, RecentsDiagnosticLog.EventName.STOP, snapshot(null), 3));
        assertTrue(control.append(current, log, RecentsDiagnosticLog.EventName.STOP, snapshot(null), 3));
        assertTrue(control.stopAndDelete(log));
        // After stopAndDelete, even the current ticket is refused.
        assertFalse(control.append(current, log, RecentsDiagnosticLog.EventName.STOP, snapshot(null), 4));
    }

    @Test
    public void aFullRecordRefusesAnEvent() {
        RecentsDiagnosticLog.SessionControl.Ticket ticket = started(0);
        // A 20000-char ASCII action makes each PAUSE event 20084 bytes, over a 122-byte header, so
        // three events make 60374 bytes and a fourth would make 80458.
        String action = new String(new char[20_000]).replace('\0', 'a');
        int appended = 0;
        while (control.append(ticket, log, RecentsDiagnosticLog.EventName.PAUSE, snapshot(action), 5)) appended++;
        // A fourth event would take the record past 65536 bytes.
        assertEquals(3, appended);
        assertTrue(stored.length <= 65536);
        // The report counts only the three stored events.
        assertTrue(log.report().contains("기록된 사건: 3개"));
    }
}
