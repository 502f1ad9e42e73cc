package com.peldavel.jitsdk;

public interface JitLogoutListener {
    void OnSuccess(boolean result);
}
