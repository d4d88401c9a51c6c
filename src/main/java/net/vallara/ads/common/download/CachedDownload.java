/*
 * A scheduled task that downloads a URL to a file and reports the outcome to one listener. The
 * work is done by a FileDownload task group. This class adds the listener callbacks and lets the
 * scheduler treat two downloads of the same URL to the same path as interchangeable.
 */
package net.vallara.ads.common.download;

import android.content.Context;
import android.text.TextUtils;

import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.scheduling.Task;

public class CachedDownload extends DownloadBase {
    private DownloadListener listener;

    public CachedDownload(Context context, String url, String filePath) {
        super(new FileDownload(context, url, filePath));
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFailed(ErrorInfo errorInfo) {
        // Runs the base failure handling first and only then notifies this listener.
        super.onFailed(errorInfo);
        if (listener != null) {
            listener.onError(errorInfo);
        }
    }

    @Override
    public boolean isReplaceableBy(Task anotherTask) {
        boolean result = false;
        // Only another CachedDownload can match. Its group is cast to FileDownload, and the two
        // are equal when both url and filePath match, with two nulls counting as equal.
        if (this.getClass() == anotherTask.getClass()) {
            FileDownload task = (FileDownload) group;
            FileDownload another = (FileDownload) ((CachedDownload) anotherTask).group;
            if (TextUtils.equals(task.url, another.url)
                    && TextUtils.equals(task.filePath, another.filePath)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void cancel() {
        super.cancel();
        // Dropping the listener after cancelling means a result arriving later reaches no one.
        listener = null;
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        if (listener != null) {
            listener.onSuccess();
        }
    }

    public interface DownloadListener {
        void onSuccess();

        void onError(ErrorInfo errorInfo);
    }
}
