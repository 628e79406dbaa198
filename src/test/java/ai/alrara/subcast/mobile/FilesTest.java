/*
 * Tests the mobile plug-in's file commands: reading text through content, file and missing paths,
 * sharing a file or a text, saving a photo, printing HTML to PDF, and setting the bar appearance.
 * Each test starts the activity first, because the fixture files go into its cache directory.
 * Answers come back on callback 1 and errors on id 2, as AppTest's invoke sets them.
 */
package ai.alrara.subcast.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.alrara.subcast.mobileplugin.MobilePlugin;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowInsetsController;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class FilesTest extends AppTest {
    /**
     * Writes the text as UTF-8 into the cache directory and returns the file; it reads activity,
     * so it works only after start.
     */
    private File file(String name, String text) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void readTextFileReadsContentAndFileUris() throws Exception {
        start(null);
        File file = file("feeds.opml", "<opml>é</opml>");
        // The content URI uses the app's FileProvider authority, and AppTest clears the provider's
        // cached roots before every test so they match this test's directories.
        Uri content = FileProvider.getUriForFile(activity, "ai.alrara.subcast.mobile.fileprovider", file);
        invoke("readTextFile", new JSONObject().put("url", content.toString()).toString());
        assertEquals("<opml>é</opml>", ((JSONObject) answer(1)).get("text"));
        invoke("readTextFile", new JSONObject().put("url", Uri.fromFile(file).toString()).toString());
        assertEquals("<opml>é</opml>", ((JSONObject) answer(1)).get("text"));
        // A plain path to a missing file fails on error id 2, and the message names the path that
        // was tried.
        invoke("readTextFile", new JSONObject().put("url", file.getPath() + ".missing").toString());
        assertTrue(((String) answer(2)).contains("feeds.opml.missing"));
    }

    @Test
    public void shareOpensTheShareSheetForAFileOrAText() throws Exception {
        start(null);
        File file = file("episode notes.txt", "notes");
        // Sharing a path opens a chooser with the given title around a text/plain SEND intent; the
        // intent grants read permission on a stream URI that reads back the file's bytes.
        invoke("share", new JSONObject().put("path", file.getPath()).put("title", "Share notes").toString());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share notes", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("notes", new String(activity.getContentResolver().openInputStream(stream).readAllBytes()));

        // Sharing only a text puts it in EXTRA_TEXT, and with neither a path nor a text the
        // command fails with a fixed message.
        invoke("share", "{\"text\":\"https://ex.org/feed.xml\"}");
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("https://ex.org/feed.xml", send.getStringExtra(Intent.EXTRA_TEXT));
        invoke("share", "{}");
        assertEquals("Nothing to share: give a path or a text", answer(2));
    }

    @Test
    public void savePhotoCopiesTheImageIntoPictures() throws Exception {
        start(null);
        File photo = file("cover.png", "png bytes");
        // The answer holds a URI for the saved copy, and reading it back gives the same bytes.
        invoke("savePhoto", new JSONObject().put("path", photo.getPath()).toString());
        Uri uri = Uri.parse(((JSONObject) answer(1)).getString("uri"));
        assertEquals("png bytes", new String(activity.getContentResolver().openInputStream(uri).readAllBytes()));
    }

    @Test
    public void exportPdfPrintsThePageOnceLoaded() throws Exception {
        start(null);
        // The HTML loads into the plug-in's print WebView, and no answer is sent until that page
        // finishes; after that, callback 1 gets an empty object.
        invoke("exportPdf", "{\"html\":\"<h1>Show notes</h1>\",\"title\":\"Notes\"}");
        WebView page = MobilePlugin.Companion.getInstance().getPrintWebView();
        assertEquals("<h1>Show notes</h1>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertNull(answer(1));
        page.getWebViewClient().onPageFinished(page, "about:blank");
        assertEquals(0, ((JSONObject) answer(1)).length());
    }

    @Test
    public void setAppearanceSetsTheBarIcons() throws Exception {
        start(null);
        WindowInsetsController bars = activity.getWindow().getInsetsController();
        // "dark" clears the light-status flag, "light" sets it, and an unknown mode fails with an
        // error that names the mode.
        invoke("setAppearance", "{\"mode\":\"dark\"}");
        assertEquals(0, bars.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        invoke("setAppearance", "{\"mode\":\"light\"}");
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
            bars.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        invoke("setAppearance", "{\"mode\":\"sepia\"}");
        assertEquals("Unknown appearance mode sepia", answer(2));
    }
}
