/*
 * Validates and normalizes rich content embedded in HTML: LaTeX formulas, SVG images and MathML.
 * Each kind passes an allow-list check that either returns a canonical form or throws
 * IllegalArgumentException. latex scans commands, braces and environments. svg and mathml first go
 * through xml, which rejects DTDs and entities, checks well-formedness with SAX and builds a jsoup
 * tree bounded in size and depth. MathML is converted to LaTeX and then checked by latex, SVG is
 * rewritten with only allowed tags and attributes and emitted as a base64 data URI, and normalize
 * applies all of this to an HTML fragment.
 */
package com.welsaro.content;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class ComplexContent {
  /**
   * Maximum length, in characters, of a formula accepted by latex.
   */
  public static final int TEX_LIMIT = 4096;
  /**
   * Bounds the raw SVG input in characters (through xml) and also the serialized output of svg in
   * UTF-8 bytes.
   */
  public static final int SVG_LIMIT = 128_000;
  public static final String SVG_PREFIX = "data:image/svg+xml;base64,";

  /**
   * Command names, without the backslash, that latex accepts; any other run of letters after a
   * backslash is rejected.
   */
  private static final Set<String> COMMANDS = new HashSet<>(Arrays.asList("""
      frac dfrac tfrac cfrac sqrt binom dbinom tbinom choose over atop left right
      middle begin end text textrm textbf textit mathrm mathbf mathit mathsf
      mathtt mathcal mathbb mathfrak boldsymbol operatorname color textcolor
      overline underline overbrace underbrace overset underset stackrel vec dot
      ddot hat widehat tilde widetilde bar acute grave breve check ring boxed
      fbox cancel bcancel xcancel phantom hphantom vphantom displaystyle textstyle
      scriptstyle scriptscriptstyle limits nolimits big Big bigg Bigg bigl bigr
      Bigl Bigr biggl biggr Biggl Biggr quad qquad enspace thinspace negthinspace
      space cr hline lbrace rbrace langle rangle lvert rvert lVert rVert vert Vert
      alpha beta gamma delta epsilon varepsilon zeta eta theta vartheta iota
      kappa lambda mu nu xi pi varpi rho varrho sigma varsigma tau upsilon phi
      varphi chi psi omega Gamma Delta Theta Lambda Xi Pi Sigma Upsilon Phi Psi
      Omega sum prod coprod int iint iiint oint lim limsup liminf min max inf sup
      sin cos tan cot sec csc arcsin arccos arctan sinh cosh tanh log ln exp det
      gcd Pr mod bmod pmod sin lim to mapsto rightarrow leftarrow leftrightarrow
      Rightarrow Leftarrow Leftrightarrow uparrow downarrow longrightarrow
      longleftarrow implies iff infty partial nabla in notin ni subset supset
      subseteq supseteq neq ne le leq ge geq approx sim simeq equiv cong propto
      pm mp times div cdot ast star circ bullet oplus otimes odot cap cup uplus
      sqcap sqcup land lor wedge vee lnot neg forall exists nexists emptyset
      varnothing ell hbar Re Im aleph angle triangle perpendicular parallel mid
      nmid ldots cdots vdots ddots dots degree prime dprime top bot""".split("\\s+")));

  /**
   * Lower-case because names are compared against jsoup's normalized names; svgCase restores the
   * camel-case spelling on output.
   */
  private static final Set<String> SVG_TAGS = new HashSet<>(Arrays.asList("""
      svg g defs path rect circle ellipse line polyline polygon text tspan textpath
      use symbol clippath mask lineargradient radialgradient stop title desc pattern
      marker""".split("\\s+")));
  /**
   * Attributes kept on output; attributes not listed are still validated by value and then
   * dropped.
   */
  private static final Set<String> SVG_ATTRS = new HashSet<>(Arrays.asList("""
      id class xmlns xmlns:xlink viewbox preserveaspectratio width height x y x1 y1
      x2 y2 cx cy r rx ry dx dy d points transform fill fill-rule fill-opacity
      stroke stroke-width stroke-linecap stroke-linejoin stroke-miterlimit
      stroke-dasharray stroke-dashoffset stroke-opacity opacity color font-family
      font-size font-weight font-style text-anchor dominant-baseline
      alignment-baseline letter-spacing word-spacing visibility display href
      xlink:href clip-path clip-rule mask gradientunits gradienttransform
      spreadmethod offset stop-color stop-opacity fx fy fr patternunits
      patterncontentunits patterntransform markerwidth markerheight refx refy orient
      markerunits marker-start marker-mid marker-end style""".split("\\s+")));
  /**
   * Matches an internal reference such as url(#grad1) or url('#grad1'), capturing the fragment
   * together with its leading hash.
   */
  private static final Pattern URL = Pattern.compile("(?i)url\\(\\s*['\"]?(#[a-zA-Z_][a-zA-Z0-9_.:-]{0,100})['\"]?\\s*\\)");

  /**
   * Element names mathml accepts; any other element anywhere in the tree fails the conversion.
   */
  private static final Set<String> MATH_TAGS = new HashSet<>(Arrays.asList("""
      math semantics annotation mrow mi mn mo mtext ms mfrac msqrt mroot msub msup
      msubsup munder mover munderover mtable mtr mtd mfenced mspace mstyle mpadded
      mphantom menclose""".split("\\s+")));

  /**
   * Returns the trimmed formula if it passes every limit, otherwise throws; for example
   * "\frac{a}{b}" counts one command, brace depth goes 1, 0, 1, 0, and there are no ampersands.
   */
  public static String latex(String source) {
    if (source == null || source.trim().isEmpty() || source.length() > TEX_LIMIT)
      throw bad("公式须为1–" + TEX_LIMIT + "字符");

    String math = source.trim();
    int depth = 0;
    int ampersands = 0;
    int commands = 0;

    for (int i = 0; i < math.length(); i++) {
      char ch = math.charAt(i);
      if (Character.isISOControl(ch) && ch != '\n' && ch != '\t')
        throw bad("公式包含控制字符");

      // A backslash followed by ASCII letters starts a command name; a backslash followed by
      // anything else, as in \{ or \\, makes the loop skip that next character, so escaped braces
      // never change the depth count.
      if (ch == '\\') {
        int start = ++i;
        while (i < math.length() && Character.isLetter(math.charAt(i)) && math.charAt(i) < 128)
          i++;

        if (i > start) {
          if (++commands > 300)
            throw bad("公式过于复杂，请拆分");

          String command = math.substring(start, i);
          if (!COMMANDS.contains(command))
            throw bad("不支持的公式命令：\\" + command);

          // Steps back one so the loop's own increment lands on the first character after the name
          // instead of skipping it.
          i--;
        }
      } else if (ch == '{' && ++depth > 16) {
        throw bad("公式嵌套最多16层");
      } else if (ch == '}' && --depth < 0) {
        throw bad("公式花括号不匹配");
      } else if (ch == '&' && ++ampersands > 120) {
        throw bad("矩阵过大，请拆分公式");
      }
    }

    // A nonzero depth here means some brace was opened and never closed.
    if (depth != 0)
      throw bad("公式花括号不匹配");

    // Only the listed matrix and alignment environments pass, including the matrix environment
    // that math produces for mtable.
    Matcher environments = Pattern.compile("\\\\(?:begin|end)\\s*\\{([^}]+)\\}").matcher(math);
    while (environments.find())
      if (!environments.group(1).matches(
          "matrix|bmatrix|Bmatrix|pmatrix|vmatrix|Vmatrix|smallmatrix|aligned|align\\*?|cases|gathered|split"))
        throw bad("不支持的公式环境");

    return math;
  }

  /**
   * Builds rather than throws, so callers write throw bad(...) and the compiler sees each branch
   * end.
   */
  private static IllegalArgumentException bad(String message) {
    return new IllegalArgumentException(message);
  }

  /**
   * Shared entry for svg and mathml: returns the jsoup document only if the input is small, free
   * of DTDs and entities, well-formed, single-rooted and bounded in size and depth.
   */
  private static Document xml(String input, int limit) {
    if (input == null || input.length() > limit)
      throw bad("内容超过大小限制");

    // The XML declaration and comments are stripped first so they are not caught as forbidden <?
    // or <! constructs; this stripped markup is what gets parsed and returned.
    String markup = input
        .replaceFirst("^\\s*<\\?xml[^?]*\\?>", "")
        .replaceAll("(?s)<!--.*?-->", "");
    // Reject DTDs, processing instructions and any entity other than the predefined ones.
    if (Pattern.compile("(?is)<!|<\\?|&(?!(?:amp|lt|gt|quot|apos|#[0-9]{1,7}|#x[0-9a-f]{1,6});)").matcher(markup)
        .find())
      throw bad("禁止XML实体、DTD及外部指令");

    // The SAX pass only checks well-formedness: the error handler turns recoverable errors into
    // failures, the entity resolver refuses every external lookup, and any exception becomes the
    // same IllegalArgumentException.
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(false);
      XMLReader reader = factory.newSAXParser().getXMLReader();
      reader.setEntityResolver((publicId, systemId) -> {
        throw new SAXException("External XML forbidden");
      });
      reader.setErrorHandler(new DefaultHandler() {
        @Override
        public void error(SAXParseException exception) throws SAXException {
          throw exception;
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
          throw exception;
        }
      });
      reader.parse(new InputSource(new StringReader(markup)));
    } catch (Exception exception) {
      throw bad("XML格式无效");
    }

    // jsoup's XML parser builds the tree actually used; pretty printing is off so serialization
    // adds no whitespace.
    Document document = Jsoup.parse(markup, "", Parser.xmlParser());
    document.outputSettings().prettyPrint(false).syntax(Document.OutputSettings.Syntax.xml);
    // Callers take children().first() as the root, so exactly one top-level element is required.
    if (document.children().size() != 1)
      throw bad("内容需要单个根元素");
    if (document.getAllElements().size() > 1500)
      throw bad("图形节点过多");

    // Counts ancestors including the document node, so the root has depth 1; the node limit above
    // caps this at 1500 elements times 33 steps.
    for (Element element : document.getAllElements()) {
      int depth = 0;
      Element current = element;
      while (current.parent() != null) {
        if (++depth > 32)
          throw bad("内容嵌套过深");
        current = current.parent();
      }
    }

    return document;
  }

  /**
   * Maps lower-cased names back to the camel-case forms SVG requires; unlisted names come back
   * unchanged, so "fill" stays "fill".
   */
  private static String svgCase(String tag) {
    return switch (tag) {
      case "viewbox" -> "viewBox";
      case "preserveaspectratio" -> "preserveAspectRatio";
      case "clippath" -> "clipPath";
      case "lineargradient" -> "linearGradient";
      case "radialgradient" -> "radialGradient";
      case "textpath" -> "textPath";
      case "gradientunits" -> "gradientUnits";
      case "gradienttransform" -> "gradientTransform";
      case "spreadmethod" -> "spreadMethod";
      case "patternunits" -> "patternUnits";
      case "patterncontentunits" -> "patternContentUnits";
      case "patterntransform" -> "patternTransform";
      case "markerwidth" -> "markerWidth";
      case "markerheight" -> "markerHeight";
      case "refx" -> "refX";
      case "refy" -> "refY";
      case "markerunits" -> "markerUnits";
      default -> tag;
    };
  }

  /**
   * Called for every attribute, including ones later dropped, so an onclick attribute fails the
   * whole SVG instead of being silently removed.
   */
  private static void value(String name, String value) {
    if (value.indexOf('\\') >= 0 || value.contains("/*") || value.length() > 32_000
        || value.codePoints().anyMatch(code -> code < 32 && code != 9 && code != 10 && code != 13))
      throw bad("SVG属性无效");

    // Namespace declarations must be the exact SVG and XLink URIs and skip the URL checks below.
    if (name.equals("xmlns")) {
      if (!value.equals("http://www.w3.org/2000/svg"))
        throw bad("SVG命名空间无效");
      return;
    }
    if (name.equals("xmlns:xlink")) {
      if (!value.equals("http://www.w3.org/1999/xlink"))
        throw bad("SVG命名空间无效");
      return;
    }
    if (name.startsWith("on") || name.equals("xml:base"))
      throw bad("SVG不允许事件和外部地址");
    // Links may only point to a fragment in the same document; svg later confirms that each target
    // id exists.
    if (name.equals("href") || name.equals("xlink:href")) {
      if (!value.matches("#[a-zA-Z_][a-zA-Z0-9_.:-]{0,100}"))
        throw bad("SVG仅允许内部引用");
      return;
    }

    // Internal url(#id) references are removed first, so any url( still present is something else;
    // "url(#g) red" passes while "url(x.png)" fails.
    String withoutInternalUrl = URL.matcher(value).replaceAll("");
    if (Pattern.compile("(?i)url\\s*\\(|https?:|javascript:|data:|file:|content:|@|expression\\s*\\(")
        .matcher(withoutInternalUrl).find())
      throw bad("SVG不允许外部资源或脚本");

    // Every numeric token of a geometry attribute is checked: "1e400" parses to infinity and "2e7"
    // exceeds 10,000,000, so both are rejected; the name is lower-cased, hence viewbox.
    if (name.matches("width|height|x|y|x1|x2|y1|y2|cx|cy|r|rx|ry|d|points|transform|viewbox|font-size|stroke-width")) {
      Matcher number = Pattern
          .compile("[-+]?(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)(?:[eE][-+]?[0-9]+)?")
          .matcher(value);
      while (number.find()) {
        double parsed = Double.parseDouble(number.group());
        if (!Double.isFinite(parsed) || Math.abs(parsed) > 10_000_000)
          throw bad("SVG坐标超出范围");
      }
    }
  }

  /**
   * Returns the SVG serialized with only allowed tags and attributes and a fixed namespace on the
   * root, or throws.
   */
  public static String svg(String source) {
    Document document = xml(source, SVG_LIMIT);
    Element root = document.children().first();
    if (!root.normalName().equals("svg"))
      throw bad("需要SVG根元素");

    Map<String, Element> ids = new HashMap<>();
    // getAllElements includes the root itself.
    for (Element element : root.getAllElements()) {
      String tag = element.normalName();
      if (!SVG_TAGS.contains(tag))
        throw bad("不支持或不安全的SVG元素：" + tag);

      // The element is renamed in place, so its serialized tag uses the SVG spelling.
      element.tagName(svgCase(tag));
      // Iterates over a copy because attributes are removed inside the loop; each one is removed
      // and re-added under its SVG spelling only if allowed.
      for (Attribute attribute : new ArrayList<>(element.attributes().asList())) {
        String name = attribute.getKey().toLowerCase(Locale.ROOT);
        value(name, attribute.getValue());
        element.removeAttr(attribute.getKey());
        if (SVG_ATTRS.contains(name))
          element.attr(svgCase(name), attribute.getValue());
      }

      // The ids map later resolves references; a repeated id makes put return the earlier element
      // and fails.
      if (element.hasAttr("id")) {
        String id = element.id();
        if (!id.matches("[a-zA-Z_][a-zA-Z0-9_.:-]{0,100}") || ids.put(id, element) != null)
          throw bad("SVG编号无效或重复");
      }
    }

    // A one-element array so every cycle call for this SVG draws on one shared budget of 4096
    // visits.
    int[] budget = { 0 };
    // Every reference must name an existing id before cycle walks what it reaches.
    for (Element element : root.getAllElements())
      for (String reference : refs(element))
        if (!ids.containsKey(reference))
          throw bad("SVG引用的节点不存在");
        else
          cycle(reference, ids, new HashSet<>(), 0, budget);

    // Set unconditionally so the output declares the SVG namespace even when the input left it
    // out.
    root.attr("xmlns", "http://www.w3.org/2000/svg");
    String result = root.outerHtml();
    // Checked again in bytes because multi-byte characters can make the output exceed the limit
    // that held for the input's character count.
    if (result.getBytes(StandardCharsets.UTF_8).length > SVG_LIMIT)
      throw bad("SVG过大");
    return result;
  }

  /**
   * Collects the ids one element refers to, without the hash, from href fragments and from
   * url(#id) in any attribute value.
   */
  private static Set<String> refs(Element element) {
    Set<String> values = new HashSet<>();
    for (Attribute attribute : element.attributes()) {
      String name = attribute.getKey().toLowerCase(Locale.ROOT);
      String value = attribute.getValue();
      if ((name.equals("href") || name.equals("xlink:href")) && value.startsWith("#"))
        values.add(value.substring(1));

      Matcher url = URL.matcher(value);
      while (url.find())
        values.add(url.group(1).substring(1));
    }
    return values;
  }

  // Follows references depth-first, bounding both nesting depth and total expansion work.
  private static void cycle(String id, Map<String, Element> elements, Set<String> active, int depth, int[] budget) {
    // Counts every visit across the whole walk, so references that fan out and revisit the same
    // targets still hit a cap.
    if (++budget[0] > 4096)
      throw bad("SVG引用展开过大");
    // active holds the ids on the current path; reaching one again, as with a use pointing at an
    // ancestor of itself, is a cycle.
    if (depth > 16 || !active.add(id))
      throw bad("SVG存在循环或过深引用");

    Element target = elements.get(id);
    if (target == null)
      throw bad("SVG引用不存在");

    // The walk includes the target itself, so an element whose own fill is url(#its-id) counts as
    // a cycle.
    for (Element element : target.getAllElements())
      for (String reference : refs(element))
        cycle(reference, elements, active, depth + 1, budget);
    // Removed on the way back so the same id can be reached again along another branch, which is
    // not a cycle.
    active.remove(id);
  }

  /**
   * Sanitizes the SVG, then wraps its UTF-8 bytes as a base64 data URI.
   */
  public static String svgUri(String source) {
    return SVG_PREFIX + Base64.getEncoder().encodeToString(svg(source).getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Reverses svgUri and sanitizes the decoded markup again; the length check runs before any
   * decoding.
   */
  public static String svgSource(String source) {
    if (source == null || source.length() > SVG_LIMIT + 52_000 || !source.startsWith(SVG_PREFIX))
      throw bad("SVG地址无效");
    try {
      return svg(new String(Base64.getDecoder().decode(source.substring(SVG_PREFIX.length())), StandardCharsets.UTF_8));
    } catch (IllegalArgumentException exception) {
      throw bad("SVG内容无效：" + exception.getMessage());
    }
  }

  /**
   * Disallowed attributes are removed rather than failing, and the converted LaTeX is returned
   * only if latex accepts it, so MathML results obey the same formula limits.
   */
  public static String mathml(String source) {
    Element root = xml(source, 32_000).children().first();
    if (!root.normalName().equals("math"))
      throw bad("需要MathML根元素");

    for (Element element : root.getAllElements()) {
      if (!MATH_TAGS.contains(element.normalName()))
        throw bad("不支持的MathML元素：" + element.normalName());
      for (Attribute attribute : new ArrayList<>(element.attributes().asList()))
        if (!attribute.getKey().matches(
            "xmlns|encoding|display|mathvariant|open|close|separators|columnalign|rowalign|displaystyle|scriptlevel|notation"))
          element.removeAttr(attribute.getKey());
    }
    return latex(math(root));
  }

  private static String brace(String value) {
    return "{" + value + "}";
  }

  /**
   * The backslash is replaced first so escapes added later are not destroyed and text cannot start
   * a command; "a_b" becomes "a\_b".
   */
  private static String text(String value) {
    return value
        .replace("\\", " ")
        .replace("{", "\\{")
        .replace("}", "\\}")
        .replace("_", "\\_")
        .replace("&", "\\&")
        .replace("%", "\\%")
        .replace("#", "\\#")
        .replace("$", "\\$");
  }

  private static String math(Element element) {
    // selectFirst also searches descendants, so a TeX annotation anywhere below wins and is
    // returned unescaped; mathml still passes it through latex.
    Element annotation = element.selectFirst("annotation[encoding=application/x-tex]");
    if (annotation != null)
      return annotation.wholeText();

    // joined concatenates the conversions of all non-annotation children; container elements and
    // the fallback below use it.
    List<Element> children = element.children();
    StringJoiner parts = new StringJoiner("");
    for (Element child : children)
      if (!child.normalName().equals("annotation"))
        parts.add(math(child));
    String joined = parts.toString();

    String name = element.normalName();
    if (name.matches("mi|mn|mo|ms"))
      return text(element.wholeText());
    if (name.equals("mtext"))
      return "\\text" + brace(text(element.wholeText()));
    if (name.equals("mspace"))
      return "\\,";
    // Structured elements apply only with the expected child count, otherwise they fall through to
    // plain concatenation; mfrac over mi "a" and mn "2" gives \frac{{a}}{{2}}.
    if (name.equals("mfrac") && children.size() == 2)
      return "\\frac" + brace(math(children.get(0))) + brace(math(children.get(1)));
    if (name.equals("msqrt"))
      return "\\sqrt" + brace(joined);
    if (name.equals("mroot") && children.size() == 2)
      return "\\sqrt[" + math(children.get(1)) + "]" + brace(math(children.get(0)));
    if (name.matches("msub|msup") && children.size() == 2)
      return brace(math(children.get(0))) + (name.equals("msub") ? "_" : "^") + brace(math(children.get(1)));
    if (name.equals("msubsup") && children.size() == 3)
      return brace(math(children.get(0))) + "_" + brace(math(children.get(1))) + "^"
          + brace(math(children.get(2)));
    if (name.matches("munder|mover") && children.size() == 2)
      return (name.equals("munder") ? "\\underset" : "\\overset") + brace(math(children.get(1)))
          + brace(math(children.get(0)));
    if (name.equals("munderover") && children.size() == 3)
      return "\\overset" + brace(math(children.get(2)))
          + brace("\\underset" + brace(math(children.get(1))) + brace(math(children.get(0))));
    // Rows are joined by \\ and cells by &, and each & counts toward latex's limit of 120.
    if (name.equals("mtable")) {
      StringJoiner rows = new StringJoiner("\\\\");
      for (Element row : children) {
        StringJoiner cells = new StringJoiner("&");
        for (Element cell : row.children())
          cells.add(math(cell));
        rows.add(cells.toString());
      }
      return "\\begin{matrix}" + rows + "\\end{matrix}";
    }
    // Fences default to parentheses and are escaped, so an open value of "{" becomes "\{".
    if (name.equals("mfenced"))
      return text(element.hasAttr("open") ? element.attr("open") : "(") + joined
          + text(element.hasAttr("close") ? element.attr("close") : ")");
    if (name.equals("mphantom"))
      return "\\phantom" + brace(joined);
    // mrow, math, semantics, mstyle and other containers yield the concatenation of their
    // children.
    return joined;
  }

  /**
   * The validated LaTeX goes into both data-value and the text; jsoup escapes both when
   * serializing.
   */
  public static String formulaHtml(String source) {
    String latex = latex(source);
    return new Element("span").addClass("ql-formula").attr("data-value", latex).text(latex).outerHtml();
  }

  /**
   * The element serialized as xml, as svg and mathml read it: html would write a non-breaking
   * space as &nbsp;, which xml forbids.
   */
  public static String markup(Element element) {
    Document holder = new Document("");
    holder.outputSettings().prettyPrint(false).syntax(Document.OutputSettings.Syntax.xml);
    return holder.appendChild(element.clone()).html();
  }

  public static String svgHtml(String source) {
    return new Element("img").attr("src", svgUri(source)).attr("alt", "SVG图形").outerHtml();
  }

  /**
   * Returns the body HTML with every embedded SVG, MathML and formula span replaced by its
   * sanitized form; null counts as empty.
   */
  public static String normalize(String source) {
    Document document = Jsoup.parseBodyFragment(source == null ? "" : source);
    document.outputSettings().prettyPrint(false);

    // Works on a copy because replaceWith changes the tree being selected from.
    for (Element element : new ArrayList<>(document.select("svg,math,span.ql-formula"))) {
      // An element inside an already replaced ancestor is detached and was handled with that
      // ancestor.
      if (element.parent() == null)
        continue;
      try {
        // svg becomes an img data URI; math becomes a formula span from its converted LaTeX; a
        // formula span has its data-value validated again.
        String html = element.normalName().equals("svg")
            ? svgHtml(markup(element))
            : formulaHtml(element.normalName().equals("math")
                ? mathml(markup(element))
                : element.attr("data-value"));
        // childNode(0) is the single element generated above.
        element.replaceWith(Jsoup.parseBodyFragment(html).body().childNode(0));
      } catch (IllegalArgumentException exception) {
        // On failure the original markup becomes a text node, so it is shown escaped instead of
        // rendered.
        element.replaceWith(new TextNode(element.outerHtml()));
      }
    }

    // Every inline SVG image, including those just produced, is decoded and sanitized again;
    // images that fail are removed.
    for (Element image : document.select("img[src^=data:image/svg]")) {
      try {
        image.attr("src", svgUri(svgSource(image.attr("src"))));
      } catch (IllegalArgumentException exception) {
        image.remove();
      }
    }
    return document.body().html();
  }

  private ComplexContent() {
  }
}
