/*
 * Wraps an array of item codes as a single object.
 */
package com.beltania.sdk.model;

public class TopupCodeList {
	public IGItemCode[] itemcodes;
}
