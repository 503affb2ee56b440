/*
 * Serializable holder of an item code and its IGItemCodePrice values.
 */
package com.beltania.sdk.model;

import java.io.Serializable;

public class IGItemCode implements Serializable{
	public String itemcode;
	public IGItemCodePrice[] value;
}
