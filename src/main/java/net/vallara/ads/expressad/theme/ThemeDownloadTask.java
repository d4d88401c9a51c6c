/*
 * Wraps a RemoteThemeDownloader as a schedulable Task and passes the group's success, with its
 * local path, and its failure on to a ThemeDownloadListener.
 */
package net.vallara.ads.expressad.theme;

import android.text.TextUtils;

import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.scheduling.Task;

public class ThemeDownloadTask extends Task {

    public interface ThemeDownloadListener {
        void onDownloadFinished(ThemeDownloadTask nativeThemeDownloadTask, String destPath);

        void onDownloadFailed(ThemeDownloadTask nativeThemeDownloadTask, ErrorInfo errorInfo);
    }

    private ThemeDownloadListener listener;

    public ThemeDownloadTask(String zipUrl, String localPath) {
        super(new RemoteThemeDownloader(zipUrl, localPath));
    }

    @Override
    protected void onFailed(ErrorInfo errorInfo) {
        super.onFailed(errorInfo);
        if (listener != null) {
            listener.onDownloadFailed(this, errorInfo);
        }
    }

    public void setListener(ThemeDownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isReplaceableBy(Task task) {
        // Two tasks are interchangeable when their groups target the same local path and URL; the
        // cast assumes the other task is also a ThemeDownloadTask.
        RemoteThemeDownloader thisGroup = (RemoteThemeDownloader) this.group;
        RemoteThemeDownloader taskGroup = (RemoteThemeDownloader) ((ThemeDownloadTask) task).group;
        return TextUtils.equals(thisGroup.getLocalPath(), taskGroup.getLocalPath()) && TextUtils.equals(thisGroup.getUrl(), taskGroup.getUrl());
    }

    @Override
    protected void onSuccess() {
        super.onSuccess();
        if (listener != null) {
            listener.onDownloadFinished(this, ((RemoteThemeDownloader) group).getLocalPath());
        }
    }

    /**
     * NativeAdThemeManager compares this with a requested URL to tell whether a queued task
     * already fetches it.
     */
    public String getUrl() {
        return ((RemoteThemeDownloader) group).getUrl();
    }
}
