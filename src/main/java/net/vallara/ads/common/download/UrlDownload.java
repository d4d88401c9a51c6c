/*
 * A task group that fetches one URL through an HttpRequest and turns its callbacks into group
 * events. Partial data becomes a progress fraction, success or a non-success status becomes
 * onSuccess or onFailed, and cancelling also cancels the request. Subclasses may replace the
 * result listener installed here.
 */
package net.vallara.ads.common.download;

import android.text.TextUtils;

import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.http.HttpRequest;
import net.vallara.ads.common.scheduling.TaskGroup;

public class UrlDownload extends TaskGroup {
    protected final String url;
    protected final HttpRequest loader;

    UrlDownload(String url) {
        this(new HttpRequest(url));
    }

    protected UrlDownload(HttpRequest loader) {
        url = loader.getUrl();
        this.loader = loader;
        loader.setDataListener(new HttpRequest.DataListener() {
            @Override
            public void onData(HttpRequest loader, byte[] partialData, long total, long contentLength) {
                // Progress is received bytes over content length, clamped to 1. For example, 250
                // of 1000 bytes gives 0.25. An unknown or zero length reports 0 throughout.
                float progress = 0;
                if (contentLength <= 0) {
                    progress = 0;
                } else if (total >= contentLength) {
                    progress = 1;
                } else {
                    progress = total / (float) contentLength;
                }
                UrlDownload.this.onProgress(progress);
            }
        });
        loader.setResultListener(new HttpRequest.ResultListener() {
            @Override
            public void onFinished(HttpRequest loader) {
                // The group is marked finished before success or failure is reported.
                UrlDownload.this.finished = true;
                int responseCode = loader.getStatusCode();
                if (loader.isSuccess()) {
                    UrlDownload.this.onSuccess();
                } else {
                    // A completed request with a non-success status fails with that status code as
                    // the error code and an empty message.
                    UrlDownload.this.onFailed(new ErrorInfo(responseCode, ""));
                }
            }

            @Override
            public void onFailed(HttpRequest loader, ErrorInfo error) {
                UrlDownload.this.onFailed(error);
            }
        });
    }

    @Override
    protected void onStart() {
        AdLog.debug(url);
        if (TextUtils.isEmpty(url)) {
            // An empty URL fails at once with 404 and no request is made.
            onFailed(new ErrorInfo(404, "url empty"));
        } else {
            loader.start();
        }

    }

    @Override
    protected void cancel() {
        super.cancel();
        loader.cancel();
    }
}
