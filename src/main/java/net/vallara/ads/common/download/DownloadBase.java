/*
 * Base download task that forwards its group's progress, success and failure to optional listeners
 * after the Task handling has run. Cancelling clears both listeners, so events arriving after a
 * cancel are not delivered.
 */
package net.vallara.ads.common.download;

import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.scheduling.Task;
import net.vallara.ads.common.scheduling.TaskGroup;

public class DownloadBase extends Task {
    private ResultListener resultListener;
    private ProgressListener progressListener;

    protected DownloadBase(TaskGroup taskGroup) {
        super(taskGroup);
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    protected void onFailed(ErrorInfo errorInfo) {
        super.onFailed(errorInfo);
        if (resultListener != null) {
            resultListener.onError(errorInfo);
        }
    }

    @Override
    protected void onProgress(float progress) {
        super.onProgress(progress);
        if (progressListener != null) {
            progressListener.onProgress(progress);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        this.resultListener = null;
        this.progressListener = null;
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        if (resultListener != null) {
            // The cast assumes the group is a UrlDownload; the loader's response bytes are handed
            // over as the result.
            resultListener.onSuccess(((UrlDownload) group).loader.getResponseBytes());
        }
    }

    public interface ResultListener {
        void onSuccess(byte[] data);

        void onError(ErrorInfo errorInfo);
    }

    public interface ProgressListener {
        void onProgress(float progress);
    }
}
