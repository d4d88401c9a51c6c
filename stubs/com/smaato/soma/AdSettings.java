// Stand-in for the Smaato SOMA SDK's AdSettings (com.smaato.soma), which no registry serves: what an ad request is made for.
package com.smaato.soma;

public class AdSettings {
    private long publisherId;
    private long adspaceId;
    private AdDimension adDimension = AdDimension.DEFAULT;

    public void setPublisherId(long publisherId) {
        this.publisherId = publisherId;
    }

    public void setAdspaceId(long adspaceId) {
        this.adspaceId = adspaceId;
    }

    public void setAdDimension(AdDimension adDimension) {
        this.adDimension = adDimension;
    }

    // Adspace ids are positive (0 is Smaato's test adspace): a negative one names no adspace, so the server has no ad for it.
    boolean hasAdFor() {
        return adspaceId >= 0;
    }
}
