/*
 * Stores JSON scalar values in one private SharedPreferences file, with each entry's key prefixed
 * by a namespace and a colon. Requests arrive as an action name plus a JSON message. submit runs
 * execute on a single worker thread and reports the outcome through the result callback. execute
 * checks the namespace and key, then gets, sets, removes, lists or clears entries, and applies
 * per-value and whole-file size limits on set. After close, submit reports a storage-closed
 * failure instead of running the request.
 */
package com.calmeria.work;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Namespaced key-value storage backed by SharedPreferences. */
final class LocalStore {
  /**
   * Preference file name; entries written under another name would not be seen.
   */
  static final String FILE = "com.calmeria.work.local-data.v1";
  static final String WELCOME_KEY = "welcome.seen";
  /**
   * Action names that execute recognizes.
   */
  static final Set<String> ACTIONS = new HashSet<>(Arrays.asList(
      "storageGet", "storageSet", "storageRemove", "storageKeys", "storageClear"));

  private final SharedPreferences preferences;
  /**
   * A single thread, so submitted requests run one at a time in submission order.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();

  LocalStore(Context context) {
    preferences = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  boolean welcomeSeen() {
    // The flag lives in the "app" namespace in encoded form: completeWelcome stores the number 1,
    // which is encoded as the text 1, so it matches "1".
    return "1".equals(preferences.getString("app:" + WELCOME_KEY, ""));
  }

  void completeWelcome(NativeBridge.Result result) {
    try {
      JSONObject message = new JSONObject().put("namespace", "app")
          .put("key", WELCOME_KEY).put("value", 1);
      // Goes through the same validation and limits as a request from the page.
      submit("storageSet", message, result);
    } catch (JSONException exception) {
      result.error(exception);
    }
  }

  void submit(String action, JSONObject message, NativeBridge.Result result) {
    try {
      worker.execute(() -> {
        try { result.success(execute(action, message)); }
        catch (Exception exception) { result.error(exception); }
      });
    } catch (RejectedExecutionException exception) {
      // Thrown once close() has shut the worker down.
      result.error(new Failure("STORAGE_CLOSED", "应用存储已关闭，请重新打开 App"));
    }
  }

  /**
   * Synchronized so that the getAll snapshot and the following edit of one request are not
   * interleaved with another caller.
   */
  synchronized Object execute(String action, JSONObject message) throws Exception {
    Object rawNamespace = message.opt("namespace");
    // A missing namespace defaults to "app". A non-string one, including JSON null, becomes "" and
    // fails the pattern below.
    String namespace = rawNamespace == null ? "app"
        : rawNamespace instanceof String ? (String) rawNamespace : "";
    // Colons are excluded here, so a prefix such as "app:" cannot collide with another namespace.
    if (!namespace.matches("[A-Za-z0-9_.-]{1,64}")) throw invalid("存储分区名称无效");
    String prefix = namespace + ":";
    // Snapshot of the whole file, used for listing, clearing and the quota sum.
    Map<String, ?> all = preferences.getAll();
    if ("storageKeys".equals(action) || "storageClear".equals(action)) {
      List<String> keys = new ArrayList<>();
      for (String key : all.keySet()) {
        // Keys from other namespaces are skipped. The prefix is stripped, so "app:a" is reported
        // as "a".
        if (key.startsWith(prefix)) keys.add(key.substring(prefix.length()));
      }
      Collections.sort(keys);
      if ("storageKeys".equals(action)) return new JSONArray(keys);
      SharedPreferences.Editor editor = preferences.edit();
      for (String key : keys) editor.remove(prefix + key);
      commit(editor);
      // Reports how many entries were deleted. This is 0 for an empty namespace.
      return new JSONObject().put("removed", keys.size());
    }

    Object rawKey = message.opt("key");
    if (!(rawKey instanceof String) || !((String) rawKey).matches("[A-Za-z0-9_.:-]{1,128}")) {
      throw invalid("存储键名无效");
    }
    String key = prefix + rawKey;
    if ("storageGet".equals(action)) {
      String saved = preferences.getString(key, null);
      if (saved == null) return JSONObject.NULL;
      // Parses the stored literal back into a String, Boolean, Number or JSONObject.NULL.
      return new JSONTokener(saved).nextValue();
    }
    if ("storageRemove".equals(action)) {
      // Reports whether the key existed before the removal.
      boolean removed = preferences.contains(key);
      SharedPreferences.Editor editor = preferences.edit();
      editor.remove(key);
      commit(editor);
      return new JSONObject().put("removed", removed);
    }
    if (!"storageSet".equals(action)) throw invalid("不支持的存储操作");
    // has() tells an absent value apart from an explicit null, which is allowed.
    if (!message.has("value")) throw invalid("缺少存储值");
    Object value = message.get("value");
    if (!(value instanceof String) && !(value instanceof Boolean)
        && !(value instanceof Number) && value != JSONObject.NULL) {
      throw invalid("仅支持字符串、数字、布尔值或 null");
    }
    if (value instanceof Number) {
      double number = ((Number) value).doubleValue();
      if (Double.isNaN(number) || Double.isInfinite(number)) throw invalid("数字必须为有限数值");
    }
    // Wrapping the value in an array lets JSONArray produce a valid literal for any scalar.
    // Stripping the brackets turns ["hi"] into "hi" (with quotes) and [null] into null.
    String serialized = new JSONArray().put(value).toString();
    String encoded = serialized.substring(1, serialized.length() - 1);
    // Measured in UTF-8 bytes of the encoded form, so the limit is 8192 bytes.
    if (bytes(encoded) > 8 * 1024) throw new Failure(
        "STORAGE_LIMIT", "单个存储值不能超过 8 KB");
    // count starts at 1 for the entry being written. The old entry under the same key is skipped,
    // so an overwrite is not counted twice. The totals span every namespace, with limits of 1024
    // entries and 1 MiB.
    int count = 1;
    long total = bytes(key) + bytes(encoded);
    for (Map.Entry<String, ?> entry : all.entrySet()) {
      if (entry.getKey().equals(key)) continue;
      count++;
      total += bytes(entry.getKey()) + bytes(String.valueOf(entry.getValue()));
    }
    if (count > 1024 || total > 1024L * 1024L) {
      throw new Failure("STORAGE_LIMIT", "应用存储空间已满，请删除不再使用的数据");
    }
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(key, encoded);
    commit(editor);
    return new JSONObject().put("saved", true);
  }

  private static int bytes(String value) {
    return value.getBytes(StandardCharsets.UTF_8).length;
  }

  private static Failure invalid(String message) {
    return new Failure("STORAGE_ARGUMENT", message);
  }

  private static void commit(SharedPreferences.Editor editor) throws Failure {
    // commit writes synchronously and returns false when the write fails.
    if (!editor.commit()) {
      throw new Failure("STORAGE_WRITE", "数据未能保存到手机，请重试");
    }
  }

  /**
   * Queued requests still finish; later submits are rejected.
   */
  void close() { worker.shutdown(); }
}
