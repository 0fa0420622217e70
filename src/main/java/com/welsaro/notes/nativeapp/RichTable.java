/*
 * One table of a note as a rectangular grid, for NativeTable. table is a copy of the source
 * element; cells[row][column] holds the cell covering each slot, so a spanned cell fills every
 * slot it covers, and short rows are padded with empty cells. Rows of nested tables are not this
 * table's. Row and column inserts and deletes, merges and splits change the copy's markup and then
 * rebuild the grid; a refused operation throws IllegalArgumentException with the reason.
 */
package com.welsaro.notes.nativeapp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

final class RichTable {
    final Element table;
    Element[][] cells;
    private List<Element> rows;

    RichTable(Element source) {
        table = source.clone();
        build();
    }

    /** {row, column} of the cell's top-left slot; null when the grid does not hold the cell. */
    int[] origin(Element cell) {
        for (int r = 0; r < cells.length; r++)
            for (int c = 0; c < cells[r].length; c++) if (cells[r][c] == cell) return new int[] {r, c};
        return null;
    }

    /** The table's inner HTML. */
    String html() { return table.html(); }

    /** Inserts a row before index (index == rows appends), or deletes row index. */
    void row(int index, boolean delete) {
        int width = cells[0].length;
        Set<Element> done = new HashSet<>();
        if (delete) {
            if (cells.length == 1) throw new IllegalArgumentException("表格至少保留一行");
            for (int c = 0; c < width; c++) {
                Element cell = cells[index][c];
                if (!done.add(cell)) continue;
                int[] at = origin(cell); int span = span(cell, "rowspan");
                if (span > 1) set(cell, "rowspan", span - 1);
                // A spanning cell that starts here moves down to the next row.
                if (at[0] == index && span > 1) place(index + 1, c, cell);
            }
            rows.get(index).remove();
        } else {
            Element row = new Element("tr");
            if (index < cells.length) rows.get(index).before(row); else rows.get(cells.length - 1).after(row);
            for (int c = 0; c < width; c++) {
                Element cell = index > 0 && index < cells.length && cells[index - 1][c] == cells[index][c] ? cells[index][c] : null;
                if (cell == null) row.appendElement("td");
                else if (done.add(cell)) set(cell, "rowspan", span(cell, "rowspan") + 1);
            }
        }
        build();
    }

    /** Inserts a column before index (index == columns appends), or deletes column index. */
    void column(int index, boolean delete) {
        int width = cells[0].length;
        Set<Element> done = new HashSet<>();
        if (delete && width == 1) throw new IllegalArgumentException("表格至少保留一列");
        for (int r = 0; r < cells.length; r++) {
            if (delete) {
                Element cell = cells[r][index];
                if (!done.add(cell)) continue;
                int span = span(cell, "colspan");
                if (span > 1) set(cell, "colspan", span - 1); else cell.remove();
            } else {
                Element cell = index > 0 && index < width && cells[r][index - 1] == cells[r][index] ? cells[r][index] : null;
                if (cell == null) place(r, index - 1, new Element("td"));
                else if (done.add(cell)) set(cell, "colspan", span(cell, "colspan") + 1);
            }
        }
        build();
    }

    /** Merges the cell with its neighbour to the right or below; their spans across the seam must match. */
    void merge(int row, int column, boolean right) {
        Element cell = cells[row][column];
        int[] at = origin(cell);
        int rowspan = span(cell, "rowspan"), colspan = span(cell, "colspan");
        int r = right ? at[0] : at[0] + rowspan, c = right ? at[1] + colspan : at[1];
        if (r >= cells.length || c >= cells[0].length) throw new IllegalArgumentException(right ? "右侧没有可合并的单元格" : "下方没有可合并的单元格");
        Element other = cells[r][c];
        int[] from = origin(other);
        if (from[0] != r || from[1] != c || (right ? span(other, "rowspan") != rowspan : span(other, "colspan") != colspan))
            throw new IllegalArgumentException("单元格大小不一致，无法合并");
        if (right) set(cell, "colspan", colspan + span(other, "colspan"));
        else set(cell, "rowspan", rowspan + span(other, "rowspan"));
        if (other.childNodeSize() > 0 && cell.childNodeSize() > 0) cell.appendElement("br");
        for (Node child : new ArrayList<>(other.childNodes())) cell.appendChild(child);
        other.remove();
        build();
    }

    /** Splits a spanned cell into single cells; the content stays in the top-left one. */
    void split(int row, int column) {
        Element cell = cells[row][column];
        int[] at = origin(cell);
        int rowspan = span(cell, "rowspan"), colspan = span(cell, "colspan");
        if (rowspan == 1 && colspan == 1) throw new IllegalArgumentException("该单元格没有合并，无需拆分");
        cell.removeAttr("rowspan"); cell.removeAttr("colspan");
        for (int r = at[0]; r < at[0] + rowspan; r++)
            for (int c = at[1]; c < at[1] + colspan; c++)
                if (r != at[0] || c != at[1]) place(r, c, new Element(cell.normalName()));
        build();
    }

    /** Puts cell into row r before the first cell of the grid that row starts right of column after. */
    private void place(int r, int after, Element cell) {
        for (Element other : rows.get(r).children()) {
            int[] at = other == cell ? null : origin(other);
            if (at != null && at[0] == r && at[1] > after) { other.before(cell); return; }
        }
        rows.get(r).appendChild(cell);
    }

    private void build() {
        rows = new ArrayList<>();
        for (Element row : table.select("tr")) if (row.closest("table") == table) rows.add(row);
        if (rows.isEmpty()) throw new IllegalArgumentException("表格没有行，请使用源码编辑");
        List<List<Element>> grid = new ArrayList<>();
        for (Element ignored : rows) grid.add(new ArrayList<>());
        int width = 0;
        for (int r = 0; r < rows.size(); r++) {
            int c = 0;
            for (Element cell : rows.get(r).children()) {
                if (!cell.normalName().matches("td|th")) continue;
                int rowspan = span(cell, "rowspan"), colspan = span(cell, "colspan");
                if (rowspan > rows.size() - r) set(cell, "rowspan", rowspan = rows.size() - r);
                while (c < grid.get(r).size() && grid.get(r).get(c) != null) c++;
                for (int dr = 0; dr < rowspan; dr++)
                    for (int dc = 0; dc < colspan; dc++) {
                        List<Element> line = grid.get(r + dr);
                        while (line.size() <= c + dc) line.add(null);
                        line.set(c + dc, cell);
                    }
                c += colspan;
            }
        }
        for (List<Element> line : grid) width = Math.max(width, line.size());
        if (width == 0) throw new IllegalArgumentException("表格没有单元格，请使用源码编辑");
        cells = new Element[rows.size()][width];
        for (int r = 0; r < rows.size(); r++)
            for (int c = 0; c < width; c++) {
                Element cell = c < grid.get(r).size() ? grid.get(r).get(c) : null;
                cells[r][c] = cell != null ? cell : rows.get(r).appendElement("td");
            }
    }

    /** rowspan or colspan: 1 when absent; anything but a whole number from 1 refuses the table. */
    private static int span(Element cell, String name) {
        if (!cell.hasAttr(name)) return 1;
        try {
            int value = Integer.parseInt(cell.attr(name));
            if (value >= 1) return value;
        } catch (NumberFormatException ignored) {
        }
        throw new IllegalArgumentException("表格的合并设置无效，请使用源码编辑");
    }

    private static void set(Element cell, String name, int value) {
        if (value == 1) cell.removeAttr(name); else cell.attr(name, String.valueOf(value));
    }
}
