/*
 * Text helpers shared by the note screens: a one-line display title, server timestamps in Beijing
 * time, plain text turned into safe HTML paragraphs, and the tag list rule of the tag editor.
 * None of them throws a checked exception.
 */
package com.welsaro.notes.nativeapp;

import android.text.TextUtils;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class NoteText {
    private NoteText() {
    }

    /** Trimmed and on one line; blank gives the default title. */
    static String title(String title) {
        String value = title == null ? "" : title.replaceAll("\\s+", " ").trim();
        return value.isEmpty() ? "无标题笔记" : value;
    }

    /** An ISO-8601 instant as Beijing time, "" for empty input, the raw text when it can't be read. */
    static String date(String iso) {
        if (iso == null || iso.isEmpty()) return "";
        try {
            return OffsetDateTime.parse(iso).atZoneSameInstant(MeetingInput.ZONE)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        } catch (Exception unreadable) {
            return iso;
        }
    }

    /** Escaped plain text: blank lines part paragraphs, single line breaks stay as br. */
    static String html(String plain) {
        StringBuilder html = new StringBuilder();
        for (String paragraph : (plain == null ? "" : plain.trim()).split("\\r?\\n\\s*\\r?\\n")) {
            if (paragraph.trim().isEmpty()) continue;
            html.append("<p>").append(TextUtils.htmlEncode(paragraph.trim()).replaceAll("\\r?\\n", "<br>")).append("</p>");
        }
        return html.toString();
    }

    /** One tag a line, trimmed, blanks and repeats dropped; at most 30 tags of at most 40 characters. */
    static List<String> tags(String text) {
        Set<String> tags = new LinkedHashSet<>();
        for (String line : (text == null ? "" : text).split("\\r?\\n")) {
            String tag = line.trim();
            if (tag.isEmpty()) continue;
            if (tag.length() > 40) throw new IllegalArgumentException("每个标签不超过40字");
            tags.add(tag);
        }
        if (tags.size() > 30) throw new IllegalArgumentException("最多30个标签");
        return new ArrayList<>(tags);
    }
}
