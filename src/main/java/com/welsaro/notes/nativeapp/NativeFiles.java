/*
 * Helpers shared by the editor image and attachment flows. filename() reduces any name to one
 * cleaned path segment, and kind() sorts that segment by extension. embed() builds an HTML image
 * or link tag from an attachment id and name. copy() streams data with a byte cap and a check for
 * cancellation.
 */
package com.welsaro.notes.nativeapp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Locale;

/** Validates and bounds file work done by native editor/media flows. */
final class NativeFiles {
  static final long LIMIT = 200L * 1024 * 1024;

  static String embed(String name, String id) {
    // The id must be exactly 36 hex digits or hyphens, the length of a hyphenated UUID, so it goes
    // into the URL unescaped.
    if (id == null || !id.matches("[a-fA-F0-9-]{36}")) throw new IllegalArgumentException("附件编号无效");
    // Escaping these four characters keeps the name from closing the alt attribute or opening a
    // tag.
    String file = filename(name).replace("&", "&amp;").replace("<", "&lt;")
      .replace(">", "&gt;").replace("\"", "&quot;");
    return kind(name).equals("image")
      ? "<img src=\"/api/media/" + id + "\" alt=\"" + file + "\">"
      : "<p><a href=\"/api/attachments/" + id + "\">" + file + "</a></p>";
  }

  static String filename(String value) {
    // Backslashes become slashes so only the last segment stays, as C:\x\a.png gives a.png.
    // Control characters become underscores, an empty name, . or .. falls back to a default, and
    // the result is cut to 180 characters.
    String path = value == null ? "附件" : value.replace('\\', '/');
    String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("[\\p{Cntrl}]", "_");
    if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "附件";
    return name.length() > 180 ? name.substring(0, 180) : name;
  }

  static long copy(InputStream input, OutputStream output, long limit) throws IOException {
    byte[] buffer = new byte[64 * 1024];
    long total = 0, n;
    while ((n = input.read(buffer)) != -1) {
      // The total is checked before writing, so output never passes the limit; with an 8 MiB
      // limit, any read that takes the total past 8 MiB throws.
      if ((total += n) > limit) throw new IOException("文件超过允许的大小");
      // An interrupt set on a background thread stops the copy between chunks.
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("操作已取消");
      output.write(buffer, 0, (int) n);
    }
    return total;
  }

  static String kind(String filename) {
    // The name is cleaned and lowercased first, so IMG.JPG counts as an image, while .svg gets its
    // own kind.
    String name = filename(filename).toLowerCase(Locale.ROOT);
    if (name.matches(".*\\.(mp3|wav|ogg|m4a|aac|flac|opus)$")) return "audio";
    if (name.matches(".*\\.(mp4|webm|mov|ogv|mkv)$")) return "video";
    if (name.matches(".*\\.(png|jpe?g|gif|webp)$")) return "image";
    if (name.endsWith(".svg")) return "svg";
    if (name.endsWith(".pdf")) return "pdf";
    if (name.matches(".*\\.(txt|md|csv|log|json|js|mjs|ts|tsx|jsx|py|sh|bat|cmd|ps1|java|kt|c|h|cpp|cs|go|rs|php|sql|vue|html|css|xml|ya?ml|toml|ini|conf|properties)$")) return "text";
    return "file";
  }
}
