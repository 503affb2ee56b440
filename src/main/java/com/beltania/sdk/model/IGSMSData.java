package com.beltania.sdk.model;

import java.io.Serializable;

/**
 * Payment data that the web store sends for an SMS or Mimopay channel; the names are its JSON names.
 */
public class IGSMSData implements Serializable {
	public String cert;
	public String itemtype;
	public String map_id;
	public String currency;
	public String serviceid;
	public String amount;
}
