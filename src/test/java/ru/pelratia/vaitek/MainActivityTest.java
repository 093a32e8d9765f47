/*
 * Drives MainActivity under Robolectric the way its page does. The test calls the "VAitek"
 * JavaScript interface by reflection, runs the main looper, and reads back the JSON state the
 * activity last passed to evaluateJavascript. Each test gets a fresh activity, WebView shadow and
 * main looper shadow from start(). Tests that need a working model write a TinyModel file first.
 * Document-picker results are answered from the Picked provider, which is registered under the
 * authority "picked" before the activity is built. Background work runs in real time, so settled()
 * mixes simulated 700 ms poll steps with real sleeps until the engine is idle.
 */
package ru.pelratia.vaitek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** The jobs, through MainActivity and the bridge as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Catalog id whose model file catalogFile() names: the download test checks that this id's
     * request lands there, and openModel reads that file.
     */
    private static final String ID = "qwen2.5-0.5b";

    /**
     * Kept so leavingUnloadsTheModel can drive the lifecycle through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView web;
    /**
     * Main looper shadow: idling it runs posted bridge work and advances simulated time for the
     * state poll.
     */
    private ShadowLooper main;

    @Before
    public void start() {
        Robolectric.setupContentProvider(Picked.class, "picked");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // web() expects the WebView to be the first child of the content view; any other layout
        // makes the cast or lookup fail.
        web = shadowOf(web(activity));
        main = shadowOf(Looper.getMainLooper());
    }

    private static WebView web(Activity activity) {
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the bridge as the page does, then lets the posted work run. */
    private void call(String name, String... args) throws Exception {
        bridge(name, args);
        main.idle();
    }

    private void bridge(String name, String... args) throws Exception {
        Object bridge = web.getJavascriptInterface("VAitek");
        // Bridge methods take either no argument or one String, so a call with two or more
        // arguments finds no matching method.
        Method method = bridge.getClass().getMethod(name, args.length == 0 ? new Class<?>[0] : new Class<?>[] {String.class});
        // Invoking a public method through reflection fails if its declaring class is not public,
        // so access is forced.
        method.setAccessible(true);
        method.invoke(bridge, (Object[]) args);
    }

    /** The state last pushed to the page after the 700 ms poll. */
    private JSONObject state() throws Exception {
        // Advancing simulated time by one poll period makes the activity push a fresh state before
        // it is read.
        main.idleFor(Duration.ofMillis(700));
        return pushed();
    }

    private JSONObject pushed() throws Exception {
        String js = web.getLastEvaluatedJavascript();
        // Keeps the text between the first '(' and the last ')' of the last script, so a call like
        // f({"busy":false}) yields {"busy":false}.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Polls until the engine is done with the model load or the reply (a started one has text). */
    private JSONObject settled() throws Exception {
        JSONObject state = state();
        // Waits for up to 300 rounds while a model is loading, the engine is busy, or a reply has
        // started but shows no text. After the last round it returns the state as it is, so a
        // stuck engine surfaces as a failing assertion in the caller.
        for (int i = 0; i < 300 && (state.getBoolean("loadingModel") || state.getBoolean("busy") || replying(state)); i++) {
            // A real sleep, because idling the looper moves only simulated time and does not let
            // background work progress.
            Thread.sleep(20);
            state = state();
        }
        return state;
    }

    private static boolean replying(JSONObject state) throws Exception {
        JSONArray messages = state.getJSONArray("messages");
        // Example: messages [user "Hi", assistant ""] with error "" counts as replying; any error,
        // or no messages, ends the wait.
        return messages.length() > 0 && state.getString("error").isEmpty()
                && messages.getJSONObject(messages.length() - 1).getString("text").isEmpty();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private void wifi() {
        // Marks the active network as Wi-Fi; without this call the pushed state reports wifi false
        // and downloads are refused.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private File catalogFile() {
        // The file that a download of ID writes to and that openModel(ID) loads.
        return new File(activity.getExternalFilesDir("models"), "qwen2.5-0.5b-instruct-q4_k_m.gguf");
    }

    private void openCatalogModel() throws Exception {
        // A valid tiny model, so openModel succeeds and send can produce a reply.
        TinyModel.write(catalogFile());
        call("openModel", ID);
        settled();
    }

    /** Answers the document picker with a file of the picked provider. */
    private void pick(String name, byte[] content) throws Exception {
        // The file is written first, because the provider opens cache files by name when the
        // activity reads the picked URI.
        Files.write(new File(activity.getCacheDir(), name).toPath(), content);
        // Needs a picker started by an earlier pickModel or pickFile call; the action must be
        // ACTION_OPEN_DOCUMENT.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked/" + name)));
        main.idle();
    }

    @Test
    public void startServesThePageAndPushesTheCatalog() throws Exception {
        String url = web.getLastLoadedUrl();
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", url);
        // Asks the activity's WebViewClient for the start URL, as the WebView would, to check that
        // the page comes from the app's assets.
        WebResourceResponse page = web.getWebViewClient().shouldInterceptRequest(web(activity),
                new android.webkit.WebResourceRequest() {
                    public Uri getUrl() { return Uri.parse(url); }
                    public boolean isForMainFrame() { return true; }
                    public boolean isRedirect() { return false; }
                    public boolean hasGesture() { return false; }
                    public String getMethod() { return "GET"; }
                    public java.util.Map<String, String> getRequestHeaders() { return null; }
                });
        assertEquals("text/html", page.getMimeType());
        // The served page must contain the call that tells the activity the page is ready.
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("VAitek.ready()"));
        JSONObject state = state();
        // The catalog pushed at start has three models; none is downloaded yet and Wi-Fi is off by
        // default.
        assertEquals(3, state.getJSONArray("models").length());
        assertFalse(state.getJSONArray("models").getJSONObject(0).getBoolean("ready"));
        assertFalse(state.getBoolean("wifi"));
    }

    @Test
    public void downloadOnWifiShowsProgressThenTheReadyModel() throws Exception {
        wifi();
        call("download", ID);
        DownloadManager.Request request = downloads().getRequest(0);
        assertTrue(shadowOf(request).getUri().toString().endsWith("/qwen2.5-0.5b-instruct-q4_k_m.gguf"));
        // The request must write straight into the model's file in the app's external models
        // folder.
        assertEquals(Uri.fromFile(catalogFile()), shadowOf(request).getDestination());
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        shadowOf(request).setBytesSoFar(100);
        shadowOf(request).setTotalSize(1000);
        // DownloadManager writes into the model's own file while it runs.
        Files.write(catalogFile().toPath(), new byte[4096]);
        JSONObject running = state();
        // A 4096-byte file of zeros exists while the download runs, but the model is still not
        // ready, so ready depends on more than the file existing.
        assertFalse(running.getJSONArray("models").getJSONObject(0).getBoolean("ready"));
        JSONObject download = running.getJSONObject("download");
        assertTrue(download.getBoolean("active"));
        assertEquals(ID, download.getString("id"));
        // got and total are copied from the request's bytes so far and total size.
        assertEquals(100, download.getLong("got"));
        assertEquals(1000, download.getLong("total"));

        // Replacing the file with a loadable model before reporting success lets the model turn
        // ready.
        TinyModel.write(catalogFile());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        JSONObject state = state();
        assertTrue(state.getJSONArray("models").getJSONObject(0).getBoolean("ready"));
        assertFalse(state.getJSONObject("download").getBoolean("active"));
        assertEquals("", state.getString("error"));
    }

    @Test
    public void failedDownloadShowsTheError() throws Exception {
        wifi();
        call("download", ID);
        // A failed request must set an error, end the download and leave the model not ready.
        shadowOf(downloads().getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
        JSONObject state = state();
        assertNotEquals("", state.getString("error"));
        assertFalse(state.getJSONObject("download").getBoolean("active"));
        assertFalse(state.getJSONArray("models").getJSONObject(0).getBoolean("ready"));
    }

    @Test
    public void downloadOffWifiOrOfAnUnknownIdRequestsNothing() throws Exception {
        call("download", ID);
        // Off Wi-Fi the error names Wi-Fi; an unknown id then gives a different, non-empty error.
        String offWifi = state().getString("error");
        assertTrue(offWifi.contains("Wi-Fi"));
        wifi();
        call("download", "no-such-model");
        String unknown = state().getString("error");
        assertNotEquals("", unknown);
        assertNotEquals(offWifi, unknown);
        // Neither refusal enqueues a request with DownloadManager.
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void cancelRemovesTheRequest() throws Exception {
        wifi();
        call("download", ID);
        // The download must show as active before cancelling, so the later check proves cancel
        // ended it.
        shadowOf(downloads().getRequest(0)).setStatus(DownloadManager.STATUS_RUNNING);
        assertTrue(state().getJSONObject("download").getBoolean("active"));
        call("cancelDownload");
        // Cancel removes the request from DownloadManager, not only from the pushed state.
        assertEquals(0, downloads().getRequestCount());
        assertFalse(state().getJSONObject("download").getBoolean("active"));
    }

    @Test
    public void openCatalogModelShowsLoadingThenItsTitle() throws Exception {
        TinyModel.write(catalogFile());
        // bridge, not call, so the looper has not yet run the posted openModel work.
        bridge("openModel", ID);
        // Only the posted call runs, so the state is read before the load can end.
        main.runOneTask();
        JSONObject loading = pushed();
        assertTrue(loading.getBoolean("loadingModel"));
        // The catalog title is shown while the load is still running.
        assertEquals("Qwen2.5 0.5B Instruct", loading.getString("loadedTitle"));
        JSONObject loaded = settled();
        assertFalse(loaded.getBoolean("loadingModel"));
        assertEquals(ID, loaded.getString("loadedId"));
        assertEquals("", loaded.getString("error"));
    }

    @Test
    public void openModelErrorsLeaveNoModelLoaded() throws Exception {
        // Failures are checked in order: unknown id, file not downloaded, then a file of zeros
        // that cannot be loaded.
        call("openModel", "no-such-model");
        assertEquals("Нет такой модели в каталоге.", state().getString("error"));
        call("openModel", ID);
        assertEquals("Сначала скачайте модель или откройте свой файл .gguf.", state().getString("error"));
        Files.write(catalogFile().toPath(), new byte[4096]);
        call("openModel", ID);
        JSONObject state = settled();
        assertEquals("Не удалось открыть модель.", state.getString("error"));
        // A failed load leaves loadedId null.
        assertTrue(state.isNull("loadedId"));
        // With no model loaded, send sets an error instead of starting a reply.
        call("send", "Привет");
        assertEquals("Сначала откройте модель.", settled().getString("error"));
    }

    @Test
    public void pickedGgufLoadsThroughItsDescriptor() throws Exception {
        call("pickModel");
        File model = new File(activity.getCacheDir(), "my.GGUF");
        TinyModel.write(model);
        // Reads the model bytes back and lets pick rewrite the same cache file, which the provider
        // then serves.
        pick("my.GGUF", Files.readAllBytes(model.toPath()));
        JSONObject state = settled();
        // A picked model has the id "custom" and, as its title, the display name from the
        // provider's query, here with an upper-case .GGUF extension.
        assertEquals("custom", state.getString("loadedId"));
        assertEquals("my.GGUF", state.getString("loadedTitle"));
        assertEquals("", state.getString("error"));

        call("pickModel");
        // A non-.gguf name is rejected whatever the content.
        pick("model.bin", new byte[2048]);
        assertEquals("Нужен файл с расширением .gguf.", state().getString("error"));
    }

    @Test
    public void attachedTextFilesAreListedAndCleared() throws Exception {
        call("pickFile");
        // The provider gives no text MIME type for notes.txt, so it is accepted by its name.
        pick("notes.txt", "Купить хлеб".getBytes(StandardCharsets.UTF_8));
        assertEquals("[\"notes.txt\"]", state().getJSONArray("files").toString());
        call("pickFile");
        pick("photo.png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        JSONObject state = state();
        assertEquals("Откройте текстовый файл: txt, md, json, csv и похожие.", state.getString("error"));
        // The rejected PNG is not added; the earlier text file is still listed.
        assertEquals(1, state.getJSONArray("files").length());
        call("clearFiles");
        assertEquals(0, state().getJSONArray("files").length());
    }

    @Test
    public void chatStreamsTheReplyWithTheFilesThenNewChatClearsIt() throws Exception {
        openCatalogModel();
        call("pickFile");
        pick("notes.txt", "Купить хлеб".getBytes(StandardCharsets.UTF_8));
        // Sending attaches the listed files to the message.
        call("send", "Что купить?");
        JSONObject state = settled();
        assertEquals("", state.getString("error"));
        JSONObject user = state.getJSONArray("messages").getJSONObject(0);
        assertEquals("user", user.getString("role"));
        // (?s) lets '.' match newlines, so anything may come before the file block
        // "name:\ncontent\n\n" and the question.
        assertTrue(user.getString("text").matches("(?s).*notes\\.txt:\nКупить хлеб\n\nЧто купить\\?"));
        JSONObject reply = state.getJSONArray("messages").getJSONObject(1);
        assertEquals("assistant", reply.getString("role"));
        assertFalse(reply.getString("text").isEmpty());
        // The file list is emptied after a send.
        assertEquals(0, state.getJSONArray("files").length());

        call("pickFile");
        pick("more.md", "x".getBytes(StandardCharsets.UTF_8));
        // newChat clears messages, files still waiting to be sent, and the error.
        call("newChat");
        state = state();
        assertEquals(0, state.getJSONArray("messages").length());
        assertEquals(0, state.getJSONArray("files").length());
        assertEquals("", state.getString("error"));
    }

    @Test
    public void stopEndsTheRunningReplyWhereItCame() throws Exception {
        openCatalogModel();
        call("send", "Расскажи сказку");
        JSONObject running = state();
        // Polls in short real waits until the reply shows some text, so stop lands mid-reply.
        for (int i = 0; i < 500 && running.getJSONArray("messages").getJSONObject(1).getString("text").isEmpty(); i++) {
            Thread.sleep(2);
            running = state();
        }
        assertTrue(running.getBoolean("busy"));
        call("stop");
        JSONObject state = settled();
        assertEquals("Ответ оборван.", state.getString("error"));
        // trim lets the kept text drop whitespace that surrounded the streamed text.
        String shown = running.getJSONArray("messages").getJSONObject(1).getString("text");
        String kept = state.getJSONArray("messages").getJSONObject(1).getString("text");
        // Each token gives at most one character; a whole reply is 512 tokens.
        assertTrue(kept.startsWith(shown.trim()) && kept.length() < 256);
    }

    @Test
    public void backClosesThePagePanelOrFinishes() {
        activity.onBackPressed();
        // Back asks the page first; the page's answer to the callback decides what happens next.
        assertEquals("window.__vaitekBack && window.__vaitekBack()", web.getLastEvaluatedJavascript());
        // "true" means the page closed a panel itself, so the activity stays.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // "false" means the page had nothing to close, so the activity finishes.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingUnloadsTheModel() throws Exception {
        openCatalogModel();
        controller.pause().stop().destroy();
        // The 700 ms poll is not posted again for the destroyed screen.
        main.idle();
        // A next scheduled time of zero means no task is left on the main looper.
        assertEquals(Duration.ZERO, main.getNextScheduledTaskTime());
        // The bridge object still answers after destroy, and the send shows that the model was
        // unloaded.
        call("send", "Привет");
        assertEquals("Сначала откройте модель.", settled().getString("error"));
    }

    /** The document picker's provider: content://picked/NAME is the file NAME in the cache folder. */
    public static class Picked extends ContentProvider {
        private File file(Uri uri) {
            // The last path segment is the file name inside the app's cache folder.
            return new File(getContext().getCacheDir(), uri.getLastPathSegment());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opened read-only; a name with no file behind it throws FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The only column is DISPLAY_NAME, which is the name the app shows for a picked file.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only .png names get a real MIME type, so text files must be accepted by name and
            // PNGs can be refused by type.
            return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "application/octet-stream";
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider started; it has nothing to set up.
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Picked files are read-only: insert stores nothing, and delete and update change no
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
