package com.beltania.sdk.model;

import com.beltania.sdk.SDK;

import java.io.Serializable;

/**
 * A login request: the platform, and the account and its info where the platform takes them.
 */
public class IGLogin implements Serializable {
	public SDK.LOGIN_PLATFORM platform;
	public String account;
	public String account_info;
}
