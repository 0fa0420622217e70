/*
 * Turns one local file into the body of a new note: HTML (cleaned with jsoup's relaxed list),
 * UTF-8 text (escaped into paragraphs) or Markdown (kept as source; the server renders it). The
 * file may hold at most 1,000,000 bytes, counted here because the picker may not know its size.
 * The title comes from <title>, the first <h1> (a "# " line in Markdown) or the file name.
 */
package com.welsaro.notes.nativeapp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;

final class NoteImport {
    private static final int LIMIT = 1_000_000;
    private static final Pattern HEADING = Pattern.compile("(?m)^#[ \\t]+(.+?)[ \\t#]*$");

    static JSONObject parse(InputStream input, String fileName) throws Exception {
        String name = fileName == null ? "" : fileName.trim();
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String base = dot < 0 ? name : name.substring(0, dot);
        boolean html = extension.equals("html") || extension.equals("htm");
        boolean markdown = extension.equals("md") || extension.equals("markdown");
        if (!html && !markdown && !extension.equals("txt")) throw new IllegalArgumentException("仅支持 HTML、UTF-8 TXT 和 Markdown 文件");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            if (output.size() + count > LIMIT) throw new IOException("当前原生单文件导入上限为 1MB");
            output.write(buffer, 0, count);
        }
        byte[] bytes = output.toByteArray();
        String title, body, plain, source = "";
        if (html) {
            // jsoup picks the charset from a BOM or <meta charset>, else UTF-8.
            Document document = Jsoup.parse(new ByteArrayInputStream(bytes), null, "");
            Element heading = document.selectFirst("h1");
            title = !document.title().isBlank() ? document.title() : heading != null ? heading.text() : base;
            body = Jsoup.clean(document.body().html(), Safelist.relaxed());
            plain = Jsoup.parse(body).text();
        } else {
            String text;
            try {
                text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException error) {
                throw new IllegalArgumentException("文件不是有效的 UTF-8 文本");
            }
            if (text.startsWith("\uFEFF")) text = text.substring(1);
            Matcher match = HEADING.matcher(text);
            title = markdown && match.find() ? match.group(1) : base;
            body = markdown ? "" : NoteText.html(text);
            plain = text;
            if (markdown) source = text;
        }
        title = title.trim();
        if (title.length() > 200) title = title.substring(0, 200);
        return MainActivity.obj("title", title, "html", body, "plainText", plain, "markdown", source,
            "contentFormat", markdown ? "markdown" : "html", "delta", "", "tags", new JSONArray(), "version", 0);
    }
}
