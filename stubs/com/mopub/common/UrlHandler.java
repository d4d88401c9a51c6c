// Stand-in for the MoPub SDK's UrlHandler (com.mopub.common), which no registry serves: opens a url with a VIEW intent when one of its actions allows it.
package com.mopub.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.EnumSet;

public class UrlHandler {
    private final EnumSet<UrlAction> supportedUrlActions;

    private UrlHandler(EnumSet<UrlAction> supportedUrlActions) {
        this.supportedUrlActions = supportedUrlActions;
    }

    public void handleUrl(Context context, String destinationUrl) {
        if (TextUtils.isEmpty(destinationUrl)) {
            return;
        }
        Uri uri = Uri.parse(destinationUrl);
        if ("about".equals(uri.getScheme()) && supportedUrlActions.contains(UrlAction.IGNORE_ABOUT_SCHEME)) {
            return;
        }
        if (!supportedUrlActions.contains(UrlAction.OPEN_NATIVE_BROWSER) && !supportedUrlActions.contains(UrlAction.OPEN_IN_APP_BROWSER)) {
            return;
        }
        // Either browser action sends the url to an outside app through a VIEW intent, while the
        // MoPub SDK opens OPEN_IN_APP_BROWSER urls in its own in-app browser.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // nothing can open it
        }
    }

    public static class Builder {
        private EnumSet<UrlAction> supportedUrlActions = EnumSet.noneOf(UrlAction.class);

        public Builder withSupportedUrlActions(UrlAction first, UrlAction... others) {
            supportedUrlActions = EnumSet.of(first, others);
            return this;
        }

        public UrlHandler build() {
            return new UrlHandler(supportedUrlActions);
        }
    }
}
