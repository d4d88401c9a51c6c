// Stand-in for the Smaato SOMA SDK's BannerStatus (com.smaato.soma.bannerutilities.constant), which no registry serves.
package com.smaato.soma.bannerutilities.constant;

public enum BannerStatus {
    SUCCESS,
    ERROR
}
