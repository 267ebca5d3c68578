/*
 * Corporation record as filled by the corporation lookup and search requests, with contact details
 * and a numeric status.
 */
package com.solrorix.tupinche.common.entity;

import android.common.Guid;

public class CorporationEntity {
	
	public Guid id;
	public String name;
	public String alias;
	public String scope;
	public String industry;
	public String website;
	public String contacts;
	public String phoneNumber;
	public int status;
}
