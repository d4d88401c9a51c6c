// Stand-in for the MoPub SDK's ConsentData (com.mopub.common.privacy), which no registry serves.
package com.mopub.common.privacy;

public interface ConsentData {
    String getCurrentPrivacyPolicyLink();

    String getCurrentVendorListLink();
}
