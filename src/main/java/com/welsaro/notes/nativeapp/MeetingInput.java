/*
 * Validates and formats meeting-form input in Beijing time (Asia/Shanghai): start times, the shown
 * schedule and the invitee list.
 */
package com.welsaro.notes.nativeapp;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;
import java.util.Locale;

final class MeetingInput {
  static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

  /**
   * Reads date and time as Beijing wall-clock time; the start must be after now and at most 604800
   * seconds (seven days) later, that bound itself allowed.
   */
  static Instant start(LocalDate day, LocalTime time, Instant now) {
    Instant start = ZonedDateTime.of(day, time, ZONE).toInstant();
    if (!start.isAfter(now) || start.isAfter(now.plusSeconds(604_800)))
      throw new IllegalArgumentException("会议开始时间须在未来7天内（北京时间）");
    return start;
  }

  /**
   * Empty or null means an immediate meeting; an unparseable instant shows a placeholder instead
   * of throwing.
   */
  static String display(String value) {
    if (value == null || value.isEmpty()) return "现在开始";
    try {
      return Instant.parse(value).atZone(ZONE).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) + "（北京时间）";
    } catch (Exception ignored) {
      return "预约时间待刷新";
    }
  }

  /**
   * Splits on ASCII or full-width commas and whitespace, lowercases, and drops duplicates in
   * first-seen order, so "Ann, ann bob" gives "ann,bob". The 2000 limit counts characters before
   * trimming.
   */
  static String recipients(String value) {
    if (value == null || value.length() > 2_000) throw new IllegalArgumentException("邀请账号最多2000字");
    LinkedHashSet<String> unique = new LinkedHashSet<>();
    for (String item : value.trim().split("[,，\\s]+")) {
      if (!item.isEmpty()) unique.add(item.toLowerCase(Locale.ROOT));
    }
    if (unique.isEmpty()) throw new IllegalArgumentException("请填写要邀请的青叶账号");
    if (unique.size() > 20) throw new IllegalArgumentException("每次最多邀请20个青叶账号");
    return String.join(",", unique);
  }
}
