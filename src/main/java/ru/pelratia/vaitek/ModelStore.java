/*
 * Loads a model catalog from the bundled models.json asset, maps each entry to a file in an
 * app-specific models directory, and tracks at most one DownloadManager download at a time.
 * enqueue() checks Wi-Fi and free space, cancels any earlier tracked download, and records the new
 * download id and model id. progress() polls that id and clears both fields once the system
 * reports success or failure, or has no row for it. downloaded() reads the same model id, so a
 * file still being written is never reported ready. Both fields are plain instance state with no
 * locking.
 */
package ru.pelratia.vaitek;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/** Catalog + on-device storage for .gguf files. */
public final class ModelStore {
    /**
     * Holds the application context, so the store does not retain whatever Context the caller
     * passed in.
     */
    private final Context context;
    private final List<Catalog.Model> catalog;
    /**
     * -1 means nothing is tracked. enqueue() sets this together with downloadModelId, and cancel()
     * and progress() reset both together, so downloadModelId is null whenever this is -1.
     */
    private long downloadId = -1;
    private String downloadModelId;

    public ModelStore(Context context) throws Exception {
        this.context = context.getApplicationContext();
        // Any failure to open or parse the asset propagates out of the constructor, and an empty
        // asset is parsed as "[]".
        this.catalog = Catalog.parse(readAsset("models.json"));
    }

    public List<Catalog.Model> catalog() {
        return catalog;
    }

    public File modelsDir() {
        // getExternalFilesDir returns null when shared storage is unavailable, in which case the
        // directory falls back to internal storage.
        File dir = context.getExternalFilesDir("models");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "models");
        }
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    public File fileFor(Catalog.Model model) {
        // model.file is used as a plain child name under the models directory.
        return new File(modelsDir(), model.file);
    }

    /**
     * A file of 1024 bytes or less, or one that the tracked download is still writing, counts as
     * not downloaded.
     */
    public boolean downloaded(Catalog.Model model) {
        File file = fileFor(model);
        // For example, a 1024-byte file gives false, and a 2 MB file also gives false while
        // downloadModelId equals this model's id.
        return file.isFile() && file.length() > 1024 && !model.id.equals(downloadModelId);
    }

    public long freeBytes() {
        return modelsDir().getUsableSpace();
    }

    /**
     * "ready" is recomputed from disk on each call. If a put throws, the item is never added, so
     * that model is left out of the result.
     */
    public JSONArray publicCatalog() {
        JSONArray out = new JSONArray();
        for (Catalog.Model model : catalog) {
            JSONObject item = new JSONObject();
            try {
                item.put("id", model.id);
                item.put("title", model.title);
                item.put("file", model.file);
                item.put("size", model.size);
                item.put("url", model.url);
                item.put("suggested", model.suggested);
                item.put("ready", downloaded(model));
                out.put(item);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /**
     * Ask DownloadManager to fetch the model. Null means "started".
     * Non-null is a Russian human-readable error.
     */
    public String enqueue(String modelId) {
        // The checks run in order: unknown id gives an error, a model already on disk returns null
        // without touching the network, then the Wi-Fi check, then the space check.
        Catalog.Model model = Catalog.byId(catalog, modelId);
        if (model == null) {
            return "\u041d\u0435\u0442 \u0442\u0430\u043a\u043e\u0439 \u043c\u043e\u0434\u0435\u043b\u0438 \u0432 \u043a\u0430\u0442\u0430\u043b\u043e\u0433\u0435.";
        }
        if (downloaded(model)) {
            return null;
        }
        if (!WifiGate.onWifi(context)) {
            return "\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u0435 \u0442\u043e\u043b\u044c\u043a\u043e \u043f\u043e Wi-Fi. \u0412\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u0441\u0435\u0442\u044c \u0438\u043b\u0438 \u043e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0441\u0432\u043e\u0439 \u0444\u0430\u0439\u043b .gguf.";
        }
        long need = guessBytes(model);
        // The estimate from guessBytes must fit along with the 200 MiB reserve held back by Space.
        if (!Space.hasRoom(freeBytes(), need)) {
            return "\u041d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435 \u043c\u0430\u043b\u043e \u043c\u0435\u0441\u0442\u0430 \u0434\u043b\u044f " + model.title + ".";
        }
        // Cancelling first stops any earlier tracked download and clears its model id before the
        // target file is deleted and the new request replaces the tracking.
        cancel();
        File target = fileFor(model);
        // At this point the target can only be a file of 1024 bytes or less, or a non-file. Larger
        // files already returned above, or were the tracked download's, which cancel() removed.
        if (target.exists()) {
            target.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(model.url));
        request.setTitle("VAitek");
        request.setDescription(model.title);
        request.setMimeType("application/octet-stream");
        request.addRequestHeader("User-Agent", "VAitek/1.0");
        // This keeps the system downloader itself on Wi-Fi, beyond the single WifiGate check made
        // at enqueue time.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The "models" subdirectory and model.file match the name that fileFor builds, as long as
        // modelsDir resolved to external storage.
        request.setDestinationInExternalFilesDir(
            context,
            "models",
            model.file);
        // The returned id is what progress() and cancel() use. Setting downloadModelId makes
        // downloaded() report false for this model until progress() sees a final status.
        downloadId = manager().enqueue(request);
        downloadModelId = model.id;
        return null;
    }

    public void cancel() {
        if (downloadId < 0) {
            return;
        }
        // DownloadManager.remove stops the download and deletes any partial or complete file it
        // wrote.
        manager().remove(downloadId);
        downloadId = -1;
        downloadModelId = null;
    }

    /**
     * With nothing tracked this returns only {"active":false}. A null cursor keeps the tracking so
     * a later poll can retry, while an empty cursor means the download is gone and clears it. If
     * an exception is thrown, the fields put so far are returned.
     */
    public JSONObject progress() {
        JSONObject out = new JSONObject();
        try {
            if (downloadId < 0) {
                out.put("active", false);
                return out;
            }
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = manager().query(query);
            if (cursor == null) {
                out.put("active", false);
                return out;
            }
            try {
                if (!cursor.moveToFirst()) {
                    out.put("active", false);
                    downloadId = -1;
                    downloadModelId = null;
                    return out;
                }
                int status = cursor.getInt(
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                long got = cursor.getLong(
                    cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                long total = cursor.getLong(
                    cursor.getColumnIndexOrThrow(
                        DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                // Only running or pending counts as active, so a paused download reports false but
                // keeps its tracking and adds neither done nor error.
                out.put(
                    "active",
                    status == DownloadManager.STATUS_RUNNING
                        || status == DownloadManager.STATUS_PENDING);
                out.put("id", downloadModelId);
                out.put("got", got);
                out.put("total", total);
                // After success clears the tracking, downloaded() can report the file ready,
                // provided it is over 1024 bytes.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    out.put("active", false);
                    out.put("done", true);
                    downloadId = -1;
                    downloadModelId = null;
                } else if (status == DownloadManager.STATUS_FAILED) {
                    out.put("active", false);
                    out.put("error", "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043a\u0430\u0447\u0430\u0442\u044c \u043c\u043e\u0434\u0435\u043b\u044c.");
                    downloadId = -1;
                    downloadModelId = null;
                }
            } finally {
                cursor.close();
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public Catalog.Model byId(String id) {
        return Catalog.byId(catalog, id);
    }

    /**
     * The service is looked up again on each call rather than cached.
     */
    private DownloadManager manager() {
        return (DownloadManager) context.getSystemService(
            Context.DOWNLOAD_SERVICE);
    }

    private String readAsset(String name) throws Exception {
        try (InputStream input = context.getAssets().open(name);
             Scanner scanner = new Scanner(
                 input,
                 StandardCharsets.UTF_8.name())) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token, and an empty stream has no token.
            scanner.useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "[]";
        }
    }

    /** Very rough estimate for the free-space gate. */
    private static long guessBytes(Catalog.Model model) {
        // Commas become dots and the first matching branch wins. For example, "1,3" becomes "1.3",
        // which gives 1400 MiB (1,468,006,400 bytes), and a null size or a size that matches
        // nothing falls through to 2048 MiB.
        String s = model.size == null ? "" : model.size.replace(',', '.');
        if (s.contains("0,5") || s.contains("0.5")) {
            return 550L * 1024L * 1024L;
        }
        if (s.contains("1,3") || s.contains("1.3")) {
            return 1400L * 1024L * 1024L;
        }
        if (s.contains("2,7") || s.contains("2.7")) {
            return 2800L * 1024L * 1024L;
        }
        if (s.contains("5,7") || s.contains("5.7")) {
            return 5900L * 1024L * 1024L;
        }
        return 2048L * 1024L * 1024L;
    }
}
