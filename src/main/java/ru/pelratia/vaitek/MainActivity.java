/*
 * Hosts a single WebView that loads the bundled page from assets and drives it by pushing one JSON
 * state snapshot into window.__vaitek, while the page calls back through the VAitek bridge. Bridge
 * calls are reposted to the main-thread handler, so the loaded-model, error, pending-file and chat
 * fields are changed only on that thread; only stop skips this and calls the engine directly. A
 * 700 ms loop re-pushes state so download progress reaches the page. Picked files return through
 * onActivityResult: a .gguf is loaded into the engine, while a text file is queued and folded into
 * the next prompt by sendLocked, which streams the reply into the last message.
 */
package ru.pelratia.vaitek;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Единственный экран приложения: WebView поверх списка моделей и самого чата.
 * Вся отрисовка — HTML/JS из assets; здесь только мост, скачивание и загрузка модели.
 */
public class MainActivity extends Activity {

    private static final int PICK_GGUF = 21;
    private static final int PICK_DOC = 22;

    private WebView web;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Stays null if the catalog could not be read in onCreate; every use checks for that and falls
     * back to an empty model list or does nothing.
     */
    private ModelStore store;
    private final LlamaEngine engine = new LlamaEngine();

    /**
     * Set before a load starts and cleared again if the engine reports failure, so the page sees
     * the chosen model while it is still loading; "custom" marks a model opened from a picked
     * file.
     */
    private String loadedId;
    private String loadedTitle;
    private boolean loadingModel;
    /**
     * Sent to the page as "" when null; the download poll in state() can overwrite or clear it,
     * and most actions reset it to null on success.
     */
    private String error;

    /**
     * Documents read by openDoc that wait for the next send; sendLocked empties the list only once
     * a non-empty prompt has been built.
     */
    private final List<Prompt.FileBit> pendingFiles = new ArrayList<>();
    /**
     * Chat history as {role, text} objects, sent whole to the page on every push and replayed to
     * the engine as context on each send.
     */
    private final JSONArray messages = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the catalog cannot be read, the activity still starts, with store left null and the
        // message shown on the first push.
        try {
            store = new ModelStore(this);
        } catch (Exception e) {
            error = "Не удалось прочитать каталог моделей.";
        }

        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);

        final WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return loader.shouldInterceptRequest(request.getUrl());
            }
        });
        web.addJavascriptInterface(new Bridge(), "VAitek");
        setContentView(web);
        web.loadUrl("https://appassets.androidplatform.net/assets/www/index.html");
        // The first push is delayed 400 ms to give the page time to define window.__vaitek;
        // ready() from the page triggers another push, and the tick loop pushes regardless.
        ui.postDelayed(this::push, 400);
        ui.post(this::tickDownload);
    }

    @Override
    public void onBackPressed() {
        if (web != null) {
            // The page gets the first chance to handle Back; evaluateJavascript returns the result
            // JSON-encoded, so a handler returning true yields "true", while a missing handler
            // yields "null" and the activity falls back to the default behaviour.
            web.evaluateJavascript(
                    "window.__vaitekBack && window.__vaitekBack()",
                    v -> {
                        if (v == null || !v.contains("true")) {
                            MainActivity.super.onBackPressed();
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing every pending callback also ends the tickDownload loop, which otherwise reposts
        // itself indefinitely.
        ui.removeCallbacksAndMessages(null);
        engine.unload();
        super.onDestroy();
    }

    // --- жизненный цикл ---

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a result without a Uri is ignored without touching state.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        if (requestCode == PICK_GGUF) {
            openGguf(uri);
        } else if (requestCode == PICK_DOC) {
            openDoc(uri);
        }
    }

    // --- состояние и передача в веб-слой ---

    private void tickDownload() {
        // state() polls the download on every push, so no push loses its end.
        push();
        // опрашиваем прогресс скачивания каждые 700 мс
        ui.postDelayed(this::tickDownload, 700);
    }

    private void push() {
        if (web == null) return;
        String payload = state().toString();
        // The JSON text is a valid JavaScript object literal, so it is passed directly as the
        // argument; if the page has not yet defined window.__vaitek, the call does nothing.
        web.evaluateJavascript("window.__vaitek && window.__vaitek(" + payload + ")", null);
    }

    private JSONObject state() {
        JSONObject o = new JSONObject();
        try {
            if (store != null) {
                JSONObject p = store.progress();
                // A finished download clears any earlier error and a failed one sets it, so
                // download errors reach the page without a separate callback.
                if (p.optBoolean("done")) {
                    error = null;
                } else if (p.has("error")) {
                    error = p.optString("error");
                }
                o.put("download", p);
            }
            o.put("models", store == null ? new JSONArray() : store.publicCatalog());
            o.put("wifi", WifiGate.onWifi(this));
            o.put("loadedId", loadedId == null ? JSONObject.NULL : loadedId);
            o.put("loadedTitle", loadedTitle == null ? "" : loadedTitle);
            o.put("loadingModel", loadingModel);
            o.put("busy", engine.isBusy());
            o.put("error", error == null ? "" : error);
            o.put("messages", messages);
            JSONArray files = new JSONArray();
            for (Prompt.FileBit f : pendingFiles) files.put(f.name);
            o.put("files", files);
        } catch (Exception ignored) {}
        return o;
    }

    // --- свой .gguf ---

    private void openGguf(Uri uri) {
        try {
            // Keeping read access across restarts is best effort; a provider that refuses it does
            // not stop the load.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}
        String name = nameOf(uri);
        // Only the display name is checked, because the picker allows any type.
        if (!FileText.isGguf(name)) {
            error = "Нужен файл с расширением .gguf.";
            push();
            return;
        }
        try {
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
            if (pfd == null) {
                error = "Телефон не открыл файл модели.";
                push();
                return;
            }
            loadingModel = true;
            error = null;
            loadedId = "custom";
            loadedTitle = name;
            push();
            // The engine opens the model through this process's /proc path to the descriptor, e.g.
            // fd 57 gives /proc/self/fd/57, which is valid only while pfd is open; pfd itself is
            // handed to the engine along with the path.
            engine.load("/proc/self/fd/" + pfd.getFd(), pfd, (ok, msg) ->
                    ui.post(() -> {
                        loadingModel = false;
                        if (!ok) {
                            loadedId = null;
                            loadedTitle = null;
                            error = msg;
                        }
                        push();
                    }));
        } catch (Exception e) {
            error = "Не удалось открыть файл модели.";
            push();
        }
    }

    private void openDoc(Uri uri) {
        String name = nameOf(uri);
        String mime = getContentResolver().getType(uri);
        // A file passes if either its name or its reported MIME type looks like text.
        if (!FileText.readableName(name) && !FileText.readableMime(mime)) {
            error = "Откройте текстовый файл: txt, md, json, csv и похожие.";
            push();
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                error = "Телефон не открыл файл.";
                push();
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int total = 0;
            // читаем не больше ~256 КБ
            for (int len; (len = in.read(buf)) >= 0; ) {
                total += len;
                if (total > FileText.MAX_BYTES) {
                    out.write(buf, 0, len);
                    break;
                }
                out.write(buf, 0, len);
            }
            // A multi-byte character split at the cut decodes to a replacement character rather
            // than failing.
            String text = out.toString(StandardCharsets.UTF_8.name());
            pendingFiles.add(new Prompt.FileBit(name, text));
            error = null;
            push();
        } catch (Exception e) {
            error = "Не удалось прочитать файл.";
            push();
        }
    }

    private void loadCatalogModel(String id) {
        if (store == null) return;
        Catalog.Model m = store.byId(id);
        if (m == null) {
            error = "Нет такой модели в каталоге.";
            push();
            return;
        }
        File file = store.fileFor(m);
        // A catalog entry exists before its file is downloaded, so the file itself is checked.
        if (!file.isFile()) {
            error = "Сначала скачайте модель или откройте свой файл .gguf.";
            push();
            return;
        }
        loadingModel = true;
        error = null;
        loadedId = m.id;
        loadedTitle = m.title;
        push();
        engine.load(file.getAbsolutePath(), null, (ok, msg) ->
                ui.post(() -> {
                    loadingModel = false;
                    if (!ok) {
                        loadedId = null;
                        loadedTitle = null;
                        error = msg;
                    }
                    push();
                }));
    }

    private String nameOf(Uri uri) {
        // Fallback shown when the provider gives no display name or the query throws.
        String name = "файл";
        try (Cursor c = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String n = c.getString(0);
                if (n != null && !n.isEmpty()) name = n;
            }
        } catch (Exception ignored) {}
        return name;
    }

    // --- чат ---

    private void sendLocked(String text) {
        // A send while a reply or model load is in progress is dropped silently, with no error for
        // the page.
        if (engine.isBusy() || loadingModel) return;
        if (!engine.isLoaded()) {
            error = "Сначала откройте модель.";
            push();
            return;
        }
        // The typed text and queued files are merged into one user message; if that comes out
        // empty, nothing is sent and the files stay queued.
        String bigText = Prompt.withFiles(text, pendingFiles);
        if (bigText.isEmpty()) return;
        pendingFiles.clear();
        error = null;

        try {
            JSONObject user = new JSONObject();
            user.put("role", "user");
            user.put("text", bigText);
            messages.put(user);
            // An empty assistant entry is added now so the page shows the reply slot at once and
            // streamed tokens have a target.
            JSONObject bot = new JSONObject();
            bot.put("role", "assistant");
            bot.put("text", "");
            messages.put(bot);
        } catch (Exception ignored) {}
        push();

        List<String> roles = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        roles.add("system");
        texts.add("Ты домашний помощник на телефоне. Отвечай по-русски, ясно и по делу.\n" +
                "Тебе дают только те файлы, которые человек сам открыл в этом приложении.\n" +
                "Других файлов, настроек и команд телефона у тебя нет.\n" +
                "Команды не выполняешь, ничего не устанавливаешь и телефон не администрируешь.\n" +
                "На обычный вопрос отвечай текстом. Если вопрос учебный — короткий ход решения, потом ответ.\n" +
                "Если про рецепт — продукты и нумерованные шаги.\n" +
                "Не выдумывай точные дозы лекарств. Если не уверен, так и скажи.\n" +
                "Не показывай внутренние рассуждения.");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            String role = m.optString("role");
            String body = m.optString("text");
            // Skips only the empty assistant placeholder just added, so the engine receives the
            // system prompt, all earlier turns and the new user message.
            if ("assistant".equals(role) && i == messages.length() - 1) continue;
            roles.add(role);
            texts.add(body);
        }

        final Prompt.ThinkFilter filter = new Prompt.ThinkFilter();
        engine.complete(roles, texts,
                tok -> ui.post(() -> {
                    // The filter holds back or drops thinking text while streaming, so a token may
                    // produce nothing to show.
                    String shown = filter.push(tok);
                    if (shown.isEmpty()) return;
                    // Both callbacks write to whatever message is last when they run, and after
                    // newChat there may be none.
                    JSONObject last = messages.optJSONObject(messages.length() - 1);
                    if (last == null) return;
                    try {
                        last.put("text", last.optString("text") + shown);
                    } catch (Exception ignored) {}
                    push();
                }),
                (ok, msg) -> ui.post(() -> {
                    // A failed run keeps the partial reply but shows the engine's message; a
                    // failure with no message leaves error unchanged.
                    if (!ok && msg != null) error = msg;
                    JSONObject last = messages.optJSONObject(messages.length() - 1);
                    if (last != null) {
                        try {
                            // A final pass over the whole reply removes any thinking text the
                            // streaming filter let through, and keeps any tail it held back.
                            last.put("text", Prompt.stripThink(filter.raw()));
                        } catch (Exception ignored) {}
                    }
                    push();
                }));
    }

    /** Мост WebView ↔ Java. Методы вызываются с потока WebView. */
    private class Bridge {
        @JavascriptInterface
        public void ready() {
            // Lets the page ask for a fresh snapshot once its script is ready.
            ui.post(MainActivity.this::push);
        }

        @JavascriptInterface
        public void download(final String id) {
            ui.post(() -> {
                if (store == null) return;
                // The value enqueue returns becomes the error text as is; null shows as no error.
                error = store.enqueue(id);
                push();
            });
        }

        @JavascriptInterface
        public void cancelDownload() {
            ui.post(() -> {
                if (store != null) store.cancel();
                push();
            });
        }

        @JavascriptInterface
        public void openModel(final String id) {
            ui.post(() -> loadCatalogModel(id));
        }

        @JavascriptInterface
        public void pickModel() {
            ui.post(() -> {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Any type is allowed here; openGguf checks the .gguf extension afterwards.
                intent.setType("*/*");
                startActivityForResult(intent, PICK_GGUF);
            });
        }

        @JavascriptInterface
        public void pickFile() {
            ui.post(() -> {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, PICK_DOC);
            });
        }

        @JavascriptInterface
        public void clearFiles() {
            ui.post(() -> {
                pendingFiles.clear();
                push();
            });
        }

        @JavascriptInterface
        public void newChat() {
            ui.post(() -> {
                while (messages.length() > 0) messages.remove(0);
                pendingFiles.clear();
                error = null;
                push();
            });
        }

        @JavascriptInterface
        public void stop() {
            // Not reposted to the main thread, so a stop is not queued behind the token updates
            // waiting there.
            engine.stop();
        }

        @JavascriptInterface
        public void send(final String text) {
            ui.post(() -> sendLocked(text));
        }
    }
}
