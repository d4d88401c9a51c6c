/*
 * Public entry point for install attribution: it starts tracking only after consent is accepted,
 * exposes the stored SDK device id and the parsed attribution record, and announces new conversion
 * data with a broadcast. The work itself sits in AppsFlyerTracker. AttributionInfo is the value
 * type it fills through package-private setters, so only code in this package can populate it.
 */
package net.vallara.common.analytics.attribution;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tormerio.app.framework.AppFramework;
import com.tormerio.app.framework.GdprConsent;

import net.vallara.common.permission.PermissionNames;

import org.json.JSONObject;

public class AttributionManager {
    /**
     * Cached after the first non-empty read; while the store holds an empty string each call reads
     * it again, so an id stored later by startTracking is picked up.
     */
    private static String appsFlyerId;

    public static String getAppsFlyerId() {
        if (TextUtils.isEmpty(appsFlyerId)) {
            appsFlyerId = AppsFlyerTracker.readStoredAppsFlyerId();
        }
        return appsFlyerId;
    }

    public static void startIfAccepted(Context context) {
        // Any consent state other than ACCEPTED leaves tracking off; this method doesn't start it
        // later if consent changes.
        if (GdprConsent.getConsentState() == GdprConsent.ConsentState.ACCEPTED) {
            AppsFlyerTracker.startTracking();
        }
    }

    public static AttributionInfo getAttributionInfo(Context context) {
        return AppsFlyerTracker.getAttributionInfo(context);
    }

    static void sendAttributionBroadcast() {
        // Setting the package confines the intent to this app, and receivers must hold the
        // permission from PermissionNames; a failed send is ignored so the conversion callback
        // carries on.
        Intent i = new Intent("hs.app.appsflyer.result");
        i.setPackage(AppFramework.getContext().getPackageName());
        try {
            AppFramework.getContext().sendBroadcast(i, PermissionNames.getSecurityPermission(AppFramework.getContext()));
        } catch (Exception e) {
        }
    }

    /**
     * Holds one attribution result; outside this package only status, media source, channel,
     * search flag and raw JSON can be read.
     */
    public static class AttributionInfo {

        public enum OrganicStatus {UNKNOWN, ORGANIC, NON_ORGANIC;
            @Override
            public String toString() {
                return super.toString();
            }
        }

        public enum Gender {
            UNKNOWN, MALE, FEMALE;

            @Override
            public String toString() {
                // UNKNOWN prints as an empty string; the other values print their names.
                return this == UNKNOWN ? "" : super.toString();
            }
        }

        /**
         * Defaults to ORGANIC, so a record built with no stored data reports organic, while stored
         * data with a missing or unrecognised af_status gives UNKNOWN.
         */
        private OrganicStatus status = OrganicStatus.ORGANIC;

        private String mediaSource = "";
        private String campaignId = "";
        private String campaign = "";
        private String agency = "";
        private String adsetAge = "";
        /**
         * The only string field without an empty default; it stays null unless setSalePoint is
         * called, and getAttributionInfo passes at least "0".
         */
        private String salePoint;
        private Gender gender = Gender.UNKNOWN;
        private String adgroup = "";
        private String adset = "";
        private String adsetId = "";
        private String adId = "";
        private String channel = "";
        private String adgroupId = "";
        private boolean paid = false;
        private boolean facebook = false;
        private JSONObject rawData;
        private boolean search;
        private boolean valid;

        /**
         * Every record starts marked valid; getAttributionInfo clears the flag on records it fills
         * from saved JSON.
         */
        public AttributionInfo() {
            setValid(true);
        }

        void setCampaign(String campaign) {
            this.campaign = campaign;
        }

        void setGender(Gender gender) {
            this.gender = gender;
        }

        void setStatus(OrganicStatus status) {
            this.status = status;
        }

        void setRawData(JSONObject rawData) {
            this.rawData = rawData;
        }

        void setValid(boolean valid) {
            this.valid = valid;
        }

        public boolean isSearch() {
            return search;
        }

        public OrganicStatus getStatus() {
            return status;
        }

        void setCampaignId(String campaignId) {
            this.campaignId = campaignId;
        }

        void setSearch(boolean s) {
            this.search = s;
        }

        public String getMediaSource() {
            return mediaSource;
        }

        void setAdset(String adset) {
            this.adset = adset;
        }

        void setPaid(boolean paid) {
            this.paid = paid;
        }

        public JSONObject getRawData() {
            return rawData;
        }

        void setAdsetId(String adsetId) {
            this.adsetId = adsetId;
        }

        void setFacebook(boolean facebook) {
            this.facebook = facebook;
        }

        public String getChannel() {
            return channel;
        }

        void setAdId(String adId) {
            this.adId = adId;
        }

        void setAgency(String agency) {
            this.agency = agency;
        }

        void setMediaSource(String mediaSource) {
            this.mediaSource = mediaSource;
        }

        void setAdsetAge(String adsetAge) {
            this.adsetAge = adsetAge;
        }

        void setSalePoint(String salePoint) {
            this.salePoint = salePoint;
        }

        void setAdgroup(String adgroup) {
            this.adgroup = adgroup;
        }

        void setAdgroupId(String adgroupId) {
            this.adgroupId = adgroupId;
        }

        void setChannel(String channel) {
            this.channel = channel;
        }
    }
}
