/*
 * Unit tests for the pure rules the activity builds on, with no Android involved: prompt assembly
 * with attached files, hiding and stripping think blocks, catalog parsing, the free-space check,
 * and file-type checks by name or MIME.
 */
package ru.pelratia.vaitek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules the jobs rest on. */
public class RulesTest {
    /**
     * One catalog row taking id, file and url; title and size are fixed.
     */
    private static final String ROW = "{\"id\":\"%s\",\"title\":\"T\",\"file\":\"%s\",\"size\":\"1,3 ГБ\",\"url\":\"%s\"}";

    private static String catalog(String... rows) {
        return "[" + String.join(",", rows) + "]";
    }

    @Test
    public void filesShareOneBudgetBeforeTheUserText() {
        String ten = "a".repeat(10000), five = "b".repeat(5000);
        // The first file fits whole, the second is cut so that 10000 + 2000 characters of file
        // text remain, and the third file is dropped. A file with a null name is still included.
        String text = Prompt.withFiles("  Вопрос ", Arrays.asList(new Prompt.FileBit("a.txt", ten),
                new Prompt.FileBit(null, five), new Prompt.FileBit("c.txt", "c")));
        assertTrue(text.contains(ten + "\n\n") && text.endsWith("\n" + "b".repeat(2000) + "\n\nВопрос"));
        // Once the budget is spent, a later file is left out, name and all.
        assertFalse(text.contains("c.txt"));
        // With no files, only the trimmed user text remains.
        assertEquals("Вопрос", Prompt.withFiles(" Вопрос ", List.of()));
    }

    @Test
    public void thinkFilterHidesThinkingWhileStreaming() {
        Prompt.ThinkFilter filter = new Prompt.ThinkFilter();
        // Tags match regardless of case; text inside an open block is withheld across pushes.
        assertEquals("a", filter.push("a<THINK>x"));
        assertEquals("", filter.push("y"));
        // The newline right after a closing tag is dropped along with the tag.
        assertEquals("b", filter.push("z</think>\nb"));
        assertEquals("c", filter.push("c"));
        // raw() keeps everything pushed, tags and thinking included.
        assertEquals("a<THINK>xyz</think>\nbc", filter.raw());
        // A whole block that arrives in one chunk is removed as well.
        assertEquals("ab", new Prompt.ThinkFilter().push("a<think>x</think>b"));
    }

    @Test
    public void stripThinkRemovesBlocksAndCutsAnOpenOne() {
        assertEquals("ab", Prompt.stripThink("a<think>x</think>b"));
        // A block that is never closed is cut to the end of the text.
        assertEquals("a", Prompt.stripThink("a<Think>x"));
        // Several blocks are removed, \r\n becomes \n, and the result is trimmed.
        assertEquals("a\nb", Prompt.stripThink(" a\r\n<think>1</think><think>2</think>b \n"));
        // null gives the empty string.
        assertEquals("", Prompt.stripThink(null));
    }

    @Test
    public void catalogRejectsBadRowsWhole() throws Exception {
        String good = String.format(ROW, "m", "m.gguf", "u");
        // Each list is rejected whole, even when it also holds a valid row: an empty list, an
        // empty id, an upper-case .GGUF file, an empty url, or a missing title.
        for (String bad : new String[] {catalog(), catalog(good, String.format(ROW, "", "x.gguf", "u")),
                catalog(good, String.format(ROW, "x", "x.GGUF", "u")), catalog(good, String.format(ROW, "x", "x.gguf", "")),
                catalog("{\"id\":\"x\",\"file\":\"x.gguf\",\"size\":\"1\",\"url\":\"u\"}")}) {
            try {
                Catalog.parse(bad);
                fail(bad);
            } catch (Exception expected) {
                // rejected
            }
        }
        // Two rows sharing id m are accepted.
        List<Catalog.Model> two = Catalog.parse(catalog(good, String.format(ROW, "m", "n.gguf", "u")));
        // byId returns the first row with that id.
        assertEquals("m.gguf", Catalog.byId(two, "m").file);
        assertEquals("m.gguf", Catalog.suggested(two).file);
    }

    @Test
    public void spaceKeepsTheReserveFree() {
        // 750 MiB against 550 MiB passes; one byte less fails, so the difference of 200 MiB must
        // stay free.
        assertTrue(Space.hasRoom(750L << 20, 550L << 20));
        assertFalse(Space.hasRoom((750L << 20) - 1, 550L << 20));
        // Negative values on either side never report room.
        assertFalse(Space.hasRoom(-1, 0));
        assertFalse(Space.hasRoom(1L << 40, -1));
    }

    @Test
    public void textFilesByNameOrTypeAndGgufByName() {
        // Extensions are matched regardless of case; a null name is not readable.
        assertTrue(FileText.readableName("Notes.MD"));
        assertFalse(FileText.readableName("photo.png"));
        assertFalse(FileText.readableName(null));
        assertTrue(FileText.readableMime("text/csv"));
        assertTrue(FileText.readableMime("application/json"));
        assertFalse(FileText.readableMime("image/png"));
        assertTrue(FileText.isGguf("Model.GGUF"));
        // isGguf needs the name to end in .gguf, so a .gguf.zip name fails.
        assertFalse(FileText.isGguf("model.gguf.zip"));
    }
}
