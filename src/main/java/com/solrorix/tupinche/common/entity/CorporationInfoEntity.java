/*
 * Result of a single corporation lookup: response code, description and the matched corporation.
 */
package com.solrorix.tupinche.common.entity;

public class CorporationInfoEntity {
	public int code;
	public String description;
	public CorporationEntity corporation;
}
