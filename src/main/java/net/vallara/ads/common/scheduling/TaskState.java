/*
 * Lifecycle shared by Task and TaskGroup; start acts only from INIT.
 */
package net.vallara.ads.common.scheduling;

public enum TaskState {
    INIT,
    RUNNING,
    SUCCESS,
    FAILED,
    CANCELED
}
