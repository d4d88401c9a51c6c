// Stand-in for Google Play services' InstanceID (play-services-iid), which no registry serves, as on a device without Play services.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {
    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    // Tokens are issued through the Play services app, which is not there.
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        throw new IOException("MISSING_INSTANCEID_SERVICE");
    }
}
