/*
 * Turns a parsed HTML note into Android views, using the RichDocument's canEdit to decide which
 * text, blocks, checklists and tables become editable fields when editing; media, attachments and
 * formulas become buttons, previews or notices. Each editable field adds a Runnable to updates
 * that compares its current value with the value captured at render time, then either resets or
 * replaces the matching part of the document. Nothing is written back until html() runs those
 * updates, so show() must be called before html() for edits to be kept. Counters cap how many
 * nodes, fields, complex elements and table cells one document renders.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/** Rich document visualiser: renders the body and defers source updates until html() is requested. */
final class NativeDocument {
  private final MainActivity app;
  final RichDocument document;
  private final boolean editing;
  /**
   * Render budgets: nodes stops at 800 visited nodes, fields at 160 editable fields shared by
   * inline, block, checklist and table fields, complexCount at 16 complex elements, and tableCells
   * at 200 cells.
   */
  private int nodes, fields, complexCount, tableCells;
  /**
   * Fields store themselves in formatOwner.active when focused, so an appended document's fields
   * are driven by the root's single toolbar; active is the field that toolbar formats.
   */
  private NativeDocument formatOwner = this; private EditText active;
  /**
   * updates holds the deferred write-backs registered while rendering; additions holds documents
   * added by append(), which are serialised after this one.
   */
  private final List<Runnable> updates = new ArrayList<>(); private final List<NativeDocument> additions = new ArrayList<>();
  NativeDocument(MainActivity app, String html, boolean editing) { this.app = app; document = new RichDocument(html); this.editing = editing; }
  /**
   * Runs every deferred update before serialising, so edits reach document first; each addition's
   * html() flushes its own updates the same way before its output is appended.
   */
  String html() { for (Runnable update : updates) update.run(); StringBuilder output = new StringBuilder(document.html()); for (NativeDocument addition : additions) output.append(addition.html()); return output.toString(); }
  /** Appends further HTML as a separate editable document that shares this document's format owner. */
  void append(LinearLayout parent, String html) { NativeDocument addition = new NativeDocument(app, html, true); addition.formatOwner = formatOwner; additions.add(addition); addition.show(parent); }
  void show(LinearLayout parent) { show(parent, true); }
  void show(LinearLayout parent, boolean includeToolbar) {
    // The toolbar formats whichever field is currently active.
    if (includeToolbar && editing && formatOwner == this) NativeRichText.toolbar(app, parent, () -> active, parent.getChildCount());
    // Rendering starts at depth 0 and shares the node and field counters across the whole tree,
    // including table cells and blockquotes.
    for (Node child : document.body.childNodes()) render(parent, child, 0);
    boolean hasComplex = !document.body.select("img,video,audio,svg,math,.ql-formula").isEmpty();
    // The fallback notice appears only when no editable field was created and nothing matched the
    // media or formula selector.
    if (fields == 0 && editing && !hasComplex) parent.addView(app.text("此内容暂不支持可视化修改，可使用源码编辑；原始内容会完整保留。", 13, 0xFF586F65));
  }
  private void render(LinearLayout parent, Node node, int depth) {
    // nodes is counted before the check: a call entering with 799 raises it to 800 and shows the
    // notice instead of rendering, and every later call returns silently; nesting deeper than 30
    // also ends that branch with the notice.
    if (nodes++ >= 800) return; if (nodes == 800 || depth > 30) { parent.addView(app.text("更多内容已保留，请使用源码查看。", 13, 0xFF586F65)); return; }
    // Whitespace-only text nodes produce no view, so indentation between tags adds no empty
    // fields.
    if (node instanceof TextNode text) { String value = text.getWholeText(); if (!value.trim().isEmpty()) {
        if (editing && document.canEdit(node)) inline(parent, text); else parent.addView(app.text(value, 17, 0xFF183E32));
      } return; }
    if (!(node instanceof Element element)) return;
    String type = element.normalName(); if (type.matches("script|style|noscript|template")) return;
    // A list item becomes a checklist field only with exactly one input, which must be a checkbox,
    // and no media, tables or nested lists; anything else is rendered node by node.
    if (editing && type.equals("li") && element.select("input[type=checkbox]").size() == 1 && element.select("input").size() == 1 && element.select("img,video,audio,iframe,svg,math,table,ul,ol").isEmpty()) { checklist(parent, element); return; }
    // Other checkboxes appear disabled, showing only the checked state from the HTML.
    if (type.equals("input") && element.attr("type").equalsIgnoreCase("checkbox")) { CheckBox check = new CheckBox(app); check.setChecked(element.hasAttr("checked")); check.setEnabled(false); check.setContentDescription("待办状态"); parent.addView(check); return; }
    if (type.equals("table")) { table(parent, element, depth); return; }
    // Attachment anchors become buttons; other anchors fall through to the normal renderer.
    if (type.equals("a") && element.attr("href").matches("/api/(?:media/(?:attachments/)?|attachments/)[a-fA-F0-9-]{36}")) {
      parent.addView(app.iconButton(element.text().isEmpty() ? "打开附件" : element.text(), NativeIcon.ATTACHMENT, false, () -> NativeAttachments.openEmbedded(app, app.note.optString("id"), element.attr("href"))));
      return;
    }
    // The 17th and later complex elements each get a notice instead of a native view.
    if (NativeComplex.matches(element)) { if (++complexCount > 16) { parent.addView(app.text("更多公式和图形已保留，请分段编辑。", 13, 0xFF586F65)); return; } NativeComplex.show(app, parent, element, document, editing); return; }
    if (type.equals("img")) {
      TextView loading = app.text("正在加载图片…", 15, 0xFF586F65); parent.addView(loading); app.renderInto(loading, element.outerHtml());
      // The settings button is offered only when jsoup tracked the image's source range.
      if (editing && element.sourceRange().isTracked()) parent.addView(app.button("图片设置", false, () -> imageSettings(element, loading)));
      return;
    }
    if (type.matches("video|audio|iframe|svg|math")) {
      // When the element has no src of its own, the first nested source element's src is used.
      String source = element.attr("src"); if (source.isEmpty() && element.selectFirst("source") != null) source = element.selectFirst("source").attr("src");
      // Copied into a local that is never reassigned so the click lambda can capture it.
      String target = source;
      parent.addView(app.iconButton(type.equals("video") ? "播放视频" : type.equals("audio") ? "播放音频" : "嵌入内容（保留原格式）", NativeIcon.ATTACHMENT, false, () -> { if (type.matches("video|audio")) NativeAttachments.openEmbedded(app, app.note.optString("id"), target); else app.message("此嵌入内容保持原样，暂不支持原生预览"); }));
      return;
    }
    if (type.equals("blockquote")) {
      LinearLayout quote = new LinearLayout(app); quote.setOrientation(LinearLayout.VERTICAL); quote.setPadding(app.dp(12), app.dp(8), app.dp(8), app.dp(8)); quote.setBackground(app.bg(0xFFEDF4F0));
      parent.addView(quote); quote.addView(app.text("引用", 12, 0xFF22705B));
      if (RichDocument.textBlock(element)) block(quote, element); else for (Node child : element.childNodes()) render(quote, child, depth + 1);
      return;
    }
    // Items under an ol get a number from their position among element siblings, so the third li
    // shows "3."; other items get a bullet. The marker is added before the item's content.
    if (type.equals("li")) parent.addView(app.text(element.parent() != null && element.parent().normalName().equals("ol") ? (element.elementSiblingIndex() + 1) + "." : "•", 13, 0xFF22705B));
    // A text block containing inputs is not turned into a single field, so its checkbox is
    // rendered separately by recursion.
    if (RichDocument.textBlock(element) && element.select("input").isEmpty()) { block(parent, element); return; }
    // Childless elements add nothing, except br, which adds a blank line.
    if (element.childNodeSize() == 0) { if (type.equals("br")) parent.addView(app.text("", 13, 0xFF586F65)); return; }
    for (Node child : element.childNodes()) render(parent, child, depth + 1);
  }
  private void imageSettings(Element image, TextView preview) {
    LinearLayout dialog = new LinearLayout(app); dialog.setOrientation(LinearLayout.VERTICAL); dialog.setPadding(app.dp(20), 0, app.dp(20), 0);
    EditText alt = new EditText(app); alt.setHint("图片说明"); alt.setText(image.attr("alt")); alt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)}); dialog.addView(app.text("图片说明", 14, 0xFF183E32), 0); dialog.addView(alt);
    dialog.addView(app.text("显示宽度", 14, 0xFF183E32)); Spinner width = new Spinner(app); String[] labels = {"保留当前宽度", "适应页面（100%）", "半宽（50%）"}; width.setAdapter(new ArrayAdapter<>(app, android.R.layout.simple_spinner_dropdown_item, labels)); dialog.addView(width);
    new AlertDialog.Builder(app).setTitle("图片设置").setView(dialog).setNegativeButton("取消", null).setPositiveButton("应用", (dismiss, approved) -> {
      // Spinner position 0 keeps the width; positions 1 and 2 remove the width attribute and
      // append to style, so style "color:red" with half width becomes
      // "color:red;max-width:100%;width:50%;".
      Element updated = image.clone(); updated.attr("alt", alt.getText().toString()); if (width.getSelectedItemPosition() > 0) { updated.removeAttr("width"); updated.attr("style", updated.attr("style") + ";max-width:100%;width:" + (width.getSelectedItemPosition() == 1 ? "100%" : "50%") + ";"); }
      // The change is written to the document first; only after replaceWhole succeeds are alt,
      // style and a removed width copied onto the in-memory element, so a reopened dialog shows
      // the applied values.
      // Any exception is shown as a message and leaves the element unchanged.
      try { document.replaceWhole(image, updated.outerHtml()); image.attr("alt", updated.attr("alt")); if (updated.hasAttr("style")) image.attr("style", updated.attr("style")); if (!updated.hasAttr("width")) image.removeAttr("width"); app.renderInto(preview, updated.outerHtml()); app.message("图片设置已应用，保存后同步"); } catch (Exception error) { app.message(error.getMessage()); }
    }).show();
  }
  private void checklist(LinearLayout parent, Element item) {
    // The field counter rises even when the item is refused, so refused items still use up the
    // 160-field budget.
    if (++fields > 160 || !document.canEdit(item)) { parent.addView(app.text("待办内容保持原样，请使用源码编辑", 13, 0xFF586F65)); return; }
    // The editable text comes from a clone with its inputs removed, leaving the live item intact
    // until the update runs.
    Element checkbox = item.selectFirst("input[type=checkbox]"); Element contentElement = item.clone(); contentElement.select("input").remove();
    CheckBox check = new CheckBox(app); check.setText("已完成"); check.setChecked(checkbox.hasAttr("checked")); parent.addView(check);
    // original is read back through NativeRichText.html after loading, so the later comparison
    // uses the same conversion and an untouched field counts as unchanged.
    EditText text = new EditText(app); text.setText(NativeRichText.fromHtml(contentElement.html())); text.setTextColor(0xFF183E32); text.setTextSize(17); text.setMinHeight(app.dp(48)); text.setContentDescription("待办事项 " + fields); NativeEditHistory.of(text); parent.addView(text); final String original = NativeRichText.html(text); final boolean originalChecked = check.isChecked(); text.setOnFocusChangeListener((view, focused) -> { if (focused) formatOwner.active = text; });
    // If neither the checkbox nor the text changed, the item is reset; otherwise its content
    // becomes the cloned checkbox, with checked added or removed, followed by the edited HTML.
    updates.add(() -> { if (originalChecked == check.isChecked() && original.equals(NativeRichText.html(text))) { document.reset(item); return; } Element updated = checkbox.clone(); if (check.isChecked()) updated.attr("checked", ""); else updated.removeAttr("checked"); document.replace(item, updated.outerHtml() + NativeRichText.html(text)); });
  }
  private void inline(LinearLayout parent, TextNode node) {
    // Past 160 fields a text node silently gets no view. Changed text is HTML-encoded before
    // replacing the node, so typed angle brackets stay literal text.
    if (++fields > 160) return; EditText input = new EditText(app); input.setText(node.getWholeText()); input.setTextSize(17); input.setTextColor(0xFF183E32); input.setBackground(app.bg(-1)); input.setPadding(app.dp(12), app.dp(12), app.dp(12), app.dp(12)); input.setMinHeight(app.dp(56)); input.setContentDescription("嵌入旁文字 " + fields); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400_000)}); input.setOnFocusChangeListener((view, focused) -> { if (focused) formatOwner.active = input; }); parent.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); NativeEditHistory.of(input); final String original = input.getText().toString(); updates.add(() -> { String current = input.getText().toString(); if (current.equals(original)) document.reset(node); else document.replace(node, TextUtils.htmlEncode(current)); });
  }
  private void block(LinearLayout parent, Element element) {
    boolean code = element.normalName().equals("pre");
    // Read-only path: pre blocks show their raw text in monospace, other blocks show converted
    // HTML, and both are selectable.
    if (!editing || !document.canEdit(element)) { TextView view = app.text("", 17, 0xFF183E32); view.setTextIsSelectable(true); view.setText(code ? element.wholeText() : NativeRichText.fromHtml(element.outerHtml())); if (code) { view.setTypeface(Typeface.MONOSPACE); view.setBackground(app.bg(0xFFE8EFEB)); } parent.addView(view); return; }
    if (++fields > 160) { parent.addView(app.text("其余区块保持原样，请使用源码编辑。", 13, 0xFF586F65)); return; }
    // The first editable non-code block becomes the default toolbar target, so formatting works
    // before any field is focused.
    EditText input = new EditText(app); input.setTextSize(17); input.setTextColor(0xFF183E32); input.setGravity(android.view.Gravity.TOP); input.setBackground(app.bg(code ? 0xFFE8EFEB : -1)); input.setPadding(app.dp(12), app.dp(12), app.dp(12), app.dp(12)); input.setMinHeight(app.dp(56)); input.setContentDescription((code ? "代码区块 " : "正文区块 ") + fields); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(400_000)}); input.setText(code ? element.wholeText() : NativeRichText.fromHtml(element.html())); if (code) input.setTypeface(Typeface.MONOSPACE); LinearLayout.LayoutParams bounds = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); bounds.setMargins(0, app.dp(5), 0, app.dp(5)); parent.addView(input, bounds); if (!code && formatOwner.active == null) formatOwner.active = input; input.setOnFocusChangeListener((view, focused) -> { if (focused) formatOwner.active = input; }); NativeEditHistory.of(input); final String original = code ? input.getText().toString() : NativeRichText.html(input);
    // For p and h1–h6 the edited HTML is split at its top-level elements and each is wrapped in a
    // clone of the original tag with its style merged in, so an h2 edited into two paragraphs
    // becomes two h2 elements; code blocks are HTML-encoded and other blocks replace their inner
    // content directly.
    updates.add(() -> { String replacement = code ? input.getText().toString() : NativeRichText.html(input); if (replacement.equals(original)) document.reset(element); else if (!code && element.normalName().matches("p|h[1-6]")) { Element fragment = Jsoup.parseBodyFragment(replacement).body(); StringBuilder blocks = new StringBuilder(); for (Element paragraph : fragment.children()) { Element updated = element.clone(); updated.html(paragraph.html()); if (paragraph.hasAttr("style")) updated.attr("style", updated.attr("style") + ";" + paragraph.attr("style")); blocks.append(updated.outerHtml()); } document.replaceWhole(element, blocks.toString()); } else document.replace(element, code ? TextUtils.htmlEncode(replacement) : replacement); });
  }
  private void table(LinearLayout parent, Element table, int depth) {
    // An editable table gets the remaining field budget, and its cell count is added to both
    // counters; if NativeTable rejects the table, its message is shown and the read-only grid
    // below is used instead.
    if (editing && document.canEdit(table)) try { NativeTable editable = new NativeTable(app, document, table, parent, field -> formatOwner.active = field, 160 - fields); fields += editable.model.table.select("td,th").size(); tableCells += editable.model.table.select("td,th").size(); updates.add(editable::save); return; } catch (IllegalArgumentException error) { parent.addView(app.text(error.getMessage(), 12, 0xFF586F65)); }
    parent.addView(app.text(editing ? "表格 · 横向滑动，点击单元格编辑" : "表格 · 可横向滑动", 12, 0xFF586F65));
    HorizontalScrollView scroller = new HorizontalScrollView(app); scroller.setFillViewport(true); LinearLayout grid = new LinearLayout(app); grid.setOrientation(LinearLayout.VERTICAL); scroller.addView(grid); parent.addView(scroller);
    // Rows belonging to nested tables are skipped; only the first 100 rows and 20 cells per row
    // are shown, and once tableCells passes 200 a notice is added and rendering of the table
    // stops. Each cell is a fixed-width column rendered as one block or node by node.
    int rows = 0; for (Element row : table.select("tr")) { if (row.closest("table") != table || ++rows > 100) continue; LinearLayout rowView = new LinearLayout(app); grid.addView(rowView); int columns = 0; for (Element cell : row.children()) { if (!cell.normalName().matches("td|th")) continue; if (++columns > 20) continue; if (++tableCells > 200) { parent.addView(app.text("更多表格单元格已保留，请使用源码查看。", 13, 0xFF586F65)); return; } LinearLayout cellView = new LinearLayout(app); cellView.setOrientation(LinearLayout.VERTICAL); cellView.setPadding(app.dp(4), app.dp(4), app.dp(4), app.dp(4)); cellView.setBackground(app.bg(-1)); rowView.addView(cellView, new LinearLayout.LayoutParams(app.dp(180), ViewGroup.LayoutParams.WRAP_CONTENT)); if (RichDocument.textBlock(cell)) block(cellView, cell); else for (Node childNode : cell.childNodes()) render(cellView, childNode, depth + 1); } }
  }
}
