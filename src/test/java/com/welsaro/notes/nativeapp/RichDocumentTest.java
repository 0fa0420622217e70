/*
 * Tests rich HTML notes at two levels. The UI tests share one note, typed in start() through the
 * HTML source editor, whose markup mixes an uppercase unquoted heading, a table, a formula span,
 * inline SVG and an unknown element. They check rendering, cell and formula edits, SVG insertion,
 * and that untouched markup is saved with its exact text. The lower-level tests drive
 * RichDocument, which splices edits into the original source, and RichTable, which lays spanned
 * cells out on a grid for row, column, merge and split operations. Native graphics mode lets drawn
 * bitmaps be read pixel by pixel.
 */
package com.welsaro.notes.nativeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welsaro.stub.device.Device;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RichDocumentTest {
    /**
     * A green 30×20 shape; its title holds a non-breaking space.
     */
    private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 30 20\"><title>季度\u00a0图</title><rect width=\"30\" height=\"20\" fill=\"#008000\"/></svg>";
    /**
     * The note keeps source quirks, such as an uppercase tag, an unquoted attribute, a double
     * space and border=1, so the tests can tell whether untouched parts survive an edit unchanged.
     */
    private static final String NOTE = "<H2 class=t>季度  计划</H2>\n<table border=1><tbody><tr><td>甲</td><td>乙</td></tr><tr><td>丙</td><td>丁</td></tr></tbody></table>\n"
        + "<p>公式：<span class=\"ql-formula\" data-value=\"\\frac{a}{b}\">\\frac{a}{b}</span></p>\n" + SVG + "\n<x-note data-k='1'>保留<i>原样</i></x-note>";
    private Screen screen;
    private MainActivity app;

    @Before
    public void start() {
        Backend.origin();
        Device.online(RuntimeEnvironment.getApplication());
        screen = new Screen(app = Robolectric.buildActivity(MainActivity.class).setup().get());
        Backend.signIn(screen, "user");
        screen.tap("新建笔记");
        screen.type("笔记标题", "复杂笔记");
        screen.tap("源码编辑");
        screen.type("HTML 源码", NOTE);
        screen.tap("保存");
        // The stored html must equal the typed source exactly; the later tests compare against
        // NOTE on that basis.
        assertEquals(NOTE, app.note.optString("html"));
    }

    /** Lets renders and checks that run off the main thread finish until the screen shows text. */
    private void until(String text) {
        // Settles up to 300 rounds with no sleep and stops early once the text appears. The assert
        // after the loop reports the full screen text if it never does.
        for (int round = 0; round < 300 && !screen.text().contains(text); round++) screen.settle();
        assertTrue(screen.text(), screen.text().contains(text));
    }

    private Bitmap image(View view, String description) {
        // The drawable is cast to BitmapDrawable, so a matching ImageView that holds another kind
        // of drawable throws here.
        if (view instanceof ImageView && description.equals(view.getContentDescription())) return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            Bitmap found = image(((ViewGroup) view).getChildAt(index), description);
            if (found != null) return found;
        }
        return null;
    }

    private void applyFormula(String latex) {
        screen.tap("编辑公式");
        screen.type("公式源码", latex);
        screen.tap("预览并校验");
    }

    @Test
    public void complexNoteShowsTableFormulaAndSvg() {
        until("SVG · 本地静态图形");
        until("公式 · 可横向滑动");
        String text = screen.text();
        // The unknown element's text and its italic child are shown on separate lines.
        assertTrue(text, text.contains("表格 · 可横向滑动") && text.contains("甲") && text.contains("丁") && text.contains("保留\n原样"));
        View page = app.getWindow().getDecorView();
        Bitmap svg = image(page, "SVG图形预览"), formula = image(page, "数学公式预览，可横向滑动");
        // The centre pixel is the SVG fill, #008000 at full opacity, which is ARGB 0xff008000.
        assertEquals(0xff008000, svg.getPixel(svg.getWidth() / 2, svg.getHeight() / 2));
        // The 30:20 viewBox gives a 1.5 aspect ratio, kept within 0.01.
        assertEquals(1.5, svg.getWidth() / (double) svg.getHeight(), 0.01);
        // Any pixel that is not opaque white counts as ink; the outer loop stops at the first
        // column that has some.
        boolean inked = false;
        for (int x = 0; x < formula.getWidth() && !inked; x++)
            for (int y = 0; y < formula.getHeight(); y++) inked |= formula.getPixel(x, y) != 0xffffffff;
        assertTrue("the formula is drawn", inked);
    }

    @Test
    public void cellEditAndNewRowSaveWithTheRestUnchanged() {
        screen.tap("编辑");
        // Cell 1-2 is the first row's second cell, which holds 乙.
        screen.type("表格单元格 1-2", "已改");
        screen.tap("表格操作");
        screen.tap("下方插入行");
        screen.tap("保存");
        String html = app.note.optString("html");
        // Only the table body may change: everything before <tbody> and everything from </table>
        // on must match NOTE.
        int open = NOTE.indexOf("<tbody>"), close = NOTE.indexOf("</table>");
        assertTrue(html, html.startsWith(NOTE.substring(0, open)) && html.endsWith(NOTE.substring(close)));
        // Cutting NOTE's prefix and suffix lengths from the new html leaves the rewritten body.
        String table = html.substring(open, html.length() - (NOTE.length() - close));
        // The edited cell is rewritten as a paragraph, the new empty row sits under the first row,
        // and the other cells keep their markup.
        assertTrue(table, table.startsWith("<tbody><tr><td>甲</td><td><p dir=\"ltr\"") && table.contains(">已改</p>")
            && table.endsWith("</td></tr><tr><td></td><td></td></tr><tr><td>丙</td><td>丁</td></tr></tbody>"));
    }

    @Test
    public void formulaIsEditedAndApplied() {
        screen.tap("编辑");
        applyFormula("x^{2}+1");
        until("预览通过");
        screen.tap("应用");
        screen.tap("保存");
        // Only the formula span changes, in both its data-value and its text.
        assertEquals(NOTE.replace("<span class=\"ql-formula\" data-value=\"\\frac{a}{b}\">\\frac{a}{b}</span>",
            "<span class=\"ql-formula\" data-value=\"x^{2}+1\">x^{2}+1</span>"), app.note.optString("html"));
    }

    @Test
    public void refusedFormulaIsNotAppliedAndSaysWhy() {
        screen.tap("编辑");
        applyFormula("\\unknown{x}");
        until("校验失败：不支持的公式命令：\\unknown");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A formula with an unknown command fails validation, and the dialog's confirm button
        // stays disabled.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        screen.back();
        screen.tap("保存");
        assertEquals(NOTE, app.note.optString("html"));
    }

    @Test
    public void pickedSvgIsAppended() throws Exception {
        File file = File.createTempFile("shape", ".svg");
        Files.write(file.toPath(), SVG.replace("#008000", "#0000ff").getBytes(StandardCharsets.UTF_8));
        screen.tap("编辑");
        screen.tap("插入 SVG");
        screen.pick(file);
        assertTrue(screen.text(), screen.text().contains("<SVG源码: <svg"));
        screen.tap("预览并校验");
        until("预览通过");
        screen.tap("应用");
        screen.tap("保存");
        String html = app.note.optString("html");
        // The picked SVG is appended after the whole note as a base64 data-URL image.
        assertTrue(html, html.startsWith(NOTE + "<img src=\"data:image/svg+xml;base64,") && html.endsWith("\" alt=\"SVG图形\">"));
    }

    @Test
    public void unknownElementIsKeptWhenTheNoteIsEdited() {
        assertTrue(screen.text().contains("保留"));
        screen.tap("编辑");
        screen.type("正文区块 1", "季度计划");
        screen.tap("保存");
        String html = app.note.optString("html");
        // Editing the heading block rewrites only the heading: it is saved in lower case with a
        // quoted class. Everything from the table on keeps NOTE's exact text.
        assertTrue(html, html.startsWith("<h2 class=\"t\"") && html.contains(">季度计划</h2>\n<table")
            && html.endsWith(NOTE.substring(NOTE.indexOf("\n<table"))));
    }

    @Test
    public void documentSplicesEditsIntoTheSource() {
        // The source has an uppercase tag, a comment, an entity, list items with implied end tags,
        // and a table without tbody.
        String source = "<P class=a>One</P>\n<!-- c --><p>Two &amp; <b>three</b></p><ul><li>x<li>y</ul><table><tr><td>1</td></tr></table>";
        RichDocument document = new RichDocument(source);
        Element first = document.body.child(0), second = document.body.child(1);
        TextNode two = (TextNode) second.childNode(0);
        // replace puts raw HTML into a text node's place. Replacing the same element twice keeps
        // the last markup.
        document.replace(two, "2 &lt; ");
        document.replaceWhole(first, "<h1>Eins</h1>");
        document.replaceWhole(first, "<h1>One</h1>");
        assertEquals(source.replace("<P class=a>One</P>", "<h1>One</h1>").replace("Two &amp; ", "2 &lt; "), document.html());
        // The paragraph can't be replaced whole because its text node already carries an edit.
        assertFalse("overlaps an edit", document.canEdit(second));
        // Elements whose end tag or whole tag the parser supplied have no source span to splice
        // into, so canEdit is false and replace throws.
        assertFalse("implied end tag", document.canEdit(document.body.selectFirst("li")));
        assertFalse("parser-inserted tbody", document.canEdit(document.body.selectFirst("tbody")));
        assertThrows(IllegalArgumentException.class, () -> document.replace(document.body.selectFirst("tbody"), "x"));
        // reset drops an edit and brings back the source text. Once the text-node edit is reset,
        // the paragraph's content can be replaced, and resetting the rest restores the source
        // exactly.
        document.reset(two);
        document.replace(second, "inner");
        assertTrue(document.html().contains("<p>inner</p>"));
        document.reset(first);
        document.reset(second);
        assertEquals(source, document.html());
    }

    @Test
    public void tableRowsAndColumnsFollowTheSpans() {
        // A's rowspan=2 covers rows 0 and 1. Row 2 holds only D and is padded to two columns. The
        // table nested in C counts as one cell.
        RichTable table = new RichTable(new RichDocument("<table><tr><td rowspan=2>A</td><td>B</td></tr><tr><td>C<table><tr><td>n</td></tr></table></td></tr><tr><td>D</td></tr></table>").body.child(0));
        assertEquals("ragged row padded", 2, table.cells[2].length);
        // A new row goes in at index 1. A spans across it, so A's rowspan grows from 2 to 3 and
        // the new row gets a cell only for column 1; D's padding cell now appears in the output.
        table.row(1, false);
        assertEquals("<tbody><tr><td rowspan=\"3\">A</td><td>B</td></tr><tr><td></td></tr><tr><td>C<table><tbody><tr><td>n</td></tr></tbody></table></td></tr><tr><td>D</td><td></td></tr></tbody>", table.html());
        // Removing row 0 drops B. A moves down into the next row with rowspan 2, and the cell from
        // the inserted row sits beside it.
        table.row(0, true);
        assertEquals("<tbody><tr><td rowspan=\"2\">A</td><td></td></tr><tr><td>C<table><tbody><tr><td>n</td></tr></tbody></table></td></tr><tr><td>D</td><td></td></tr></tbody>", table.html());
        table.column(1, false);
        assertEquals(3, table.cells[0].length);
        // The grid slot at row 1, column 0 belongs to A, whose origin is still (0, 0).
        assertArrayEquals(new int[] {0, 0}, table.origin(table.cells[1][0]));
        // Removing column 0 twice takes the three columns down to one. A third removal would leave
        // none and is refused.
        table.column(0, true);
        table.column(0, true);
        assertThrows(IllegalArgumentException.class, () -> table.column(0, true));
        // A non-numeric colspan is refused when the table is read.
        assertThrows(IllegalArgumentException.class, () -> new RichTable(new RichDocument("<table><tr><td colspan=x>1</td></tr></table>").body.child(0)));
    }

    @Test
    public void cellsMergeAndSplit() {
        RichTable table = new RichTable(new RichDocument("<table><tr><td>1</td><td>2</td></tr><tr><td>3</td><td>4</td></tr></table>").body.child(0));
        // Cell 1 absorbs its right neighbour: the contents are joined with <br> and colspan
        // becomes 2.
        table.merge(0, 0, true);
        assertEquals("<tbody><tr><td colspan=\"2\">1<br>2</td></tr><tr><td>3</td><td>4</td></tr></tbody>", table.html());
        // A two-wide cell can't merge down into the one-wide cell 4 below it, so the horizontal
        // merge of row 1 comes first.
        assertThrows("spans differ", IllegalArgumentException.class, () -> table.merge(0, 1, false));
        table.merge(1, 0, true);
        table.merge(0, 1, false);
        // Merging the two rows leaves one 2×2 cell and an empty second row.
        assertEquals("<tbody><tr><td colspan=\"2\" rowspan=\"2\">1<br>2<br>3<br>4</td></tr><tr></tr></tbody>", table.html());
        // Splitting at a covered slot breaks the whole block back into a 2×2 grid, keeping all the
        // content in the top-left cell.
        table.split(1, 1);
        assertEquals("<tbody><tr><td>1<br>2<br>3<br>4</td><td></td></tr><tr><td></td><td></td></tr></tbody>", table.html());
        // A cell that spans nothing can't be split.
        assertThrows(IllegalArgumentException.class, () -> table.split(0, 0));
    }
}
