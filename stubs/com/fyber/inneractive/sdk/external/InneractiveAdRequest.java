// Stand-in for Fyber Marketplace's (Inneractive) InneractiveAdRequest, which no registry serves: the spot id of a request.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {
    private final String spotId;

    public InneractiveAdRequest(String spotId) {
        this.spotId = spotId;
    }

    public String getSpotId() {
        return spotId;
    }
}
