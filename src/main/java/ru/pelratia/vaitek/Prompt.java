/*
 * Builds the text sent to the model and removes reasoning sections from what comes back. withFiles
 * places the bodies of opened files ahead of the user's message, within one shared character
 * budget. roles and contents build parallel lists with the system entry at index 0. ThinkFilter
 * strips <think> sections from a reply while it streams, carrying a held-back tail between push
 * calls, and stripThink does the same removal on a finished string.
 */
package ru.pelratia.vaitek;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Pure prompt text rules. */
public final class Prompt {
    private Prompt() {
    }

    public static final String SYSTEM =
        "\u0422\u044b \u0434\u043e\u043c\u0430\u0448\u043d\u0438\u0439 \u043f\u043e\u043c\u043e\u0449\u043d\u0438\u043a \u043d\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435. \u041e\u0442\u0432\u0435\u0447\u0430\u0439 \u043f\u043e-\u0440\u0443\u0441\u0441\u043a\u0438, \u044f\u0441\u043d\u043e \u0438 \u043f\u043e \u0434\u0435\u043b\u0443.\n"
            + "\u0422\u0435\u0431\u0435 \u0434\u0430\u044e\u0442 \u0442\u043e\u043b\u044c\u043a\u043e \u0442\u0435 \u0444\u0430\u0439\u043b\u044b, \u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u0447\u0435\u043b\u043e\u0432\u0435\u043a \u0441\u0430\u043c \u043e\u0442\u043a\u0440\u044b\u043b \u0432 \u044d\u0442\u043e\u043c \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438.\n"
            + "\u0414\u0440\u0443\u0433\u0438\u0445 \u0444\u0430\u0439\u043b\u043e\u0432, \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043a \u0438 \u043a\u043e\u043c\u0430\u043d\u0434 \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0430 \u0443 \u0442\u0435\u0431\u044f \u043d\u0435\u0442.\n"
            + "\u041a\u043e\u043c\u0430\u043d\u0434\u044b \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u0435\u0448\u044c, \u043d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u0443\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u0448\u044c \u0438 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u0430\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0438\u0440\u0443\u0435\u0448\u044c.\n"
            + "\u041d\u0430 \u043e\u0431\u044b\u0447\u043d\u044b\u0439 \u0432\u043e\u043f\u0440\u043e\u0441 \u043e\u0442\u0432\u0435\u0447\u0430\u0439 \u0442\u0435\u043a\u0441\u0442\u043e\u043c. \u0415\u0441\u043b\u0438 \u0432\u043e\u043f\u0440\u043e\u0441 \u0443\u0447\u0435\u0431\u043d\u044b\u0439 \u2014 \u043a\u043e\u0440\u043e\u0442\u043a\u0438\u0439 \u0445\u043e\u0434 \u0440\u0435\u0448\u0435\u043d\u0438\u044f, \u043f\u043e\u0442\u043e\u043c \u043e\u0442\u0432\u0435\u0442.\n"
            + "\u0415\u0441\u043b\u0438 \u043f\u0440\u043e \u0440\u0435\u0446\u0435\u043f\u0442 \u2014 \u043f\u0440\u043e\u0434\u0443\u043a\u0442\u044b \u0438 \u043d\u0443\u043c\u0435\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0435 \u0448\u0430\u0433\u0438.\n"
            + "\u041d\u0435 \u0432\u044b\u0434\u0443\u043c\u044b\u0432\u0430\u0439 \u0442\u043e\u0447\u043d\u044b\u0435 \u0434\u043e\u0437\u044b \u043b\u0435\u043a\u0430\u0440\u0441\u0442\u0432. \u0415\u0441\u043b\u0438 \u043d\u0435 \u0443\u0432\u0435\u0440\u0435\u043d, \u0442\u0430\u043a \u0438 \u0441\u043a\u0430\u0436\u0438.\n"
            + "\u041d\u0435 \u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0439 \u0432\u043d\u0443\u0442\u0440\u0435\u043d\u043d\u0438\u0435 \u0440\u0430\u0441\u0441\u0443\u0436\u0434\u0435\u043d\u0438\u044f.";

    /**
     * The budget covers file bodies across all files in one withFiles call; headers and the user's
     * text do not count toward it.
     */
    public static final int FILE_CHAR_LIMIT = 12000;

    public static final class FileBit {
        public final String name;
        public final String text;

        public FileBit(String name, String text) {
            this.name = name;
            this.text = text;
        }
    }

    /**
     * Example with the 12000 limit: bodies of 10000 and 5000 characters give the first in full and
     * the second cut to 2000, and any third file is skipped because the budget is then 0. Each
     * block is a fixed label, the name and ":\n", then the body with a newline ensured, then a
     * blank line, and the user's text comes last.
     */
    public static String withFiles(String userText, List<FileBit> files) {
        String text = userText == null ? "" : userText.trim();
        // With no files there are no headers, only the trimmed user text.
        if (files == null || files.isEmpty()) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        int budget = FILE_CHAR_LIMIT;
        for (FileBit file : files) {
            if (budget <= 0) {
                break;
            }
            // A null or empty name is replaced by a fixed placeholder word, and a null body
            // becomes an empty block.
            String name = file.name == null || file.name.isEmpty()
                ? "\u0444\u0430\u0439\u043b"
                : file.name;
            String body = file.text == null ? "" : file.text;
            if (body.length() > budget) {
                body = body.substring(0, budget);
            }
            budget -= body.length();
            out.append("\u0424\u0430\u0439\u043b ").append(name).append(":\n");
            out.append(body);
            if (!body.endsWith("\n")) {
                out.append('\n');
            }
            out.append('\n');
        }
        if (!text.isEmpty()) {
            out.append(text);
        }
        // The final trim removes the trailing blank line when the user's text is empty.
        return out.toString().trim();
    }

    /**
     * Streaming filter that drops text between <think> and </think>, matching case-insensitively.
     * raw() keeps every delta unfiltered. A tail that may begin a tag is held back until the next
     * delta.
     */
    public static final class ThinkFilter {
        private final StringBuilder raw = new StringBuilder();
        private boolean hidden;
        private int skip;
        private String held = "";

        /**
         * Returns the visible part of this delta. The raw buffer takes the delta first, then any
         * held tail is prepended, a possible tag start is held back again, and the rest is either
         * emitted or passed to feedHidden.
         */
        public String push(String delta) {
            if (delta == null || delta.isEmpty()) {
                return "";
            }
            raw.append(delta);
            delta = held + delta;
            int lt = delta.lastIndexOf('<');
            String tail = lt < 0 ? "" : delta.substring(lt).toLowerCase(Locale.ROOT);
            // A tail is held only when it starts at the last '<', has no '>', and is a prefix of
            // either tag. For example, "Hi <th" returns "Hi " and holds "<th". The next push of
            // "ink>x</think>\nOk" then rebuilds "<think>x</think>\nOk", hides x, drops the newline
            // and returns "Ok".
            held = lt >= 0 && tail.indexOf('>') < 0
                && ("<think>".startsWith(tail) || "</think>".startsWith(tail))
                ? delta.substring(lt) : "";
            delta = delta.substring(0, delta.length() - held.length());
            if (skip > 0) {
                if (delta.length() <= skip) {
                    skip -= delta.length();
                    return "";
                }
                delta = delta.substring(skip);
                skip = 0;
            }
            String lower = delta.toLowerCase(Locale.ROOT);
            // Outside a section, only text before "<think>" is emitted, and the rest goes to
            // feedHidden.
            if (!hidden) {
                int start = lower.indexOf("<think>");
                if (start < 0) {
                    return delta;
                }
                hidden = true;
                String head = delta.substring(0, start);
                String rest = delta.substring(start + "<think>".length());
                skip = 0;
                return head + feedHidden(rest);
            }
            // Inside a section, text keeps being dropped across pushes until a closing tag
            // arrives.
            return feedHidden(delta);
        }

        /**
         * Returns "" and stays hidden when there is no closing tag. Otherwise it leaves the
         * section and returns what follows the tag, minus one leading newline.
         */
        private String feedHidden(String delta) {
            String lower = delta.toLowerCase(Locale.ROOT);
            int end = lower.indexOf("</think>");
            if (end < 0) {
                return "";
            }
            hidden = false;
            String rest = delta.substring(end + "</think>".length());
            if (rest.startsWith("\n")) {
                rest = rest.substring(1);
            }
            return rest;
        }

        /**
         * Contains every non-empty delta as received, including reasoning text and any tail still
         * held.
         */
        public String raw() {
            return raw.toString();
        }
    }

    /**
     * Each <think>...</think> pair is cut out, matching case-insensitively, and an unclosed
     * <think> removes everything after it. For example, "a<THINK>b</think>c" becomes "ac". CRLF is
     * then normalized and the result trimmed.
     */
    public static String stripThink(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        String out = text;
        while (true) {
            int start = indexOfIgnoreCase(out, "<think>", 0);
            if (start < 0) {
                break;
            }
            // The search for the closing tag starts at the opening tag, so a stray closing tag
            // earlier in the text is ignored.
            int end = indexOfIgnoreCase(out, "</think>", start);
            if (end < 0 || end < start) {
                out = out.substring(0, start);
                break;
            }
            out = out.substring(0, start)
                + out.substring(end + "</think>".length());
        }
        return out.replace("\r\n", "\n").trim();
    }

    /**
     * "system" goes at index 0 ahead of the caller's roles, and contents puts systemText at the
     * same index, so the two lists stay aligned when given rest lists of equal length. A null rest
     * throws NullPointerException from addAll.
     */
    public static List<String> roles(List<String> rest) {
        List<String> roles = new ArrayList<>();
        roles.add("system");
        roles.addAll(rest);
        return roles;
    }

    public static List<String> contents(
        String systemText,
        List<String> rest) {
        List<String> out = new ArrayList<>();
        out.add(systemText);
        out.addAll(rest);
        return out;
    }

    /**
     * Only the text is lowercased, so the needle must already be lowercase, as both tag constants
     * are.
     */
    private static int indexOfIgnoreCase(String text, String needle, int from) {
        return text.toLowerCase(Locale.ROOT)
            .indexOf(needle, from);
    }
}
