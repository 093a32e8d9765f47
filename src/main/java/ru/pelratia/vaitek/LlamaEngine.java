/*
 * Runs a native inference library behind a single-thread executor, so load, unload and complete
 * run one at a time in submission order. Each of these reports back through Done on the worker
 * thread. loaded, busy and the held descriptor are shared between the worker and callers and
 * guarded by the instance lock. A descriptor passed to load stays open while its model is loaded
 * and is closed on failure, on the next load or on unload. stop calls native code directly instead
 * of queuing behind a running task.
 */
package ru.pelratia.vaitek;

import android.os.ParcelFileDescriptor;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Одна нативная загрузка. Fd держим, пока модель загружена.
 * nativeStop выполняем напрямую, без очереди worker.
 */
public final class LlamaEngine {
    public interface Listener {
        void onToken(String text);
    }

    public interface Done {
        void onDone(boolean ok, String message);
    }

    static {
        // Runs once when the class loads, before any instance exists, so every native method below
        // has a loaded library.
        System.loadLibrary("vaitek");
        nativeInit();
    }

    /**
     * One thread keeps every native call except nativeStop strictly sequential.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Read and written only under this lock, so isLoaded and isBusy see the worker's updates.
     */
    private boolean loaded, busy;
    private ParcelFileDescriptor held;

    public synchronized boolean isLoaded() {
        return loaded;
    }

    public synchronized boolean isBusy() {
        return busy;
    }

    public void load(String path, ParcelFileDescriptor fd, Done done) {
        worker.execute(() -> {
            // The previous model is released, and its descriptor is closed, before the new load
            // starts.
            nativeUnload();
            ParcelFileDescriptor previous;
            synchronized (this) {
                previous = held;
                held = null;
            }
            closeQuiet(previous);
            // For example, 8 cores give 6 threads; 3 or fewer cores give 1.
            int threads = Math.max(1, Runtime.getRuntime().availableProcessors() - 2);
            boolean ok = nativeLoad(path, 4096, threads);
            synchronized (this) {
                loaded = ok;
                // load owns fd either way: it is kept on success and closed just below on failure.
                held = ok ? fd : null;
            }
            if (!ok) closeQuiet(fd);
            // On success the message is null.
            done.onDone(ok, ok ? null : "Не удалось открыть модель.");
        });
    }

    public void unload() {
        worker.execute(() -> {
            // This is queued like load, so any earlier completion has already returned before this
            // runs.
            nativeStop();
            nativeUnload();
            ParcelFileDescriptor old;
            synchronized (this) {
                old = held;
                held = null;
                loaded = false;
                busy = false;
            }
            closeQuiet(old);
        });
    }

    /** Без ожидания очереди worker. */
    public void stop() {
        // This is not synchronized and not queued; it runs on the caller's thread even while the
        // worker is inside nativeComplete.
        nativeStop();
    }

    /** roles and contents go index for index, as Prompt.roles and Prompt.contents give them. */
    public void complete(List<String> roles, List<String> contents,
                         Listener listener, Done done) {
        worker.execute(() -> {
            synchronized (this) {
                // This is checked when the task runs, not when complete is called, so an earlier
                // queued load counts.
                if (!loaded) {
                    done.onDone(false, "Сначала откройте модель.");
                    return;
                }
                busy = true;
            }
            try {
                // The roles and contents lists are copied to arrays on the worker thread, with 512
                // passed as maxTokens.
                boolean ok = nativeComplete(roles.toArray(new String[0]),
                        contents.toArray(new String[0]), 512, listener);
                done.onDone(ok, ok ? null : "Ответ оборван.");
            } catch (Throwable error) {
                // Any Throwable becomes a failed Done instead of escaping the task.
                done.onDone(false, "Модель не смогла ответить.");
            } finally {
                synchronized (this) {
                    // busy is cleared on every path once it has been set.
                    busy = false;
                }
            }
        });
    }

    private static void closeQuiet(ParcelFileDescriptor fd) {
        // A null descriptor is ignored, and close failures are swallowed.
        if (fd == null) return;
        try {
            fd.close();
        } catch (Exception ignored) {
        }
    }

    private static native void nativeInit();

    private static native boolean nativeLoad(String path, int context, int threads);

    private static native void nativeUnload();

    private static native void nativeStop();

    private static native boolean nativeComplete(String[] roles, String[] contents,
                                                  int maxTokens, Listener listener);
}
