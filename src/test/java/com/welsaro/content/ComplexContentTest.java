package com.welsaro.content;

import static org.junit.Assert.*;

import org.junit.Test;

public class ComplexContentTest {
    static final String SVG = "<?xml version=\"1.0\"?><svg viewBox=\"0 0 10 10\" onfoo-free=\"1\"><!-- c --><defs><linearGradient id=\"g\">"
        + "<stop offset=\"0\" stop-color=\"red\"/></linearGradient></defs><rect width=\"10\" height=\"10\" fill=\"url(#g)\" data-x=\"1\"/>"
        + "<use href=\"#g\"/></svg>";

    @Test public void formulas() {
        assertEquals("\\frac{a}{b}", ComplexContent.latex("  \\frac{a}{b} "));
        assertEquals("\\{x\\} \\\\ \\begin{pmatrix}a&b\\end{pmatrix}", ComplexContent.latex("\\{x\\} \\\\ \\begin{pmatrix}a&b\\end{pmatrix}"));
        assertEquals("<span class=\"ql-formula\" data-value=\"a<b\">a&lt;b</span>", ComplexContent.formulaHtml("a<b"));
        for (String bad : new String[]{null, " ", "x".repeat(4097), "\\input{/etc/passwd}", "{a", "a}", "{".repeat(17) + "}".repeat(17),
                "\\begin{tabular}a\\end{tabular}", "a\u0007b", "&".repeat(121)})
            assertThrows(String.valueOf(bad), IllegalArgumentException.class, () -> ComplexContent.latex(bad));
    }

    @Test public void svgSanitized() {
        String clean = ComplexContent.svg(SVG.replace(" onfoo-free=\"1\"", ""));
        assertTrue(clean, clean.startsWith("<svg viewBox=\"0 0 10 10\" xmlns=\"http://www.w3.org/2000/svg\"><defs><linearGradient id=\"g\">"));
        assertTrue(clean, clean.contains("fill=\"url(#g)\"") && !clean.contains("data-x") && !clean.contains("<!--"));
        assertEquals(clean, ComplexContent.svgSource(ComplexContent.svgUri(clean)));
        String[] bad = {SVG, "<svg><script>alert(1)</script></svg>", "<svg><image href=\"https://x.example/a.png\"/></svg>",
            "<svg><rect fill=\"url(https://x.example/a)\"/></svg>", "<svg><use href=\"#missing\"/></svg>",
            "<svg><g id=\"a\"><use href=\"#a\"/></g></svg>", "<svg><g id=\"a\"/><g id=\"a\"/></svg>", "<svg><rect width=\"1e400\"/></svg>",
            "<!DOCTYPE svg [<!ENTITY x \"y\">]><svg>&x;</svg>", "<svg><rect>&nbsp;</rect></svg>", "<svg><rect></svg>", "<math/>",
            "<svg xmlns=\"http://evil.example\"/>"};
        for (String svg : bad) assertThrows(svg, IllegalArgumentException.class, () -> ComplexContent.svg(svg));
        assertThrows(IllegalArgumentException.class, () -> ComplexContent.svgSource("data:image/png;base64,AAAA"));
    }

    @Test public void mathmlToLatex() {
        assertEquals("\\frac{a}{2}+{x}^{2}", ComplexContent.mathml(
            "<math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mfrac><mi>a</mi><mn>2</mn></mfrac><mo>+</mo><msup><mi>x</mi><mn>2</mn></msup></math>"));
        assertEquals("\\begin{matrix}1&2\\\\3&4\\end{matrix}", ComplexContent.mathml(
            "<math><mtable><mtr><mtd><mn>1</mn></mtd><mtd><mn>2</mn></mtd></mtr><mtr><mtd><mn>3</mn></mtd><mtd><mn>4</mn></mtd></mtr></mtable></math>"));
        assertEquals("\\sqrt{x}", ComplexContent.mathml("<math><semantics><mi>y</mi><annotation encoding=\"application/x-tex\">\\sqrt{x}</annotation></semantics></math>"));
        assertEquals("\\text{ input a\\_b}", ComplexContent.mathml("<math><mtext>\\input a_b</mtext></math>"));
        for (String bad : new String[]{"<!DOCTYPE math SYSTEM \"http://x.example/m.dtd\"><math><mi>x</mi></math>", "<math><mi>x</mi><script/></math>",
                "<svg/>", "<math><semantics><annotation encoding=\"application/x-tex\">\\input{x}</annotation></semantics></math>"})
            assertThrows(bad, IllegalArgumentException.class, () -> ComplexContent.mathml(bad));
    }

    @Test public void normalizeHtml() {
        String html = ComplexContent.normalize("<p>a</p><svg><rect width=\"1\"/></svg><math><mi>x</mi></math>"
            + "<span class=\"ql-formula\" data-value=\"\\input{x}\">x</span><img src=\"data:image/svg+xml;base64,PHNjcmlwdC8+\">");
        assertTrue(html, html.startsWith("<p>a</p><img src=\"" + ComplexContent.SVG_PREFIX));
        assertTrue(html, html.contains("<span class=\"ql-formula\" data-value=\"x\">x</span>"));
        assertTrue(html, html.contains("&lt;span class=\"ql-formula\""));
        assertFalse(html, html.contains("PHNjcmlwdC8+"));
        String spaced = ComplexContent.normalize("<svg><text>a\u00a0b</text></svg><math><mtext>c\u00a0d</mtext></math>");
        assertTrue(spaced, spaced.startsWith("<img src=\"" + ComplexContent.SVG_PREFIX) && spaced.contains("<span class=\"ql-formula\""));
    }
}
