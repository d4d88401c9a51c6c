// Stand-in for the Smaato SOMA SDK's ReceivedBannerInterface (com.smaato.soma), which no registry serves.
package com.smaato.soma;

import com.smaato.soma.bannerutilities.constant.BannerStatus;

public interface ReceivedBannerInterface {
    BannerStatus getStatus();
}
