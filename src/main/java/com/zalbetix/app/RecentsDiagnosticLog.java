/*
 * Keeps one diagnostic session as a binary record in a Storage and turns it back into readable
 * text. SessionControl owns the live session. requestStart issues a Ticket, finishStart writes the
 * header (version, start time, environment, start snapshot), and each append reads the whole
 * record, checks that it parses and writes it back with one event added. A ticket that is no
 * longer current is ignored everywhere. recover rebuilds the ticket from a stored record younger
 * than SESSION_MILLIS, and stopAndDelete ends the session. The format has no field tags, so parse
 * and the write and read helpers must keep the same field order.
 */
package com.zalbetix.app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.LongSupplier;

/**
 * The on-device record of one recents launch diagnostic session. The record is a small binary
 * file: a version mark, the session start, the environment, the start snapshot, then one entry per
 * event. Only task state and the intent's action, component and flags are stored; names, URLs,
 * extras and data URIs never are.
 */
final class RecentsDiagnosticLog {
    /**
     * Written first by finishStart and checked first by parse; a record whose first int differs is
     * rejected as unreadable, and recover then deletes it.
     */
    private static final int VERSION = 0x52440001;
    /** 24 × 60 × 60 × 1000 ms: the session length the controller and recover both hold to. */
    static final long SESSION_MILLIS = 86400000L;

    /**
     * Holds the single record as one byte array; append rewrites the whole array each time, so
     * write has to replace what read returned rather than add to it.
     */
    interface Storage {
        /** Returns null when there is no record. */
        byte[] read() throws IOException;

        /**
         * A failing write makes finishStart drop the session and makes append return false.
         */
        void write(byte[] bytes) throws IOException;

        /**
         * Called by recover on an old or unreadable record, by a failed finishStart and by
         * stopAndDelete; it declares no exception, so stopAndDelete reads back afterwards to
         * confirm.
         */
        void delete();
    }

    /**
     * Stored as its ordinal in one byte, so reordering or inserting names changes what stored
     * records decode to; an ordinal past the last name throws ArrayIndexOutOfBoundsException in
     * parse, which callers catch as an unreadable record.
     */
    enum EventName { START, RESUME, PAUSE, STOP, DESTROY, NEW_INTENT_ENTER, NEW_INTENT, FAILURE_MARK }

    /**
     * Also stored by ordinal, once per snapshot, under the same ordering rule as EventName.
     */
    enum TaskStatus { OK, NOT_FOUND, UNAVAILABLE }

    /**
     * Written once in the header, between the start time and the start snapshot; its strings may
     * be null, which writeText marks with a false byte.
     */
    static final class Environment {
        final String appVersion;
        final int appVersionCode;
        final String release;
        final int sdk;
        final String manufacturer;
        final String model;

        Environment(String appVersion, int appVersionCode, String release, int sdk, String manufacturer, String model) {
            this.appVersion = appVersion;
            this.appVersionCode = appVersionCode;
            this.release = release;
            this.sdk = sdk;
            this.manufacturer = manufacturer;
            this.model = model;
        }
    }

    /**
     * The whole object may be null, which writeIntent stores as a single false byte; its strings
     * may be null too.
     */
    static final class IntentFields {
        final String action;
        final String componentPackage;
        final String componentClass;
        final int flags;

        IntentFields(String action, String componentPackage, String componentClass, int flags) {
            this.action = action;
            this.componentPackage = componentPackage;
            this.componentClass = componentClass;
            this.flags = flags;
        }
    }

    /**
     * Task state captured at session start and at each event; field order here is the write order
     * in writeSnapshot and the argument order in readSnapshot.
     */
    static final class Snapshot {
        final int taskId;
        final boolean taskRoot;
        final int finishedCount;
        final TaskStatus taskStatus;
        final boolean running;
        final String basePackage;
        final String baseClass;
        final String topPackage;
        final String topClass;
        final IntentFields intent;
        final IntentFields baseIntent;

        Snapshot(
                int taskId,
                boolean taskRoot,
                int finishedCount,
                TaskStatus taskStatus,
                boolean running,
                String basePackage,
                String baseClass,
                String topPackage,
                String topClass,
                IntentFields intent,
                IntentFields baseIntent
        ) {
            this.taskId = taskId;
            this.taskRoot = taskRoot;
            this.finishedCount = finishedCount;
            this.taskStatus = taskStatus;
            this.running = running;
            this.basePackage = basePackage;
            this.baseClass = baseClass;
            this.topPackage = topPackage;
            this.topClass = topClass;
            this.intent = intent;
            this.baseIntent = baseIntent;
        }
    }

    /**
     * The running session, shared by every controller. Its methods run on the UI thread and on the
     * single writer thread, so they hold the lock across their reads and writes: a record deleted
     * by stopAndDelete can't be written again by an append that was already running.
     */
    static final class SessionControl {
        /**
         * Callers compare tickets by reference against current, so two tickets with the same
         * startedAt are still different sessions.
         */
        static final class Ticket {
            final long startedAt;

            Ticket(long startedAt) {
                this.startedAt = startedAt;
            }
        }

        /**
         * Null when no session runs; each requestStart replaces it, which makes every earlier
         * ticket stale.
         */
        private Ticket current;
        /** False between requestStart and its finishStart, while the ticket has no record yet. */
        private boolean recorded;

        /**
         * Does nothing while a session is already held. A record is kept only if its start is not
         * in the future and is less than SESSION_MILLIS old; anything else, including a record
         * that fails to read or parse, falls through to the delete.
         */
        synchronized void recover(RecentsDiagnosticLog log) {
            if (current != null) return;
            try {
                byte[] bytes = log.storage.read();
                if (bytes == null) return;
                long startedAt = parse(bytes).startedAt;
                long now = log.clock.getAsLong();
                // Example: a record started at 1000 is kept at now = 1000 + 86399999, but not at
                // 1000 + 86400000 (a full day) or at 999 (before the start).
                if (startedAt <= now && now - startedAt < SESSION_MILLIS) {
                    current = new Ticket(startedAt);
                    recorded = true;
                    return;
                }
            } catch (IOException | RuntimeException ignored) {
            }
            // Reached for an expired, future-dated or unreadable record; a missing record returned
            // earlier without deleting.
            log.storage.delete();
        }

        synchronized Ticket ticket() {
            return current;
        }

        /**
         * Makes the new ticket current at once, so any finishStart or append still holding an
         * older ticket is refused from here on; recorded stays false until finishStart writes the
         * header, so appends on the new ticket wait for it.
         */
        synchronized Ticket requestStart(long now) {
            current = new Ticket(now);
            recorded = false;
            return current;
        }

        /**
         * Returns null for a superseded ticket, so the caller can tell a stale start from a failed
         * one (false).
         */
        synchronized Boolean finishStart(
                Ticket ticket,
                RecentsDiagnosticLog log,
                Environment environment,
                Snapshot startSnapshot
        ) {
            if (ticket != current) return null;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes);
                output.writeInt(VERSION);
                output.writeLong(ticket.startedAt);
                writeText(output, environment.appVersion);
                output.writeInt(environment.appVersionCode);
                writeText(output, environment.release);
                output.writeInt(environment.sdk);
                writeText(output, environment.manufacturer);
                writeText(output, environment.model);
                writeSnapshot(output, startSnapshot);
                // Overwrites any previous record, dropping its events.
                log.storage.write(bytes.toByteArray());
                recorded = true;
                return true;
            } catch (IOException | RuntimeException error) {
                // A failed write clears the session and removes any partial record, so later
                // appends on this ticket are refused.
                current = null;
                log.storage.delete();
                return false;
            }
        }

        /**
         * Refused with false for a stale ticket, before finishStart has recorded, when the record
         * is gone, when it no longer parses, or when the grown record can't be written; no refusal
         * throws.
         */
        synchronized boolean append(
                Ticket ticket,
                RecentsDiagnosticLog log,
                EventName event,
                Snapshot snapshot,
                long at
        ) {
            if (ticket != current || !recorded) return false;
            try {
                byte[] stored = log.storage.read();
                if (stored == null) return false;
                // Parsed only to check that the stored bytes are a whole, valid record before more
                // is added; the result is discarded.
                parse(stored);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes);
                // The event goes after the existing bytes; parse reads events until the bytes run
                // out, so no event count is stored.
                output.write(stored);
                // One byte holding the ordinal, read back with readUnsignedByte.
                output.writeByte(event.ordinal());
                output.writeLong(at);
                writeSnapshot(output, snapshot);
                // The storage refuses more than 65536 bytes, so a full record refuses the event.
                log.storage.write(bytes.toByteArray());
                return true;
            } catch (IOException | RuntimeException error) {
                return false;
            }
        }

        /** Returns whether the record is really gone. */
        synchronized boolean stopAndDelete(RecentsDiagnosticLog log) {
            // Clearing current first makes any ticket held by a caller stale, so an append waiting
            // on the lock is refused once it runs.
            current = null;
            recorded = false;
            log.storage.delete();
            try {
                // A read that still returns bytes means the delete did not take effect.
                return log.storage.read() == null;
            } catch (IOException error) {
                return false;
            }
        }
    }

    private static final class Event {
        EventName name;
        long at;
        Snapshot snapshot;
    }

    /**
     * What parse returns: the header fields and the events in stored order.
     */
    private static final class Record {
        long startedAt;
        Environment environment;
        Snapshot startSnapshot;
        final List<Event> events = new ArrayList<>();
    }

    private final Storage storage;
    /**
     * Read only by recover, to judge a stored record's age.
     */
    private final LongSupplier clock;

    RecentsDiagnosticLog(Storage storage, LongSupplier clock) {
        this.storage = storage;
        this.clock = clock;
    }

    /** The stored record as readable text for the report dialog. */
    String report() {
        Record record;
        try {
            byte[] bytes = storage.read();
            // A missing record and one that fails to read or parse give two different fixed
            // messages instead of an exception.
            if (bytes == null) return "저장된 점검 기록이 없습니다.";
            record = parse(bytes);
        } catch (IOException | RuntimeException error) {
            return "점검 기록을 읽지 못했습니다.";
        }
        // SimpleDateFormat is not thread-safe, so one is made per call; it uses the JVM's default
        // zone, shown by the Z offset.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.ROOT);
        Environment environment = record.environment;
        StringBuilder text = new StringBuilder("최근 앱 실행 점검 보고서\n")
                .append("앱 버전: ").append(environment.appVersion)
                .append(" (").append(environment.appVersionCode).append(")\n")
                .append("Android: ").append(environment.release)
                .append(" (SDK ").append(environment.sdk).append(")\n")
                .append("기기: ").append(environment.manufacturer)
                .append(' ').append(environment.model).append('\n')
                .append("점검 시작: ").append(format.format(new Date(record.startedAt))).append('\n');
        describe(text, record.startSnapshot);
        text.append("기록된 사건: ").append(record.events.size()).append("개\n");
        for (Event event : record.events) {
            // Example: an event 65432 ms after the start prints as +65.432, seconds from / 1000
            // and the zero-padded milliseconds from % 1000.
            long elapsed = event.at - record.startedAt;
            text.append('\n').append(String.format(
                    Locale.ROOT, "+%d.%03d초 %s\n", elapsed / 1000, elapsed % 1000, event.name));
            describe(text, event.snapshot);
        }
        return text.toString();
    }

    private static void describe(StringBuilder text, Snapshot snapshot) {
        text.append("  작업: ").append(snapshot.taskId)
                .append(snapshot.taskRoot ? " (루트)" : " (루트 아님)")
                .append(", 종료된 화면: ").append(snapshot.finishedCount).append('\n')
                .append("  작업 상태: ").append(snapshot.taskStatus)
                .append(", 실행 중: ").append(snapshot.running ? "예" : "아니요").append('\n')
                .append("  기본 화면: ").append(component(snapshot.basePackage, snapshot.baseClass)).append('\n')
                .append("  맨 위 화면: ").append(component(snapshot.topPackage, snapshot.topClass)).append('\n')
                .append("  인텐트: ").append(intent(snapshot.intent)).append('\n')
                .append("  작업 기본 인텐트: ").append(intent(snapshot.baseIntent)).append('\n');
    }

    private static String component(String packageName, String className) {
        // Prints - only when both parts are null; a single null part prints as the text null on
        // its side of the slash.
        return packageName == null && className == null ? "-" : packageName + "/" + className;
    }

    private static String intent(IntentFields fields) {
        if (fields == null) return "-";
        // Flags print as unsigned hex, e.g. 0x10000000 prints as flags=0x10000000.
        return "action=" + fields.action
                + ", component=" + component(fields.componentPackage, fields.componentClass)
                + ", flags=0x" + Integer.toHexString(fields.flags);
    }

    /**
     * Reads fields in the order finishStart and append write them. Truncated input throws
     * EOFException from DataInputStream and a bad ordinal throws ArrayIndexOutOfBoundsException;
     * callers catch both.
     */
    private static Record parse(byte[] bytes) throws IOException {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes));
        if (input.readInt() != VERSION) throw new IOException();
        Record record = new Record();
        record.startedAt = input.readLong();
        // Java evaluates constructor arguments left to right, which here is the stored order.
        record.environment = new Environment(
                readText(input),
                input.readInt(),
                readText(input),
                input.readInt(),
                readText(input),
                readText(input)
        );
        record.startSnapshot = readSnapshot(input);
        // available() on a ByteArrayInputStream counts the unread bytes exactly, so the loop stops
        // at the array's end; an event cut short throws instead.
        while (input.available() > 0) {
            Event event = new Event();
            event.name = EventName.values()[input.readUnsignedByte()];
            event.at = input.readLong();
            event.snapshot = readSnapshot(input);
            record.events.add(event);
        }
        return record;
    }

    private static void writeSnapshot(DataOutputStream output, Snapshot snapshot) throws IOException {
        output.writeInt(snapshot.taskId);
        output.writeBoolean(snapshot.taskRoot);
        output.writeInt(snapshot.finishedCount);
        output.writeByte(snapshot.taskStatus.ordinal());
        output.writeBoolean(snapshot.running);
        writeText(output, snapshot.basePackage);
        writeText(output, snapshot.baseClass);
        writeText(output, snapshot.topPackage);
        writeText(output, snapshot.topClass);
        writeIntent(output, snapshot.intent);
        writeIntent(output, snapshot.baseIntent);
    }

    private static Snapshot readSnapshot(DataInputStream input) throws IOException {
        // Arguments are evaluated left to right, matching the write order in writeSnapshot.
        return new Snapshot(
                input.readInt(),
                input.readBoolean(),
                input.readInt(),
                TaskStatus.values()[input.readUnsignedByte()],
                input.readBoolean(),
                readText(input),
                readText(input),
                readText(input),
                readText(input),
                readIntent(input),
                readIntent(input)
        );
    }

    private static void writeIntent(DataOutputStream output, IntentFields fields) throws IOException {
        // The presence mark comes before any field and is checked first by readIntent.
        output.writeBoolean(fields != null);
        if (fields == null) return;
        writeText(output, fields.action);
        writeText(output, fields.componentPackage);
        writeText(output, fields.componentClass);
        output.writeInt(fields.flags);
    }

    private static IntentFields readIntent(DataInputStream input) throws IOException {
        if (!input.readBoolean()) return null;
        return new IntentFields(readText(input), readText(input), readText(input), input.readInt());
    }

    /** A null string is stored as a false mark with no text. */
    private static void writeText(DataOutputStream output, String value) throws IOException {
        output.writeBoolean(value != null);
        // writeUTF takes at most 65535 encoded bytes and throws UTFDataFormatException beyond
        // that, which finishStart and append catch as an IOException.
        if (value != null) output.writeUTF(value);
    }

    private static String readText(DataInputStream input) throws IOException {
        return input.readBoolean() ? input.readUTF() : null;
    }
}
