package com.beltania.sdk.model;

import java.io.Serializable;

/**
 * A price of an item code in one currency ("game" is its game points).
 */
public class IGItemCodePrice implements Serializable {
	public String currency;
	public double amount;
}
