/*
 * Schedules and posts local reminders for tasks and habits from a JSON summary kept in
 * SharedPreferences. sync validates the summary and stores it as "config", then rebuild cancels
 * the alarms recorded under "scheduled", removes posted reminders that no longer match, plans the
 * next future occurrence for each task and each habit, and sets wake-up alarms whose broadcasts
 * carry the item JSON to ReminderReceiver. deliver rechecks an item against the stored config,
 * posts it on the silent or ringing channel, records its key under "fired" and rebuilds. Keys in
 * "handled", "fired" or the summary's reminderClaims are never planned again. sync, deliver,
 * claim, status, test and reschedule all lock on the class object, so their read-modify-write
 * steps on preferences cannot interleave.
 */
package work.cj.pixelhabit;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReminderScheduler {
  static final String ACTION_DUE = "work.cj.pixelhabit.REMINDER_DUE";
  static final String QUIET = "pixel-quiet-v1";
  static final String SOUND = "pixel-alarm-v1";
  private final Context context;
  private final SharedPreferences preferences;
  private final NotificationManager notifications;
  private final AlarmManager alarms;

  /**
   * Both channels are registered on every construction; registering an existing channel id again
   * keeps the sound and importance the user may have changed.
   */
  ReminderScheduler(Context appContext) {
    context = appContext.getApplicationContext();
    // Holds the JSON strings under "config", "scheduled", "handled" and "fired".
    preferences = context.getSharedPreferences("pixel-native-reminders-v1", Context.MODE_PRIVATE);
    alarms = context.getSystemService(AlarmManager.class);
    notifications = context.getSystemService(NotificationManager.class);
    NotificationChannel quiet = new NotificationChannel(QUIET, "普通通知（静音）", NotificationManager.IMPORTANCE_DEFAULT);
    quiet.setSound(null, null);
    quiet.enableVibration(false);
    notifications.createNotificationChannel(quiet);
    NotificationChannel ringing = new NotificationChannel(SOUND, "响铃通知（近似提醒）", NotificationManager.IMPORTANCE_HIGH);
    ringing.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
    notifications.createNotificationChannel(ringing);
  }

  boolean permission() {
    // Below Android 13 there is no runtime notification permission, so only the app-level
    // notification switch is checked.
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
      && notifications.areNotificationsEnabled();
  }

  private JSONArray array(String key) {
    // A missing or unparseable value becomes an empty array rather than an exception.
    try { return new JSONArray(preferences.getString(key, "[]")); } catch (Exception e) { return new JSONArray(); }
  }
  private JSONObject config() {
    // A missing config counts as disabled, and an unparseable one gives an empty object whose
    // optBoolean("enabled") is also false.
    try { return new JSONObject(preferences.getString("config", "{\"enabled\":false}")); } catch (Exception e) { return new JSONObject(); }
  }
  private static Set<String> keys(JSONArray source) {
    Set<String> result = new HashSet<>();
    for (int i = 0; i < source.length(); i++) result.add(source.optString(i));
    return result;
  }
  private static void add(JSONArray target, String key) {
    // Rebuilds the key set on each call, so the cost is linear in the array's length, but the
    // array never gains duplicates.
    if (!keys(target).contains(key)) target.put(key);
  }

  /**
   * The union of keys claimed locally, delivered locally, and reported as claimed in the summary;
   * any key in it is skipped by plan and refused by deliver.
   */
  private Set<String> handled(JSONObject summary) {
    Set<String> result = keys(array("handled"));
    JSONArray authoritative = summary.optJSONArray("reminderClaims");
    if (authoritative != null) result.addAll(keys(authoritative));
    result.addAll(keys(array("fired")));
    return result;
  }

  private PendingIntent intent(JSONObject item) {
    String key = item.optString("key");
    Intent i = new Intent(context, ReminderReceiver.class).setAction(ACTION_DUE)
      .setData(Uri.parse("pixelhabit://reminder/" + Uri.encode(key)))
      .putExtra("item", item.toString());
    // The data URI makes each key a distinct intent, so colliding hashCode request codes do not
    // merge alarms. Because intent matching ignores extras, cancel(intent(item)) finds the alarm
    // again, and FLAG_UPDATE_CURRENT refreshes the item extra.
    return PendingIntent.getBroadcast(context, key.hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
  private void cancel(JSONArray scheduled) {
    for (int i = 0; i < scheduled.length(); i++) {
      JSONObject item = scheduled.optJSONObject(i);
      if (item != null) alarms.cancel(intent(item));
    }
  }

  private static boolean hasDay(JSONArray days, int day) {
    if (days == null) return false;
    // Missing or non-numeric entries read as -1 and never match.
    for (int i = 0; i < days.length(); i++) if (days.optInt(i, -1) == day) return true;
    return false;
  }
  /**
   * With a scheduleHistory, the last entry in array order whose effectiveFrom is not after the
   * date supplies the days; yyyy-MM-dd strings compare in date order. If none qualifies, days
   * stays null and the date is unscheduled. The top-level "days" is read only when no history
   * exists.
   */
  private static boolean scheduled(JSONObject habit, LocalDate date) {
    JSONArray history = habit.optJSONArray("scheduleHistory");
    JSONArray days = null;
    String ymd = date.toString();
    if (history != null) {
      for (int i = 0; i < history.length(); i++) {
        JSONObject entry = history.optJSONObject(i);
        if (entry == null || entry.optString("effectiveFrom").compareTo(ymd) > 0) continue;
        days = entry.optJSONArray("days");
      }
    } else {
      days = habit.optJSONArray("days");
    }
    // getValue runs 1 for Monday to 7 for Sunday, so % 7 maps Sunday to 0 and keeps Monday to
    // Saturday as 1 to 6.
    return hasDay(days, date.getDayOfWeek().getValue() % 7);
  }
  private static boolean completed(JSONObject habit, String date) {
    JSONArray done = habit.optJSONArray("completionDates");
    return done != null && keys(done).contains(date);
  }
  private static JSONObject item(String key, String type, String id, String title, String mode, long when)
    throws Exception {
    return new JSONObject().put("key", key).put("type", type).put("id", id)
      .put("title", title).put("mode", mode).put("when", when);
  }

  /**
   * Yields at most one item per task and one per habit. A malformed reminderAt or reminderTime
   * throws and aborts the whole plan.
   */
  private List<JSONObject> plan(JSONObject summary, long now) throws Exception {
    List<JSONObject> result = new ArrayList<>();
    Set<String> handled = handled(summary);
    ZoneId zone = ZoneId.systemDefault();
    JSONArray tasks = summary.optJSONArray("tasks");
    JSONArray habits = summary.optJSONArray("habits");
    if (tasks != null) for (int i = 0; i < tasks.length(); i++) {
      JSONObject task = tasks.getJSONObject(i);
      String reminder = task.optString("reminderAt");
      String id = task.optString("id");
      if (task.optBoolean("done") || reminder.isEmpty()) continue;
      long when = LocalDateTime.parse(reminder).atZone(zone).toInstant().toEpochMilli();
      // The key embeds reminderAt, so moving a task's time makes a fresh key that earlier claims
      // do not cover.
      String key = "task:" + id + ":" + reminder;
      if (when > now && !handled.contains(key)) result.add(item(key, "task", id, task.optString("title"), task.optString("reminderMode", "notification"), when));
    }
    if (habits != null) for (int i = 0; i < habits.length(); i++) {
      JSONObject habit = habits.getJSONObject(i);
      String time = habit.optString("reminderTime");
      String id = habit.optString("id");
      if (time.isEmpty()) continue;
      LocalTime localTime = LocalTime.parse(time);
      // "Today" is taken in the device zone. With reminderTime 08:00 and now at 09:00, today's
      // slot fails when > now and the search moves to the next scheduled, uncompleted day.
      LocalDate first = LocalDateTime.ofInstant(Instant.ofEpochMilli(now), zone).toLocalDate();
      // Only the next occurrence within the coming 15 days is scheduled per habit
      for (int d = 0; d < 15; d++) {
        LocalDate date = first.plusDays(d);
        String key = "habit:" + id + ":" + date + ":" + time;
        // In a daylight-saving gap, atZone shifts the local time forward instead of failing.
        long when = date.atTime(localTime).atZone(zone).toInstant().toEpochMilli();
        if (when > now && scheduled(habit, date) && !completed(habit, date.toString()) && !handled.contains(key)) {
          result.add(item(key, "habit", id, habit.optString("title"), habit.optString("reminderMode", "notification"), when));
          break;
        }
      }
    }
    return result;
  }

  private JSONObject rebuild() {
    // Snapshot taken before anything changes; it is what the failure path returns.
    JSONObject status = status();
    JSONArray old = array("scheduled");
    JSONArray planned = new JSONArray();
    // Old alarms are cancelled before planning, so a failure later leaves fewer alarms, not
    // duplicates.
    cancel(old);
    try {
      JSONObject summary = config();
      // Drop posted reminders that no longer match a current task or habit
      for (StatusBarNotification shown : notifications.getActiveNotifications()) {
        String tag = shown.getTag();
        // Notifications without a task or habit prefix, such as the "test" one, are left alone.
        if (tag == null || !(tag.startsWith("task:") || tag.startsWith("habit:"))) continue;
        boolean current = false;
        for (String type : new String[] { "task", "habit" }) {
          JSONArray collection = summary.optJSONArray(type.equals("task") ? "tasks" : "habits");
          if (collection == null) continue;
          for (int i = 0; i < collection.length(); i++) {
            // eligible looks the entity up by id, so the tag is tried against every task and habit
            // id until one accepts it.
            if (eligible(summary, new JSONObject().put("type", type).put("id", collection.getJSONObject(i).optString("id")).put("key", tag))) {
              current = true;
              break;
            }
          }
          if (current) break;
        }
        // The id matches because show posts with key.hashCode() under the key as tag.
        if (!current) notifications.cancel(tag, shown.getId());
      }
      // When disabled or without permission, nothing is set and an empty "scheduled" list is
      // recorded.
      if (summary.optBoolean("enabled") && permission()) {
        for (JSONObject item : plan(summary, System.currentTimeMillis())) {
          alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.getLong("when"), intent(item));
          planned.put(item);
        }
      }
      // commit is synchronous; a failed write jumps to the catch, which tries once more.
      if (!preferences.edit().putString("scheduled", planned.toString()).commit())
        throw new IllegalStateException("提醒计划尚未写入本机，请重试。");
      return status().put("ok", true);
    } catch (Exception ignored) {
      // Records whatever alarms were set before the failure so the next rebuild can cancel them.
      if (!preferences.edit().putString("scheduled", planned.toString()).commit())
        Log.e("PIXELReminder", "Partial alarm schedule could not be recorded");
    }
    try {
      return status.put("ok", false).put("error",
        "部分提醒没有排程成功；资料保留，请重试或检查系统通知设置。");
    } catch (Exception error) {
      return status;
    }
  }

  /**
   * Returns status with ok true or an error message, never throws.
   */
  JSONObject sync(String json) {
    synchronized (ReminderScheduler.class) {
      try {
        JSONObject summary = new JSONObject(json);
        // All four fields must be present, or the input is rejected before anything is stored.
        if (!summary.has("enabled") || !summary.has("tasks") || !summary.has("habits")
            || !summary.has("reminderClaims")) throw new IllegalArgumentException();
        if (!summary.optBoolean("enabled")) {
          // Disabling keeps the previously stored tasks and habits and only flips enabled off.
          JSONObject stored = config();
          stored.put("enabled", false);
          summary = stored;
        }
        // Dry run: a malformed date or time throws here, before the stored config is overwritten,
        // so the old plan stays in force.
        plan(summary, System.currentTimeMillis());
        if (!preferences.edit().putString("config", summary.toString()).commit())
          throw new IllegalStateException();
        return rebuild();
      } catch (Exception ignored) {
        try {
          return status().put("ok", false).put("error", "本机提醒资料未保存；原计划保留，请重试。");
        } catch (Exception error) {
          return new JSONObject();
        }
      }
    }
  }

  JSONObject status() {
    synchronized (ReminderScheduler.class) {
      try {
        return new JSONObject().put("permission", permission() ? "granted" : "denied")
          .put("enabled", config().optBoolean("enabled")).put("approximate", true)
          .put("fired", array("fired")).put("scheduled", array("scheduled").length());
      } catch (Exception ignored) {
        return new JSONObject();
      }
    }
  }

  void reschedule() {
    synchronized (ReminderScheduler.class) { rebuild(); }
  }

  boolean claim(String key) {
    synchronized (ReminderScheduler.class) {
      // Keys over 1000 characters are refused, which bounds the growth of the stored "handled"
      // list.
      if (key == null || key.isEmpty() || key.length() > 1000) return false;
      JSONArray handled = array("handled");
      add(handled, key);
      // The claim is saved before any alarm is cancelled; if saving fails, the alarm is left in
      // place and false is returned.
      if (!preferences.edit().putString("handled", handled.toString()).commit()) return false;
      JSONArray scheduled = array("scheduled");
      for (int i = 0; i < scheduled.length(); i++) {
        JSONObject item = scheduled.optJSONObject(i);
        // Only this key's alarm is cancelled; a habit's next occurrence is not planned until the
        // next rebuild.
        if (item != null && key.equals(item.optString("key"))) alarms.cancel(intent(item));
      }
      return true;
    }
  }

  /**
   * Checks the key against the current state of its entity, not against the clock or the claimed
   * keys.
   */
  private boolean eligible(JSONObject summary, JSONObject item) throws Exception {
    String type = item.getString("type");
    String id = item.getString("id");
    String key = item.getString("key");
    JSONArray collection = summary.optJSONArray(type.equals("task") ? "tasks" : "habits");
    if (collection == null) return false;
    for (int i = 0; i < collection.length(); i++) {
      JSONObject entity = collection.getJSONObject(i);
      // Only the first entity with this id is examined.
      if (!id.equals(entity.optString("id"))) continue;
      if (type.equals("task"))
        return !entity.optBoolean("done")
          && key.equals("task:" + id + ":" + entity.optString("reminderAt"));
      String prefix = "habit:" + id + ":";
      if (!key.startsWith(prefix)) return false;
      // Remainder is "yyyy-MM-dd:HH:mm"
      String remainder = key.substring(prefix.length());
      // Guards the substring calls; character 10 is the colon between date and time, so the time
      // starts at 11.
      if (remainder.length() < 16) return false;
      String date = remainder.substring(0, 10);
      String time = remainder.substring(11);
      return time.equals(entity.optString("reminderTime"))
        && scheduled(entity, LocalDate.parse(date)) && !completed(entity, date);
    }
    return false;
  }

  void deliver(String itemJson) {
    synchronized (ReminderScheduler.class) {
      try {
        JSONObject summary = config();
        JSONObject item = new JSONObject(itemJson);
        String key = item.getString("key");
        if (!summary.optBoolean("enabled") || !permission() || handled(summary).contains(key)
            || !eligible(summary, item)) { rebuild(); return; }
        // Rings only when the item asks for alarm mode and the sound setting has not been turned
        // off.
        boolean alarm = summary.optBoolean("sound", true) && "alarm".equals(item.optString("mode"));
        NotificationChannel channel = notifications.getNotificationChannel(alarm ? SOUND : QUIET);
        // A channel the user has switched off is treated like a refusal.
        if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
          rebuild(); return;
        }
        show(key, item.optString("title"), alarm);
        JSONArray fired = array("fired");
        add(fired, key);
        if (!preferences.edit().putString("fired", fired.toString()).commit())
          Log.e("PIXELReminder", "Delivered reminder acknowledgement not persisted");
        MainActivity.dispatchReminderDelivered(key);
        // The key is now in "fired", so this rebuild plans the following occurrence.
        rebuild();
      } catch (Exception error) {
        Log.e("PIXELReminder", "Local reminder could not be delivered", error);
      }
    }
  }

  /**
   * Posting again with the same key replaces the earlier notification, since tag and id both come
   * from the key.
   */
  private void show(String key, String title, boolean alarm) {
    Intent open = new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pending = PendingIntent.getActivity(context, key.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification n = new Notification.Builder(context, alarm ? SOUND : QUIET)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(alarm ? "PIXEL · 响铃提醒" : "PIXEL · 温柔提醒")
      .setContentText(title)
      .setStyle(new Notification.BigTextStyle().bigText(title))
      .setContentIntent(pending)
      .setAutoCancel(true)
      .setCategory(Notification.CATEGORY_REMINDER)
      .setVisibility(Notification.VISIBILITY_PRIVATE)
      .build();
    notifications.notify(key, key.hashCode(), n);
  }

  /**
   * Posts under the tag "test", outside the task and habit prefixes, so rebuild does not remove
   * it.
   */
  JSONObject test(String mode) {
    synchronized (ReminderScheduler.class) {
      try {
        if (!permission()) return status().put("ok", false).put("error", "请先允许 Android 系统通知。");
        boolean alarm = "alarm".equals(mode) && config().optBoolean("sound", true);
        show("test", "本机通知测试。后台提醒采用近似时间，受系统节电与通知设置影响。", alarm);
        return status().put("ok", true);
      } catch (Exception ignored) {
        try { return status().put("ok", false).put("error", "测试通知没有成功，请检查系统通知设置。"); } catch (Exception e) { return new JSONObject(); }
      }
    }
  }
}
