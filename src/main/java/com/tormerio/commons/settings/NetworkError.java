/*
 * An error that carries a numeric code and a message, both passed unchanged to the superclass.
 */
package com.tormerio.commons.settings;

import net.vallara.ads.common.concurrent.ErrorInfo;

public class NetworkError extends ErrorInfo {
    public NetworkError(int errorCode, String errorMessage){
        super(errorCode, errorMessage);
    }
}
