/*
 * Keeps per-field undo and redo stacks of text and selection snapshots, fed by the TextWatcher
 * callbacks and by format() for programmatic span changes. of() attaches at most one instance to a
 * field through a view tag; beforeTextChanged takes a snapshot, and afterTextChanged pushes it
 * onto undo and clears redo. move() pushes the current snapshot onto the opposite stack and
 * restores the popped one with restoring set, so the restore itself is not recorded.
 */
package com.welsaro.notes.nativeapp;

import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ParagraphStyle;
import android.widget.EditText;

import java.util.ArrayDeque;
import java.util.Deque;

/** Bounded undo/redo for the text fields used by the native rich editor. */
final class NativeEditHistory implements TextWatcher {
  private static final int KEY = 2131624336;
  private final EditText editor;
  private final Deque<State> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
  private State before; private boolean restoring;

  private NativeEditHistory(EditText editor) { this.editor = editor; editor.addTextChangedListener(this); }
  /**
   * Calling of() repeatedly on one field returns the same instance, so the listener is added only
   * once.
   */
  static NativeEditHistory of(EditText editor) {
    Object existing = editor.getTag(KEY);
    if (existing instanceof NativeEditHistory) return (NativeEditHistory) existing;
    NativeEditHistory history = new NativeEditHistory(editor);
    editor.setTag(KEY, history); return history;
  }

  State capture() { return new State(editor); }
  /**
   * A snapshot whose text equals the current content is dropped, so changes that leave the content
   * the same add no undo step.
   */
  void record(State state) { State current = capture(); if (state.text.equals(current.text)) return; push(undo, state); redo.clear(); }
  private void push(Deque<State> stack, State state) {
    if (state.text.length() > 256 * 1024) return; // Skip states too large to keep.
    stack.addLast(state);
    // Drops the oldest snapshots until at most 30 remain and their total length is at most 256 K
    // characters; with 31 small states, one removal is enough.
    int retainedChars = 0; for (State item : stack) retainedChars += item.text.length();
    while (stack.size() > 30 || retainedChars > 256 * 1024) retainedChars -= stack.removeFirst().text.length();
  }

  boolean move(boolean forward) {
    Deque<State> source = forward ? redo : undo, destination = forward ? undo : redo;
    if (source.isEmpty()) return false;
    push(destination, capture());
    State next = source.removeLast();
    restoring = true;
    // Selection bounds are clamped to the restored text length, since the snapshot may be longer
    // than the text now in the field.
    try { editor.setText(next.text); editor.requestFocus(); editor.setSelection(Math.min(next.start, editor.length()), Math.min(next.end, editor.length())); }
    finally { restoring = false; }
    return true;
  }

  @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) { if (!restoring) before = capture(); }
  @Override public void onTextChanged(CharSequence text, int start, int before, int count) {}
  @Override public void afterTextChanged(Editable editable) { if (!restoring && before != null) { State previous = before; before = null; record(previous); } }

  /** Records one whole formatting transaction even though several spans may be changed programmatically. */
  void format(Runnable mutation) { State state = capture(); try { mutation.run(); } finally { record(state); } }

  private static final class State {
    final SpannableString text; final int start, end;
    /**
     * Only character and paragraph style spans are kept; all other spans are removed from the
     * copy. A negative selection becomes 0, and end is never before start.
     */
    State(EditText editor) { text = new SpannableString(editor.getText()); for (Object span : text.getSpans(0, text.length(), Object.class)) if (!(span instanceof CharacterStyle) && !(span instanceof ParagraphStyle)) text.removeSpan(span); start = Math.max(0, Math.min(editor.getSelectionStart(), editor.getSelectionEnd())); end = Math.max(start, Math.max(editor.getSelectionStart(), editor.getSelectionEnd())); }
  }
}
