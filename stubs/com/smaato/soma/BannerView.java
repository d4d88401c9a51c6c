// Stand-in for the Smaato SOMA SDK's BannerView (com.smaato.soma), which no registry serves.
package com.smaato.soma;

import android.content.Context;

public class BannerView extends BaseView {

    public BannerView(Context context) {
        super(context);
    }
}
