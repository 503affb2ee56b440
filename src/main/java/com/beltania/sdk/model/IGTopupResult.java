package com.beltania.sdk.model;

import java.io.Serializable;

/**
 * One transaction's outcome, handed back under "result".
 */
public class IGTopupResult implements Serializable {
	public String character_id;
	public String server_id;
	public String trans_token;
	public String txn_id;
	public String itemcode;
	public int status;
	public double point;
}
