/*
 * Receives a task's final result, either success or failure.
 */
package net.vallara.ads.common.scheduling;

import net.vallara.ads.common.concurrent.ErrorInfo;

public interface TaskCallback {

    void onSuccess();

    void onFailed(ErrorInfo errorInfo);

}
