/*
 * Edits one HTML table of a RichDocument as a grid of views. A RichTable model parses the source
 * element, and render builds one view per anchor cell. Each view registers a Runnable in editors
 * that writes its current content back into its model cell. save runs these writers and passes the
 * serialized table to the document. Source edits and menu operations always save first, then
 * change the model and call render. render discards every view, so unsaved cell text would
 * otherwise be lost.
 */
package com.welsaro.notes.nativeapp;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.jsoup.nodes.Element;

/** 原生表格编辑器：每个单元格独立编辑，结构变更后先保存再重建视图 */
final class NativeTable {
  private final MainActivity app; private final RichDocument document; private final Element source;
  final RichTable model; private final String initial; private final LinearLayout container;
  private final int cellBudget;
  private final List<Runnable> editors = new ArrayList<>(); private final Consumer<EditText> focus;
  /**
   * row and column are zero-based model coordinates of the current cell. selectionStart and
   * selectionEnd carry the caret across a rebuild while restoreFocus is set.
   */
  private EditText focused; private int row, column, selectionStart, selectionEnd; private boolean restoreFocus;
  private Button operations;

  NativeTable(MainActivity app, RichDocument document, Element source, LinearLayout container,
              Consumer<EditText> focus, int cellBudget) {
    this.cellBudget = cellBudget; this.focus = focus; this.app = app; this.document = document; this.source = source;
    model = new RichTable(source);
    // Oversized tables are refused before any view is built, so the caller gets the exception and
    // no partial editor.
    if (model.table.select("td,th").size() > cellBudget)
      throw new IllegalArgumentException("页面可视化单元格已达上限，其余内容使用源码编辑");
    // initial is the table's serialized html before any edit, which save compares against. Views
    // go into an inner layout that render can clear without touching the caller's container.
    initial = model.html(); this.container = new LinearLayout(app); this.container.setOrientation(LinearLayout.VERTICAL);
    container.addView(this.container); render();
  }

  void save() {
    for (Runnable edit : editors) edit.run();
    String html = model.html(); if (html.equals(initial)) document.reset(source); else document.replace(source, html);
  }

  private void render() {
    // Old writers are dropped along with their views, so save only reads the current views.
    editors.clear(); container.removeAllViews();
    container.addView(app.text("表格 · 点击单元格定位，横向滑动查看更多列", 12, 0xFF586F65));
    operations = app.button("表格操作 · 第" + (row + 1) + "行第" + (column + 1) + "列", false, this::menu);
    container.addView(operations);
    HorizontalScrollView scroll = new HorizontalScrollView(app); GridLayout grid = new GridLayout(app);
    grid.setRowCount(model.cells.length); grid.setColumnCount(model.cells[0].length); scroll.addView(grid);
    container.addView(scroll);
    for (int r = 0; r < model.cells.length; r++) for (int c = 0; c < model.cells[0].length; c++) {
      // A spanned cell fills several slots of model.cells. Only the slot equal to its origin
      // creates a view; the other slots are skipped.
      Element cell = model.cells[r][c]; int[] origin = model.origin(cell); if (origin[0] != r || origin[1] != c) continue;
      final int cellRow = r, cellColumn = c;
      LinearLayout cellView = new LinearLayout(app); cellView.setOrientation(LinearLayout.VERTICAL);
      cellView.setPadding(app.dp(4), app.dp(4), app.dp(4), app.dp(4));
      int rowspan = cell.hasAttr("rowspan") ? Integer.parseInt(cell.attr("rowspan")) : 1;
      int colspan = cell.hasAttr("colspan") ? Integer.parseInt(cell.attr("colspan")) : 1;
      GridLayout.LayoutParams gridParams = new GridLayout.LayoutParams(GridLayout.spec(r, rowspan, GridLayout.FILL),
        GridLayout.spec(c, colspan, GridLayout.FILL));
      // Width scales with colspan, so a cell spanning 2 columns is 300 dp wide.
      gridParams.width = app.dp(colspan * 150); gridParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
      grid.addView(cellView, gridParams);
      // Cells holding nested tables, media, formulas, preformatted blocks or attachment and media
      // links get an embedded document view and a source button instead of a plain text field.
      if (!cell.select("table,img,video,audio,iframe,svg,math,.ql-formula,pre").isEmpty()
        || !cell.select("a[href^=/api/attachments/],a[href^=/api/media/]").isEmpty()) {
        NativeDocument embedded = new NativeDocument(app, cell.html(), true);
        embedded.show(cellView, false); editors.add(() -> cell.html(embedded.html()));
        cellView.addView(app.button("编辑嵌入源码", false, () -> { row = cellRow; column = cellColumn; source(cell); })); continue;
      }
      EditText text = new EditText(app); text.setText(NativeRichText.fromHtml(cell.html()));
      text.setTextColor(0xFF183E32); text.setTextSize(16); text.setMinHeight(app.dp(56));
      text.setBackground(app.bg(-1)); text.setContentDescription("表格单元格 " + (r + 1) + "-" + (c + 1));
      text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100_000)});
      text.setOnFocusChangeListener((view, has) -> { if (has) { focused = text; row = cellRow; column = cellColumn; focus.accept(text);
        operations.setText("表格操作 · 第" + (row + 1) + "行第" + (column + 1) + "列"); } });
      cellView.addView(text); if (r == row && c == column) {
        focus.accept(text);
        // The selection is clamped to the new text, and end is never below start: start 5, end 3
        // and length 4 give 4..4.
        if (restoreFocus) text.post(() -> { text.requestFocus(); text.setSelection(Math.min(selectionStart, text.length()),
          Math.min(Math.max(selectionStart, selectionEnd), text.length())); });
      }
      NativeEditHistory.of(text); String original = NativeRichText.html(text); String fallback = cell.html();
      // If the text serializes the same as when shown, the cell's original html is written back,
      // so untouched cells are not rewritten by the rich text conversion.
      editors.add(() -> { String value = NativeRichText.html(text); cell.html(value.equals(original) ? fallback : value); });
    }
  }

  private void source(Element cell) {
    EditText text = new EditText(app); text.setText(cell.html()); text.setMinLines(4); text.setMaxLines(10);
    text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100_000)});
    // save runs first so that edits in other cells reach the model before render replaces every
    // view.
    new AlertDialog.Builder(app).setTitle("单元格 HTML 源码").setView(text).setNegativeButton("取消", null)
      .setPositiveButton("应用", (dialog, which) -> { save(); cell.html(text.getText().toString()); render(); }).show();
  }

  private void menu() {
    new AlertDialog.Builder(app).setTitle("表格操作 · " + (row + 1) + "行 " + (column + 1) + "列").setItems(
      new String[]{"上方插入行", "下方插入行", "左侧插入列", "右侧插入列", "删除当前行", "删除当前列",
        "与右侧合并", "与下方合并", "拆分单元格"}, (dialog, which) -> { try {
        // getSelectionStart returns -1 when there is no selection, hence the clamp to 0.
        selectionStart = focused == null ? 0 : Math.max(0, focused.getSelectionStart());
        selectionEnd = focused == null ? 0 : Math.max(0, focused.getSelectionEnd());
        save();
        ScrollView page = (ScrollView) app.body.getParent(); int scroll = page.getScrollY();
        int currentCells = model.table.select("td,th").size();
        // Counts the cells an operation adds. Inserting a row (0, 1) adds one per column,
        // inserting a column (2, 3) adds one per row, and deletes and merges add none.
        int grown = which < 2 ? model.cells[0].length : which < 4 ? model.cells.length : 0;
        if (which == 8) {
          // Splitting a cell spanning 2 rows and 3 columns adds 2*3-1 = 5 cells.
          Element current = model.cells[row][column]; int spanRows = current.hasAttr("rowspan")
            ? Integer.parseInt(current.attr("rowspan")) : 1; int spanColumns = current.hasAttr("colspan")
            ? Integer.parseInt(current.attr("colspan")) : 1; grown = spanRows * spanColumns - 1;
        }
        // The budget is checked before the model changes, so a refused operation leaves the saved
        // table as it was.
        if (currentCells + grown > cellBudget) throw new IllegalArgumentException("页面单元格已达上限，请使用源码编辑");
        switch (which) {
          case 0 -> model.row(row, false);
          case 1 -> model.row(row + 1, false); case 2 -> model.column(column, false);
          case 3 -> model.column(column + 1, false); case 4 -> model.row(row, true);
          case 5 -> model.column(column, true); case 6 -> model.merge(row, column, true);
          case 7 -> model.merge(row, column, false); case 8 -> model.split(row, column);
        }
        // Clamps the position after a delete: removing the last of 4 rows while on row 3 moves to
        // row 2.
        row = Math.min(row, model.cells.length - 1); column = Math.min(column, model.cells[0].length - 1);
        // restoreFocus is set only during this render, so only a rebuild after a table operation
        // requests focus and restores the selection.
        restoreFocus = true; render(); restoreFocus = false;
        // The scroll position is restored in a post, after the new views are laid out.
        page.post(() -> page.scrollTo(0, scroll));
      } catch (Exception e) { app.message(e.getMessage() == null ? "表格操作失败，原内容保留" : e.getMessage()); }
    }).setNegativeButton("取消", null).show();
  }
}
