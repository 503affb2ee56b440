package com.beltania.sdk.model;

import java.io.Serializable;

/**
 * A web store result; the names are its JSON names.
 */
public class IGTopupData implements Serializable {
	public String trans_token;
	public String trans_txnid;
	public String trans_currency;
	public String trans_itemcode;
	public Double trans_credit;
}
