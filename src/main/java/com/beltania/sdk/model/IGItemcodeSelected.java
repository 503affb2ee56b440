package com.beltania.sdk.model;

import java.io.Serializable;

/**
 * The item code picked on the selection page, with its status.
 */
public class IGItemcodeSelected implements Serializable {
	public String itemcode;
	public int status;
}
