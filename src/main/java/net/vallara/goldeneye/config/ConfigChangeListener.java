/*
 * Callback that ConfigSource runs after each setValue, without saying which key changed.
 */
package net.vallara.goldeneye.config;

public interface ConfigChangeListener {
    void onConfigChanged();
}
