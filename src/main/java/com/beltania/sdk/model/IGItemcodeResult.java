package com.beltania.sdk.model;

import java.io.Serializable;

/**
 * The item code list with its status.
 */
public class IGItemcodeResult implements Serializable {
	public IGItemCode[] itemcodes;
	public int status;
}
