// Stand-in for Fyber Marketplace's (Inneractive) InneractiveErrorCode, which no registry serves.
package com.fyber.inneractive.sdk.external;

public enum InneractiveErrorCode {
    INVALID_INPUT
}
