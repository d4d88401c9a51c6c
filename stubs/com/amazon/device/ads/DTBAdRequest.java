// Stand-in for Amazon Publisher Services' (DTB) DTBAdRequest, which no registry serves: a bid request is answered on the main looper, nothing is fetched.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DTBAdRequest implements DTBAdLoader {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DTBAdSize> sizes = new ArrayList<>();
    private DTBAdCallback callback;

    @Override
    public void setSizes(DTBAdSize... sizes) {
        this.sizes.clear();
        this.sizes.addAll(Arrays.asList(sizes));
    }

    // A request without slots fails; otherwise it is answered for its slots.
    @Override
    public void loadAd(DTBAdCallback callback) {
        this.callback = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DTBAdCallback target = DTBAdRequest.this.callback;
                if (target == null) {
                    return;
                }
                if (sizes.isEmpty()) {
                    target.onFailure(new AdError("no ad sizes requested"));
                } else {
                    target.onSuccess(new DTBAdResponse(new ArrayList<>(sizes)));
                }
            }
        });
    }

    @Override
    public void stop() {
        callback = null;
    }
}
