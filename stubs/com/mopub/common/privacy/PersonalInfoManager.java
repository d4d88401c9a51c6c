// Stand-in for the MoPub SDK's PersonalInfoManager (com.mopub.common.privacy), which no registry serves: consent kept locally, never synced with MoPub's server.
package com.mopub.common.privacy;

public class PersonalInfoManager {
    // Whether GDPR applies comes from the server's sync; with no sync it stays unknown (null).
    private Boolean gdprApplies;
    private boolean consentGranted;

    public Boolean gdprApplies() {
        return gdprApplies;
    }

    public void grantConsent() {
        consentGranted = true;
    }

    public void revokeConsent() {
        consentGranted = false;
    }

    public boolean canCollectPersonalInformation() {
        if (gdprApplies == null) {
            return false;
        }
        return !gdprApplies || consentGranted;
    }

    // The links come from the server's sync as well: none has happened, so they are empty.
    public ConsentData getConsentData() {
        return new ConsentData() {
            @Override
            public String getCurrentPrivacyPolicyLink() {
                return "";
            }

            @Override
            public String getCurrentVendorListLink() {
                return "";
            }
        };
    }
}
