/*
 * Calls LocalStore.execute directly with messages built from alternating keys and values, and
 * checks its results and the Failure code and message it throws. Entries live in the
 * SharedPreferences file LocalStore.FILE under namespace-prefixed keys such as app:k1. The limit
 * test fills that file directly to reach the store's cap quickly. After close, submit reports
 * failures through the Result callback instead of running the action.
 */
package com.calmeria.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Namespaces, value types and limits of the page's local storage. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    private final LocalStore store = new LocalStore(RuntimeEnvironment.getApplication());

    /**
     * Even indexes are keys and odd indexes their values; an odd number of arguments throws when
     * the missing value is read.
     */
    private Object run(String action, Object... pairs) throws Exception {
        JSONObject message = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) message.put((String) pairs[i], pairs[i + 1]);
        return store.execute(action, message);
    }

    /**
     * Joins the code and the message with a space, for example STORAGE_ARGUMENT followed by the
     * message text.
     */
    private String failure(String action, Object... pairs) {
        Failure failure = assertThrows(Failure.class, () -> run(action, pairs));
        return failure.code + " " + failure.getMessage();
    }

    @Test
    public void namespacesKeepTheirKeysApart() throws Exception {
        // With no namespace the default app is used, so storageGet with namespace app finds the
        // value, and storageClear with none removes only that key and leaves apps untouched.
        run("storageSet", "key", "k", "value", "app");
        run("storageSet", "namespace", "apps", "key", "k", "value", "apps");
        assertEquals("app", run("storageGet", "namespace", "app", "key", "k"));
        assertEquals("[\"k\"]", run("storageKeys", "namespace", "apps").toString());
        assertEquals(1, ((JSONObject) run("storageClear")).getInt("removed"));
        assertEquals("apps", run("storageGet", "namespace", "apps", "key", "k"));
        // A namespace containing a colon, a JSON null namespace and an unknown action are all
        // refused.
        assertEquals("STORAGE_ARGUMENT 存储分区名称无效", failure("storageKeys", "namespace", "a:b"));
        assertEquals("STORAGE_ARGUMENT 存储分区名称无效",
                failure("storageKeys", "namespace", JSONObject.NULL));
        assertEquals("STORAGE_ARGUMENT 不支持的存储操作", failure("storageMove", "key", "k"));
    }

    @Test
    public void valuesKeepTheirJsonTypes() throws Exception {
        // Strings, doubles, booleans and JSON null read back equal. A missing key also reads as
        // JSON null, so a stored null and an absent key look the same.
        for (Object value : new Object[] {"文字", 1.5, true, JSONObject.NULL}) {
            run("storageSet", "key", "v", "value", value);
            assertEquals(value, run("storageGet", "key", "v"));
        }
        assertEquals(JSONObject.NULL, run("storageGet", "key", "missing"));
        assertEquals("STORAGE_ARGUMENT 仅支持字符串、数字、布尔值或 null",
                failure("storageSet", "key", "v", "value", new JSONObject()));
        assertEquals("STORAGE_ARGUMENT 缺少存储值", failure("storageSet", "key", "v"));
    }

    @Test
    public void limitsCoverOneValueAndTheWholeStore() throws Exception {
        // 8190 characters is the longest string accepted; one more character goes over the 8 KB
        // value limit.
        run("storageSet", "key", "max", "value", "x".repeat(8190));
        assertEquals("STORAGE_LIMIT 单个存储值不能超过 8 KB",
                failure("storageSet", "key", "max", "value", "x".repeat(8191)));

        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
                .getSharedPreferences(LocalStore.FILE, 0).edit();
        // With 1023 entries already present, overwriting the existing k1 succeeds, but adding the
        // new key is refused as store-full.
        for (int i = 1; i < 1024; i++) editor.putString("app:k" + i, "1");
        editor.commit();
        run("storageSet", "key", "k1", "value", 2);
        assertEquals("STORAGE_LIMIT 应用存储空间已满，请删除不再使用的数据",
                failure("storageSet", "key", "new", "value", 1));
    }

    @Test
    public void aClosedStoreRefusesNewWork() throws Exception {
        // After close, submit reports STORAGE_CLOSED through error.
        store.close();
        Exception[] failed = new Exception[1];
        store.submit("storageKeys", new JSONObject(), new NativeBridge.Result() {
            public void success(Object value) { }
            public void error(Exception exception) { failed[0] = exception; }
        });
        assertEquals("STORAGE_CLOSED", ((Failure) failed[0]).code);
    }
}
