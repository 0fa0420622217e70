/*
 * A note's HTML parsed with source positions, for editing without rewriting it. Edits are kept per
 * node, the last call winning: replace sets a text node's source or an element's inner content,
 * replaceWhole an element's whole source, reset drops the node's edit. html() splices the edits
 * into the original string, so everything not edited stays byte for byte. A node can be edited
 * only when its tags were written in the source (not implied by the parser) and its range does not
 * overlap another node's edit.
 */
package com.welsaro.notes.nativeapp;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.Range;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

final class RichDocument {
    /** Inline tags that NativeRichText.fromHtml and html carry through an edit. */
    private static final String INLINE = "span|a|b|strong|i|em|cite|dfn|u|s|strike|del|sub|sup|code|tt|font|small|big|br";

    private final String source;
    final Element body;
    /** Per node: {start, end} in source and the HTML that takes that range's place. */
    private final Map<Node, Object[]> edits = new IdentityHashMap<>();

    RichDocument(String html) {
        source = html == null ? "" : html;
        Document document = Jsoup.parse(source, "", Parser.htmlParser().setTrackPosition(true));
        document.outputSettings().prettyPrint(false);
        body = document.body();
    }

    /** A block that one rich-text field can edit: its content is inline and nothing in it is complex. */
    static boolean textBlock(Element e) {
        if (!e.normalName().matches("p|h[1-6]|pre|li|blockquote|td|th")) return false;
        for (Element inner : e.getAllElements())
            if (inner != e && !inner.normalName().matches(INLINE)) return false;
        return !NativeRichText.complex(e.html());
    }

    boolean canEdit(Node n) {
        int[] range = whole(n);
        if (range == null) return false;
        for (Map.Entry<Node, Object[]> edit : edits.entrySet()) {
            int[] other = whole(edit.getKey());
            if (edit.getKey() != n && range[0] < other[1] && other[0] < range[1]) return false;
        }
        return true;
    }

    void reset(Node n) { edits.remove(n); }

    /** A text node's source (html already encoded), or an element's inner content. */
    void replace(Node n, String html) {
        check(n);
        if (n instanceof Element element)
            edits.put(n, new Object[] {element.sourceRange().end().pos(), element.endSourceRange().start().pos(), html});
        else edits.put(n, new Object[] {n.sourceRange().start().pos(), n.sourceRange().end().pos(), html});
    }

    void replaceWhole(Element e, String html) {
        check(e);
        int[] range = whole(e);
        edits.put(e, new Object[] {range[0], range[1], html});
    }

    String html() {
        List<Object[]> ordered = new ArrayList<>(edits.values());
        ordered.sort((a, b) -> Integer.compare((int) a[0], (int) b[0]));
        StringBuilder out = new StringBuilder();
        int position = 0;
        for (Object[] edit : ordered) {
            out.append(source, position, (int) edit[0]).append((String) edit[2]);
            position = (int) edit[1];
        }
        return out.append(source, position, source.length()).toString();
    }

    private void check(Node n) {
        if (!canEdit(n)) throw new IllegalArgumentException("这部分内容在源码中的位置无法确定，请使用源码编辑");
    }

    /** {start, end} of the node's whole source, or null when a tag of it is untracked or implied. */
    private static int[] whole(Node n) {
        Range start = n.sourceRange();
        if (!start.isTracked() || start.isImplicit()) return null;
        if (!(n instanceof Element element)) return n instanceof TextNode ? new int[] {start.start().pos(), start.end().pos()} : null;
        Range end = element.endSourceRange();
        if (!end.isTracked() || end.isImplicit()) return null;
        return new int[] {start.start().pos(), end.end().pos()};
    }
}
