package com.beltania.sdk.callback;

import com.beltania.sdk.auth.IGAuthPlatform;

import java.io.Serializable;

public interface IGAuthManagerCallback extends Serializable {
    /**
     * @param username the session id when err_code is 1 (for a web dialog, the token it returned)
     */
    void onConnected(IGAuthPlatform auth, String username, int err_code, Boolean newuser);
}
