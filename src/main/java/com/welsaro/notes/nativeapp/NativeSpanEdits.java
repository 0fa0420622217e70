/*
 * Checks whether a character range is fully covered by one inline style, and strips that style
 * from a range of an Editable. An integer attr code picks the style kind. matches is the one test
 * shared by covered and remove. copy rebuilds a fresh span of the same kind so that remove can
 * keep the parts of a span lying outside the edited range.
 */
package com.welsaro.notes.nativeapp;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** 富文本内联样式的选区判断与移除 */
final class NativeSpanEdits {
  private NativeSpanEdits() {}
  /**
   * getUnderlying lets a wrapping CharacterStyle be judged by the span it wraps; objects that are
   * not CharacterStyle are returned unchanged.
   */
  static Object underlying(Object span) {
    return span instanceof CharacterStyle ? ((CharacterStyle) span).getUnderlying() : span;
  }

  static boolean matches(Object span, int attr) {
    Object base = underlying(span);
    switch (attr) {
      // Bold and italic each test a single bit of the style, so one BOLD_ITALIC span matches both
      // code 1 and code 2.
      case 1: return base instanceof StyleSpan && (((StyleSpan) base).getStyle() & Typeface.BOLD) != 0;
      case 2: return base instanceof StyleSpan && (((StyleSpan) base).getStyle() & Typeface.ITALIC) != 0;
      case 3: return base instanceof UnderlineSpan;
      case 4: return base instanceof StrikethroughSpan;
      case 6: return base instanceof TypefaceSpan && "monospace".equals(((TypefaceSpan) base).getFamily());
      case 7: return base instanceof URLSpan;
      case 9: return base instanceof ForegroundColorSpan;
      case 12: return base instanceof BackgroundColorSpan;
      // Code 12 accepts any background color, but code 15 matches only spans with exactly this
      // color value.
      case 15: return base instanceof BackgroundColorSpan && ((BackgroundColorSpan) base).getBackgroundColor() == 0xFFEDF2EF;
      case 0:
      case 10: return base instanceof AbsoluteSizeSpan || base instanceof RelativeSizeSpan;
      // Any code not listed, such as 5, matches every span kind that copy can rebuild.
      default: return copy(base) != null;
    }
  }

  /**
   * Returns a new, unattached span with the same parameters, or null for kinds it does not know;
   * remove relies on that null to leave such spans untouched.
   */
  static Object copy(Object span) {
    Object s = underlying(span);
    if (s instanceof StyleSpan) return new StyleSpan(((StyleSpan) s).getStyle());
    if (s instanceof UnderlineSpan) return new UnderlineSpan();
    if (s instanceof StrikethroughSpan) return new StrikethroughSpan();
    if (s instanceof URLSpan) return new URLSpan(((URLSpan) s).getURL());
    if (s instanceof TypefaceSpan) return new TypefaceSpan(((TypefaceSpan) s).getFamily());
    if (s instanceof ForegroundColorSpan) return new ForegroundColorSpan(((ForegroundColorSpan) s).getForegroundColor());
    if (s instanceof BackgroundColorSpan) return new BackgroundColorSpan(((BackgroundColorSpan) s).getBackgroundColor());
    if (s instanceof AbsoluteSizeSpan) return new AbsoluteSizeSpan(((AbsoluteSizeSpan) s).getSize(), ((AbsoluteSizeSpan) s).getDip());
    if (s instanceof RelativeSizeSpan) return new RelativeSizeSpan(((RelativeSizeSpan) s).getSizeChange());
    if (s instanceof SuperscriptSpan) return new SuperscriptSpan();
    if (s instanceof SubscriptSpan) return new SubscriptSpan();
    return null;
  }

  static boolean covered(Spanned editable, int start, int end, int attr) {
    List<int[]> segments = new ArrayList<>();
    for (CharacterStyle span : editable.getSpans(start, end, CharacterStyle.class))
      if (matches(span, attr)) segments.add(new int[]{editable.getSpanStart(span), editable.getSpanEnd(span)});
    // Sorting by start lets one left-to-right sweep find gaps. For range 0..10, spans 0..4 and
    // 3..10 move position to 4 and then 10, giving true. Spans 0..4 and 5..10 fail at the gap
    // because 5 > 4.
    segments.sort(Comparator.comparingInt(v -> v[0]));
    int position = start;
    for (int[] segment : segments) {
      if (segment[0] > position) return false;
      position = Math.max(position, segment[1]);
      if (position >= end) return true;
    }
    return false;
  }

  static void remove(Editable editable, int start, int end, int attr) {
    for (CharacterStyle span : editable.getSpans(start, end, CharacterStyle.class)) {
      int spanStart = editable.getSpanStart(span);
      int spanEnd = editable.getSpanEnd(span);
      // getSpans also returns spans that merely touch the range edges; these, and spans of other
      // kinds, are skipped.
      if (spanStart >= end || spanEnd <= start || !matches(span, attr)) continue;
      Object base = underlying(span);
      // Two separate copies are needed because setting the same span object a second time would
      // move it rather than add another piece.
      Object beforeCopy = copy(base);
      Object afterCopy = copy(base);
      if (beforeCopy == null) continue;
      editable.removeSpan(span);
      if (spanStart < start) editable.setSpan(beforeCopy, spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      if (spanEnd > end) editable.setSpan(afterCopy, end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      // Only the targeted bit is dropped from a combined style. A BOLD_ITALIC span over 0..10 with
      // bold removed from 2..5 leaves BOLD_ITALIC on 0..2 and 5..10, and ITALIC alone on 2..5.
      if ((attr == 1 || attr == 2) && base instanceof StyleSpan) {
        int style = ((StyleSpan) base).getStyle() & ~(attr == 1 ? Typeface.BOLD : Typeface.ITALIC);
        if (style != 0) editable.setSpan(new StyleSpan(style), Math.max(start, spanStart), Math.min(end, spanEnd),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
  }
}
