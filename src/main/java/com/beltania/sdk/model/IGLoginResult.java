package com.beltania.sdk.model;

import java.io.Serializable;

/**
 * A login's outcome: status 1 with the session id, or an ERR code.
 */
public class IGLoginResult implements Serializable {
	public int status;
	public String sessionid;
}
