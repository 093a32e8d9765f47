/*
 * Decides from a file name or a MIME type whether a picked file can be read as text, and
 * recognises model files by the .gguf suffix. Each check lower-cases with Locale.ROOT, so
 * "NOTES.TXT" and "Text/Plain" both pass.
 */
package ru.pelratia.vaitek;

import java.util.Locale;

public final class FileText {
    /**
     * 256 * 1024 = 262144 bytes.
     */
    public static final int MAX_BYTES = 256 * 1024;

    private FileText() {
    }

    /** Текстовые форматы по расширению имени файла. */
    public static boolean readableName(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.ROOT);
        // Only the last suffix counts: "data.json.gz" fails, while "x.c" and "y.h" pass.
        return n.endsWith(".txt") || n.endsWith(".md") || n.endsWith(".csv")
                || n.endsWith(".json") || n.endsWith(".log") || n.endsWith(".xml")
                || n.endsWith(".html") || n.endsWith(".htm") || n.endsWith(".py")
                || n.endsWith(".js") || n.endsWith(".ts") || n.endsWith(".java")
                || n.endsWith(".kt") || n.endsWith(".c") || n.endsWith(".h")
                || n.endsWith(".cpp") || n.endsWith(".go") || n.endsWith(".rs")
                || n.endsWith(".yml") || n.endsWith(".yaml");
    }

    public static boolean readableMime(String mimeType) {
        if (mimeType == null) return false;
        String m = mimeType.toLowerCase(Locale.ROOT);
        // Any text/ subtype passes, but other types must match exactly, so "application/json;
        // charset=utf-8" fails.
        return m.startsWith("text/") || m.equals("application/json")
                || m.equals("application/xml") || m.equals("application/javascript");
    }

    public static boolean isGguf(String name) {
        // Returns false for null instead of throwing.
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".gguf");
    }
}
