package com.tormerio.commons.settings;

import net.vallara.common.utils.RequestError;

public class NetworkError extends RequestError {
    public NetworkError(int errorCode, String errorMessage){
        super(errorCode, errorMessage);
    }
}
