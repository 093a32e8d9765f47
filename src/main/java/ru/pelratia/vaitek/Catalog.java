/*
 * Turns a JSON array of model entries into immutable Model records, then finds one by id or by its
 * suggested flag. parse checks every row and throws on the first bad one, so a caller gets either
 * a full list or an exception. byId and suggested search that list in order.
 */
package ru.pelratia.vaitek;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Catalog {

    public static final class Model {
        public final String id, title, file, size, url;
        public final boolean suggested;

        public Model(String id, String title, String file, String size, String url, boolean suggested) {
            this.id = id;
            this.title = title;
            this.file = file;
            this.size = size;
            this.url = url;
            this.suggested = suggested;
        }
    }

    private Catalog() {
    }

    /**
     * Every row needs the keys id, title, file, size and url, and getString throws if one is
     * missing. suggested is optional and defaults to false.
     */
    public static List<Model> parse(String raw) throws Exception {
        JSONArray source = new JSONArray(raw);
        List<Model> out = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.getJSONObject(i);
            String id = row.getString("id"), title = row.getString("title");
            String file = row.getString("file"), size = row.getString("size");
            String url = row.getString("url");
            // Only id, file and url must be non-empty; an empty title or size is accepted.
            if (id.isEmpty() || file.isEmpty() || url.isEmpty()) {
                throw new IllegalArgumentException("пустая строка каталога");
            }
            // The suffix check is case-sensitive, unlike FileText.isGguf, so "Model.GGUF" is
            // rejected here.
            if (!file.endsWith(".gguf")) {
                throw new IllegalArgumentException("в каталоге не gguf: " + file);
            }
            out.add(new Model(id, title, file, size, url, row.optBoolean("suggested", false)));
        }
        // "[]" also fails, so a returned list always holds at least one entry.
        if (out.isEmpty()) throw new IllegalArgumentException("каталог пуст");
        return out;
    }

    public static Model byId(List<Model> list, String id) {
        if (id == null) return null;
        // The first match wins, so with duplicate ids the earlier row is returned.
        for (Model item : list) if (id.equals(item.id)) return item;
        return null;
    }

    public static Model suggested(List<Model> list) {
        for (Model item : list) if (item.suggested) return item;
        // The first flagged entry wins if several are flagged; with none flagged, the first entry
        // is used.
        return list.isEmpty() ? null : list.get(0);
    }
}
