/*
 * Exercises the ZalbeTixFiles plugin's saveDocument and printHtml calls on a Robolectric-started
 * MainActivity. Calls go through AppTestSupport, and the tests answer the document picker through
 * the activity shadow. For saveDocument the tests check the picker intent, the written bytes,
 * cancellation, and rejection of file URIs, bad base64 and a second concurrent picker. For
 * printHtml a shadow PrintManager records the job instead of showing a dialog. The tests also
 * check that empty HTML and a second print are refused.
 */
package com.zalbetix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The Config entry installs the shadow, so every PrintManager.print call in these tests goes to
 * ShadowPrintService instead of the framework.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZalbeTixFilesPluginTest.ShadowPrintService.class)
public class ZalbeTixFilesPluginTest {
    /** Robolectric has no print service; the device's one takes the job and shows its dialog. */
    @Implements(PrintManager.class)
    public static class ShadowPrintService {
        /**
         * Static, so the values survive from the plugin's call until the test reads them, and
         * carry over between tests unless reset.
         */
        static String jobName;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            jobName = name;
            adapter = documentAdapter;
            // No PrintJob is returned, and nothing drives the captured adapter afterwards, so from
            // the plugin's side the job never finishes.
            return null;
        }
    }

    private MainActivity activity;

    @Before
    public void launch() {
        activity = AppTestSupport.start();
        // The recorded job name is static, so it is cleared before each test to stop a name from
        // an earlier test passing the assertion.
        ShadowPrintService.jobName = null;
    }

    private AppTestSupport.Call call(String method, JSObject data) {
        return AppTestSupport.call(activity, "ZalbeTixFiles", method, data);
    }

    /**
     * Every save uses the same name with a leading "../" and the PDF type, so each test also
     * checks how the name is cleaned.
     */
    private AppTestSupport.Call save(String base64) {
        return call("saveDocument", new JSObject()
                .put("dataBase64", base64).put("fileName", "../정산.pdf").put("mimeType", "application/pdf"));
    }

    /** Waits for the document picker and answers it as the user's choice would. */
    private void answerPicker(AppTestSupport.Call call, int resultCode, Uri uri) throws InterruptedException {
        // Stops waiting either when the picker starts or when the call has already finished
        // without opening one.
        AppTestSupport.await(() -> call.done() || shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The result intent carries the URI as its data, and for a cancel the test passes null
        // there.
        shadowOf(activity).receiveResult(picker.intent, resultCode, new Intent().setData(uri));
        AppTestSupport.await(call::done);
    }

    @Test
    public void saveDocumentWritesTheDecodedBytesToTheChosenDocument() throws Exception {
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Writes the plugin opens on this content URI land in the in-memory stream, so the bytes
        // can be compared afterwards.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        AppTestSupport.Call call = save("aGVsbG8=");
        AppTestSupport.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("application/pdf", picker.getType());
        // The suggested title drops the path: "../정산.pdf" becomes "_정산.pdf", so the picker never
        // sees a parent-directory reference.
        assertEquals("_정산.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        answerPicker(call, Activity.RESULT_OK, document);
        assertTrue(call.resolved.getBool("saved"));
        // The assertion shows that "aGVsbG8=" must decode to exactly the bytes of "hello".
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), written.toByteArray());
    }

    @Test
    public void saveDocumentCancelsRefusesAFileUriBadDataAndASecondPicker() throws Exception {
        AppTestSupport.Call first = save("aGVsbG8=");
        AppTestSupport.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // A second save made while the first picker is still pending finishes at once with a
        // rejection and opens no picker of its own.
        AppTestSupport.Call second = save("aGVsbG8=");
        AppTestSupport.await(second::done);
        assertNotNull(second.rejected);
        answerPicker(first, Activity.RESULT_CANCELED, null);
        assertTrue(first.resolved.getBool("cancelled"));

        AppTestSupport.Call file = save("aGVsbG8=");
        answerPicker(file, Activity.RESULT_OK, Uri.parse("file:///sdcard/report.pdf"));
        assertNotNull(file.rejected);

        // The four inputs are empty, seven characters long (not a multiple of four), containing a
        // character outside the base64 alphabet, and padding only.
        for (String bad : new String[] {"", "aGVsbG8", "a$==", "===="}) {
            AppTestSupport.Call call = save(bad);
            AppTestSupport.await(call::done);
            assertNotNull(bad, call.rejected);
        }
        // None of the refused calls left a picker intent behind.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void printHtmlHandsTheRenderedPageToThePrintService() throws Exception {
        AppTestSupport.Call call = call("printHtml", new JSObject().put("html", "<p>정산</p>").put("jobName", "정산 보고서"));
        AppTestSupport.await(call::done);
        assertTrue(call.resolved.getBool("presented"));
        assertEquals("정산 보고서", ShadowPrintService.jobName);
        assertNotNull(ShadowPrintService.adapter);
    }

    @Test
    public void printHtmlRefusesEmptyHtmlAndASecondPrintWhileOneIsOpen() throws Exception {
        // HTML made only of spaces counts as empty and is rejected.
        AppTestSupport.Call empty = call("printHtml", new JSObject().put("html", "  "));
        AppTestSupport.await(empty::done);
        assertNotNull(empty.rejected);

        AppTestSupport.Call first = call("printHtml", new JSObject().put("html", "<p>1</p>"));
        AppTestSupport.await(first::done);
        // The shadow never finishes the first job, so it is still open when the second call
        // arrives.
        AppTestSupport.Call second = call("printHtml", new JSObject().put("html", "<p>2</p>"));
        AppTestSupport.await(second::done);
        assertTrue(first.resolved.getBool("presented"));
        assertNotNull(second.rejected);
    }
}
