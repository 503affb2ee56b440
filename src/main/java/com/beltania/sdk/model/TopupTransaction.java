package com.beltania.sdk.model;

import java.io.Serializable;

/**
 * A transaction as the top-up views and the manager track it.
 */
public class TopupTransaction implements Serializable {
	public String cert;
	public String serverid;
	public String txn_id;
	public String itemcode;
	public String trans_token;
	public int status;
	public String currency;
	public Double price;
	public String orderid;
}
