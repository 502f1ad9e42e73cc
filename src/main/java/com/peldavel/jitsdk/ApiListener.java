package com.peldavel.jitsdk;

import com.peldavel.jitsdk.helper.ApiResponse;

public interface ApiListener {
    void OnSuccess(ApiResponse response);

    void OnFailure(ApiResponse response);
}
