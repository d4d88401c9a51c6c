/*
 * Adapts a RemoteZipDownloader to the TaskGroup lifecycle. onStart creates and starts the
 * downloader for the stored URL and path, and its finish and failure callbacks become onSuccess
 * and onFailed. cancel releases the downloader.
 */
package net.vallara.ads.expressad.theme;

import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.scheduling.TaskGroup;

public class RemoteThemeDownloader extends TaskGroup {
    private RemoteZipDownloader downloader;
    private String url;
    private String localPath;

    public RemoteThemeDownloader(String zipUrl, String localPath) {
        this.url = zipUrl;
        this.localPath = localPath;
    }

    @Override
    protected void onStart() {

        downloader = new RemoteZipDownloader(url, localPath);
        downloader.setListener(new RemoteZipDownloader.ZipDownloadListener() {
            @Override
            public void onFinished(RemoteZipDownloader zipDownloadTask, String destPath) {
                onSuccess();
            }

            @Override
            public void onFailed(RemoteZipDownloader zipDownloadTask, ErrorInfo errorInfo) {
                RemoteThemeDownloader.this.onFailed(errorInfo);
            }
        });
        downloader.start();
    }

    /**
     * Releasing also detaches the downloader's listener, so a late download result no longer
     * reaches this group.
     */
    @Override
    protected void cancel() {
        super.cancel();
        if (downloader != null) {
            downloader.release();
        }
    }

    public String getUrl() {
        return url;
    }

    public String getLocalPath() {
        return localPath;
    }
}
