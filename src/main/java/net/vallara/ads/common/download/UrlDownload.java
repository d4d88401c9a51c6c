package net.vallara.ads.common.download;

import android.text.TextUtils;

import net.vallara.ads.common.concurrent.AdLog;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.http.Loader;
import net.vallara.ads.common.scheduling.TaskGroup;

public class UrlDownload extends TaskGroup {
    protected final String url;
    protected final Loader loader;

    UrlDownload(String url) {
        this(new Loader(url));
    }

    protected UrlDownload(Loader loader) {
        url = loader.getUrl();
        this.loader = loader;
        loader.setProgressListener(new Loader.ProgressListener() {
            @Override
            public void onProgress(Loader loader, byte[] partialData, long total, long contentLength) {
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
        loader.setResultListener(new Loader.ResultListener() {
            @Override
            public void onSuccess(Loader loader) {
                UrlDownload.this.finished = true;
                int responseCode = loader.getStatusCode();
                if (loader.isSuccess()) {
                    UrlDownload.this.onSuccess();
                } else {
                    UrlDownload.this.onFailed(new ErrorInfo(responseCode, ""));
                }
            }

            @Override
            public void onError(Loader loader, ErrorInfo error) {
                UrlDownload.this.onFailed(error);
            }
        });
    }

    @Override
    protected void run2() {
        AdLog.debug(url);
        if (TextUtils.isEmpty(url)) {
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
