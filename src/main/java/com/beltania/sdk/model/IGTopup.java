package com.beltania.sdk.model;

import java.io.Serializable;
import java.util.UUID;

/**
 * A top-up request. Its trans token is made on first use and kept with the object, so one
 * transaction has one token.
 */
public class IGTopup implements Serializable {
	public String character_id;
	public long magic_num;
	public String serverid;
	public String txn_id;
	public String itemcode;
	public int amount;
	private String trans_token;

	public String getTransToken() {
		if (trans_token == null) {
			trans_token = UUID.randomUUID().toString();
		}
		return trans_token;
	}
}
