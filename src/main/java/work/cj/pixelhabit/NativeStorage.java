/*
 * Keeps a string key/value map for one key namespace in a private JSON file written through
 * AtomicFile, and is shared as a single lazily created instance whose public methods are
 * synchronized. The in-memory map is the served copy and is replaced only after a new file has
 * been written, fsynced, renamed into place and read back byte for byte. At construction an
 * existing file, or a marker saying one was made, is loaded; otherwise the store waits for
 * initialize to seed it once from a snapshot. Any read or write failure sets readError or
 * writeLocked, and neither flag is cleared for the life of the process.
 */
package work.cj.pixelhabit;

import android.content.Context;
import android.content.SharedPreferences;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeStorage {
  private static final String KEY = "cj-pixel-habit-demo-v1";
  /**
   * 64 MiB limit, enforced both while reading the file and before writing new bytes.
   */
  private static final int MAX_BYTES = 64 * 1024 * 1024;
  private static final String FORMAT = "pixel-native-storage";
  private static NativeStorage instance;

  private final File directory;
  private final AtomicFile file;
  private final SharedPreferences marker;
  /**
   * Sorted copy of the last state confirmed on disk; swapped for a new map after each successful
   * write and never changed in place.
   */
  private Map<String, String> confirmed = new TreeMap<>();
  private boolean initialized;
  private boolean writeLocked;
  private String readError;
  private String writeError;

  static synchronized NativeStorage get(Context context) {
    // Stores only the application context, so the shared instance does not keep whichever context
    // first called it.
    if (instance == null) instance = new NativeStorage(context.getApplicationContext());
    return instance;
  }

  private NativeStorage(Context context) {
    directory = new File(context.getFilesDir(), "pixel-store");
    File primary = new File(directory, "authority-v1.json");
    file = new AtomicFile(primary);
    marker = context.getSharedPreferences("pixel-native-storage-authority", Context.MODE_PRIVATE);
    try {
      boolean established = marker.getBoolean("established", false);
      // The primary file or either AtomicFile sibling counts as existing data, so an interrupted
      // write is not mistaken for a first run.
      boolean hasData = primary.exists()
        || new File(primary + ".bak").exists()
        || new File(primary + ".new").exists();
      // First run: no file and no marker, so the store stays uninitialized until initialize is
      // called.
      if (!hasData && !established) return;
      // Marker set but every file gone: fail rather than start from an empty map.
      if (!hasData) throw new IllegalStateException("已建立的本机储存文件缺失，禁止用旧档替代。");
      confirmed = decode(read());
      initialized = true;
      // File found but marker unset: record the marker now; commit() writes synchronously and
      // returns false on failure.
      if (!established && !marker.edit().putBoolean("established", true).commit()) {
        throw new IllegalStateException("储存确认标记未落盘。");
      }
    } catch (Exception ignored) {
      readError = "本机储存无法确认，已锁住写入；请保留 App 资料。";
      writeLocked = true;
    }
  }

  private static boolean allowed(String key) {
    // Accepts the exact key or a key with a colon after it, e.g. KEY + ":day" passes but KEY + "x"
    // is rejected.
    return key != null && (KEY.equals(key) || key.startsWith(KEY + ":"));
  }

  private static JSONObject ok() {
    return result(true, null, null);
  }

  private static JSONObject result(boolean ok, String errorType, String error) {
    JSONObject value = new JSONObject();
    try {
      value.put("ok", ok);
      if (errorType != null) value.put("errorType", errorType);
      if (error != null) value.put("error", error);
    } catch (Exception ignored) {
    }
    return value;
  }

  static String denied() {
    return result(false, "security", "储存仅供受信任的 App 页面使用。").toString();
  }

  static String wire(JSONObject value) {
    return escapeUnits(value.toString());
  }

  // Parses a single JSON string literal sent over the bridge.
  static String decodeWire(String transport) throws Exception {
    // Bracket wrapping lets JSONArray parse one bare literal; input such as "a","b" gives length 2
    // and is rejected, as is a number or an object.
    JSONArray value = new JSONArray("[" + transport + "]");
    if (value.length() != 1 || !(value.get(0) instanceof String)) {
      throw new IllegalArgumentException("Expected string transport");
    }
    return value.getString(0);
  }

  static String invalidWire() {
    return result(false, "security", "储存传输格式无效。").toString();
  }

  // Writes every surrogate code unit as a JSON hex escape so the text survives UTF-8 exactly.
  private static String escapeUnits(String value) {
    StringBuilder out = new StringBuilder(value.length());
    char[] hex = "0123456789abcdef".toCharArray();
    for (int i = 0; i < value.length(); i++) {
      char unit = value.charAt(i);
      if (Character.isSurrogate(unit)) {
        out.append("\\u");
        for (int shift = 12; shift >= 0; shift -= 4) out.append(hex[(unit >> shift) & 0xF]);
      } else {
        out.append(unit);
      }
    }
    return out.toString();
  }

  /**
   * Returns null when the call may go ahead; a write lock only blocks mutations, so reads keep
   * working after a failed write.
   */
  private JSONObject unavailable(boolean mutate) {
    if (readError != null) return result(false, "read", readError);
    if (!initialized) return result(false, "read", "本机储存尚未完成初始化。");
    if (mutate && writeLocked) return result(false, "write", writeError == null
      ? "本次进程的本机写入已锁住，请先导出备份后重新打开 App。" : writeError);
    return null;
  }

  synchronized JSONObject status() {
    JSONObject value = readError == null ? ok() : result(false, "read", readError);
    try {
      value.put("initialized", initialized);
      value.put("backend", "native-atomic-file-v1");
      value.put("wireEncoding", "utf16-json-string-v1");
      value.put("writeLocked", writeLocked);
      if (writeError != null) value.put("writeError", writeError);
    } catch (Exception ignored) {
    }
    return value;
  }

  /**
   * One-time seeding: once initialized the snapshot is ignored, and a failure here sets readError
   * as well as the write lock, blocking reads too.
   */
  synchronized JSONObject initialize(String snapshot) {
    if (readError != null) return result(false, "read", readError);
    if (initialized) return status();
    if (writeLocked) return result(false, "write", writeError);
    try {
      // The whole snapshot is rejected if any key is outside the namespace or any value is not a
      // string.
      Map<String, String> next = entries(new JSONObject(snapshot));
      persist(next);
      // The marker is set only after the file is confirmed, so a marker never points at a file
      // that was not written.
      if (!marker.edit().putBoolean("established", true).commit()) {
        throw new IllegalStateException("储存确认标记未落盘。");
      }
      confirmed = next;
      initialized = true;
      return status();
    } catch (Exception error) {
      writeLocked = true;
      readError = "原档迁移未完成确认，禁止开空档或写回旧储存；请保留 App 资料。";
      return result(false, "read", readError);
    }
  }

  synchronized JSONObject getItem(String key) {
    if (!allowed(key)) return result(false, "security", "不允许访问其他储存命名空间。");
    JSONObject failure = unavailable(false);
    if (failure != null) return failure;
    JSONObject value = ok();
    try {
      // An absent key yields JSON null, which stays distinct from an empty string value.
      value.put("value", confirmed.containsKey(key) ? confirmed.get(key) : JSONObject.NULL);
    } catch (Exception ignored) {
    }
    return value;
  }

  synchronized JSONObject keys() {
    JSONObject failure = unavailable(false);
    if (failure != null) return failure;
    JSONObject value = ok();
    try {
      value.put("keys", new JSONArray(confirmed.keySet()));
    } catch (Exception ignored) {
    }
    return value;
  }

  synchronized JSONObject setItem(String key, String content) {
    if (!allowed(key) || content == null) return result(false, "security", "不允许访问其他储存命名空间。");
    JSONObject failure = unavailable(true);
    if (failure != null) return failure;
    // Changes go to a copy, so confirmed keeps its old contents if the write fails.
    Map<String, String> next = new TreeMap<>(confirmed);
    next.put(key, content);
    return commit(next);
  }

  synchronized JSONObject removeItem(String key) {
    if (!allowed(key)) return result(false, "security", "不允许访问其他储存命名空间。");
    JSONObject failure = unavailable(true);
    if (failure != null) return failure;
    Map<String, String> next = new TreeMap<>(confirmed);
    next.remove(key);
    return commit(next);
  }

  /**
   * Success is reported only after persist returns; any exception locks writes for the rest of the
   * process.
   */
  private JSONObject commit(Map<String, String> next) {
    try {
      persist(next);
      confirmed = next;
      return ok();
    } catch (Exception error) {
      writeLocked = true;
      writeError = "本机写入未完成确认，未报告保存成功；请先导出备份后重新打开 App。";
      return result(false, "write", writeError);
    }
  }

  private Map<String, String> entries(JSONObject object) throws Exception {
    Map<String, String> next = new TreeMap<>();
    Iterator<String> keys = object.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object content = object.get(key);
      if (!allowed(key) || !(content instanceof String)) {
        throw new IllegalArgumentException("Invalid storage entry");
      }
      next.put(key, (String) content);
    }
    return next;
  }

  private Map<String, String> decode(byte[] bytes) throws Exception {
    JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    // Requires the format tag, version 1 and initialized true; getInt and getBoolean throw when a
    // field is missing.
    if (!FORMAT.equals(root.optString("format")) || root.getInt("version") != 1
        || !root.getBoolean("initialized")) {
      throw new IllegalArgumentException("Unknown storage authority format");
    }
    return entries(root.getJSONObject("entries"));
  }

  private byte[] read() throws Exception {
    try (FileInputStream input = file.openRead();
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int count;
      while ((count = input.read(buffer)) != -1) {
        // Checked before each chunk is appended, so the buffer never grows past the limit.
        if (output.size() + count > MAX_BYTES) throw new IllegalStateException("Storage size exceeds limit");
        output.write(buffer, 0, count);
      }
      return output.toByteArray();
    }
  }

  private void syncDirectory(File value) throws Exception {
    // Opening the directory read-only and fsyncing it makes a new entry or rename inside it
    // durable.
    FileDescriptor descriptor = Os.open(value.getPath(), OsConstants.O_RDONLY, 0);
    try {
      Os.fsync(descriptor);
    } finally {
      Os.close(descriptor);
    }
  }

  private void persist(Map<String, String> next) throws Exception {
    if (!directory.exists()) {
      if (!directory.mkdirs()) throw new IllegalStateException("Cannot create private storage");
      // Syncs the parent so the newly created directory entry itself is durable.
      syncDirectory(directory.getParentFile());
    }
    JSONObject root = new JSONObject();
    root.put("format", FORMAT);
    root.put("version", 1);
    root.put("initialized", true);
    root.put("entries", new JSONObject(next));
    byte[] bytes = escapeUnits(root.toString()).getBytes(StandardCharsets.UTF_8);
    // Parses the encoded bytes back before touching disk, so text that would not survive the JSON
    // round trip is never written.
    if (!decode(bytes).equals(next)) throw new IllegalStateException("Storage string roundtrip mismatch");
    if (bytes.length > MAX_BYTES) throw new IllegalStateException("Storage size exceeds limit");
    FileOutputStream output = null;
    try {
      output = file.startWrite();
      output.write(bytes);
      // Flushes the data to the device before finishWrite makes the new file the current one.
      output.getFD().sync();
      file.finishWrite(output);
      // Cleared so the catch block does not call failWrite on a write that finishWrite already
      // completed.
      output = null;
      syncDirectory(directory);
      // Read back what was written and require an exact match.
      if (!Arrays.equals(bytes, read())) throw new IllegalStateException("Storage confirmation mismatch");
    } catch (Exception error) {
      // Discards the partial new file while leaving the previous file in place.
      if (output != null) file.failWrite(output);
      throw error;
    }
  }
}
