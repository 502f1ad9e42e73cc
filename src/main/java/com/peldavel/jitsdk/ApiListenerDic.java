package com.peldavel.jitsdk;

import com.peldavel.jitsdk.helper.ApiResponseDic;

public interface ApiListenerDic {
    void OnSuccess(ApiResponseDic response);

    void OnFailure(ApiResponseDic response);
}
