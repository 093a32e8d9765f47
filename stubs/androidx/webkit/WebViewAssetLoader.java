/*
 * Stand-in for androidx.webkit.WebViewAssetLoader, which no registry here serves. It holds only the
 * members that MainActivity calls: a URL https://appassets.androidplatform.net/<prefix><path> is
 * answered by the handler added for <prefix>; any other URL, or a missing asset, gives null.
 */
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WebViewAssetLoader {
    private static final String DOMAIN = "appassets.androidplatform.net";

    private final Map<String, AssetsPathHandler> handlers;

    private WebViewAssetLoader(Map<String, AssetsPathHandler> handlers) {
        this.handlers = handlers;
    }

    public WebResourceResponse shouldInterceptRequest(Uri url) {
        String path = url.getPath();
        if (!"https".equals(url.getScheme()) || !DOMAIN.equals(url.getAuthority()) || path == null) {
            return null;
        }
        for (Map.Entry<String, AssetsPathHandler> entry : handlers.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                return entry.getValue().handle(path.substring(entry.getKey().length()));
            }
        }
        return null;
    }

    /** Answers a path with the asset of that name and its MIME type. */
    public static final class AssetsPathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) {
            this.context = context;
        }

        WebResourceResponse handle(String path) {
            try {
                return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), null,
                        context.getAssets().open(path));
            } catch (IOException missing) {
                return null;
            }
        }
    }

    public static final class Builder {
        private final Map<String, AssetsPathHandler> handlers = new LinkedHashMap<>();

        public Builder addPathHandler(String prefix, AssetsPathHandler handler) {
            handlers.put(prefix, handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(handlers);
        }
    }
}
