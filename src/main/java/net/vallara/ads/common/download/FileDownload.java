/*
 * A URL download whose response body is saved to a file. It succeeds at once, without a request,
 * if that file already exists. An empty path is replaced by a cache path derived from the URL. The
 * result listener set here writes the bytes and reports success only when the write works.
 */
package net.vallara.ads.common.download;

import android.content.Context;
import android.text.TextUtils;

import net.vallara.ads.common.bitmap.FileUtils;
import net.vallara.ads.common.concurrent.ErrorInfo;
import net.vallara.ads.common.http.HttpRequest;

import java.io.File;

public class FileDownload extends UrlDownload {
    protected final String filePath;

    public FileDownload(Context context, String url, String filePath) {
        super(url);
        if (TextUtils.isEmpty(filePath)) {
            // The name is the MD5 of the URL inside the cache directory. It can still be "" when
            // no cache directory is available, and then onStart always starts the request.
            filePath = FileUtils.getCacheFilePath(context, url);
        }
        this.filePath = filePath;
        loader.setResultListener(
                new HttpRequest.ResultListener() {
                    @Override
                    public void onFinished(HttpRequest loader) {
                        if (loader.isSuccess()) {
                            byte[] data = loader.getResponseBytes();
                            if (FileUtils.writeFile(FileDownload.this.filePath, data)) {
                                FileDownload.this.onSuccess();
                            } else {
                                // A failed disk write is reported with code -1000 and an empty
                                // message, keeping it apart from HTTP status codes.
                                FileDownload.this.onFailed(new ErrorInfo(-1000, ""));
                            }
                        } else {
                            FileDownload.this.onFailed(loader.getError());
                        }

                    }

                    @Override
                    public void onFailed(HttpRequest loader, ErrorInfo error) {
                        FileDownload.this.onFailed(error);
                    }
                }
        );
    }

    @Override
    protected void onStart() {
        // Any existing file at the path counts as a finished download, so the network is never
        // touched for it.
        if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
            onSuccess();
        } else {
            super.onStart();
        }
    }
}
