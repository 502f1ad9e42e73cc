package com.peldavel.jitsdk;

import java.io.Serializable;

/**
 * Result of the privacy screen; it travels in the fragment arguments, so it is Serializable.
 */
public interface PrivacyListener extends Serializable {
    void OnSuccess(String data);

    void OnFailure();
}
