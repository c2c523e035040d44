/*
 * Tracks the installed, last observed and pending version strings. observe flags a new version,
 * accept stores it as pending while refreshing, and loaded or failed end the refresh.
 */
package com.calmeria.work;

final class UpdateState {
    String observed = "";
    String pending = "";
    String installed;
    boolean refreshing;

    UpdateState(String installed) {
        this.installed = installed;
    }

    /** 已安装版本与观察到的版本不同且没有待定版本时返回 true。 */
    boolean observe(String version) {
        observed = version;
        return !installed.isEmpty() && !version.equals(installed) && pending.isEmpty();
    }

    void accept(String version) {
        pending = version;
        refreshing = true;
    }

    /** 优先采用待定版本；尚未安装任何版本时采用观察到的版本。 */
    String loaded() {
        String loaded = !pending.isEmpty() ? pending
                : installed.isEmpty() ? observed : "";
        // When a version is installed and none is pending, loaded is empty and installed stays
        // unchanged.
        if (!loaded.isEmpty()) installed = loaded;
        pending = "";
        refreshing = false;
        return loaded;
    }

    /** 结束刷新，保留待定版本。 */
    void failed() { refreshing = false; }

    /** 存在待定版本时需要清理。 */
    boolean needsClean() { return !pending.isEmpty(); }
}
