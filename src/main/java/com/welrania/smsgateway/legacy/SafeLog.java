/*
 * Keeps a diagnostics text file in app-private storage, capped at 300 lines, and turns per-feature
 * connection results into outage, reason-change and recovery events. Every write goes through
 * event, which reads the whole file, drops the oldest lines and writes it back. startup compares
 * the wall-clock time saved by touch with the current time to report gaps in observation. All
 * methods except file() synchronize on the instance, so the maps and the file are never changed
 * concurrently.
 */
package com.welrania.smsgateway.legacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

final class SafeLog {
  private final File file;
  private final SharedPreferences state;
  private final Map<String, Long> started = new HashMap<>();
  private final Map<String, String> reasons = new HashMap<>();
  /**
   * Eight characters of a random UUID, logged at startup so the lines of one run can be grouped
   * together.
   */
  private final String session = UUID.randomUUID().toString().substring(0, 8);

  SafeLog(Context context) {
    file = new File(context.getFilesDir(), "legacy-diagnostics.txt");
    state = context.getSharedPreferences("legacy_observation", Context.MODE_PRIVATE);
  }

  synchronized void startup() {
    long last = state.getLong("last", 0);
    long now = System.currentTimeMillis();
    // A gap is only reported when an earlier touch exists and more than 30000 ms have passed; a
    // touch 45000 ms ago logs estimatedMs=45000.
    if (last > 0 && now - last > 30000) {
      event("observation_gap", "reason=not_observed estimatedMs="+(now-last));
    }
    event("runtime_started", "session="+session);
  }

  synchronized void touch() {
    state.edit().putLong("last", System.currentTimeMillis()).apply();
  }

  synchronized void connection(String feature, boolean success, String reason) {
    // Names or reasons outside lowercase letters and underscores are silently dropped; the reason
    // may be empty.
    if (!feature.matches("[a-z_]{1,24}") || !reason.matches("[a-z_]{0,60}")) return;
    if (success) {
      // Both maps are cleared on success, but recovery is only logged when an outage was open, so
      // repeated successes log nothing.
      Long since = started.remove(feature);
      String code = reasons.remove(feature);
      if (since != null) {
        event(
            "connection_recovered",
            "layer="+feature+" reason="+code+" durationMs="+(SystemClock.elapsedRealtime()-since));
      }
    } else if (!reason.equals(reasons.get(feature))) {
      // A failure repeating the current reason is ignored, and a new reason keeps the first start
      // time, so the recovery duration covers the whole outage on the monotonic elapsedRealtime
      // clock.
      boolean active = started.containsKey(feature);
      if (!active) started.put(feature, SystemClock.elapsedRealtime());
      reasons.put(feature, reason);
      event(active ? "connection_reason_changed" : "connection_outage", "layer="+feature+" reason="+reason);
    }
  }

  synchronized void event(String type, String detail) {
    // Entries whose type or detail fail these patterns are dropped without writing anything.
    if (!type.matches("[a-z_]{1,50}") || !detail.matches("[a-zA-Z0-9_= .:/-]{0,250}")) return;
    try {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("GMT+03:30"));
      // After trimming to 299 lines, blank ones are skipped and one line is appended, so the file
      // holds at most 300 lines.
      String old = file.exists() ? new String(PrivateFiles.read(file, 600000), Protocol.UTF8) : "";
      List<String> lines = new ArrayList<>(Arrays.asList(old.split("\n")));
      while (lines.size() >= 300) lines.remove(0);
      StringBuilder next = new StringBuilder();
      for (String line : lines) if (line.length() > 0) next.append(line).append('\n');
      next.append(format.format(new Date())).append(" [").append(type).append("] ").append(detail).append('\n');
      PrivateFiles.write(file, next.toString().getBytes(Protocol.UTF8));
    } catch (Exception ignored) {}
  }

  synchronized String read() {
    try {
      // Returns an empty string when no file exists and "logs_unavailable" if reading fails.
      return file.exists() ? new String(PrivateFiles.read(file, 600000), Protocol.UTF8) : "";
    } catch (Exception ignored) { return "logs_unavailable"; }
  }

  File file() { return file; }
}
