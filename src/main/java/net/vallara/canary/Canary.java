/*
 * A single static slot for a leak watcher; it stays null until something assigns it.
 */
package net.vallara.canary;

/**
 * 内存泄漏检测的挂钩:检测用的构建设置 refWatcher,已销毁的对象交给它观察
 */
public class Canary {

    public interface RefWatcher {
        void watch(Object watchedReference);
    }

    public static RefWatcher refWatcher;
}
