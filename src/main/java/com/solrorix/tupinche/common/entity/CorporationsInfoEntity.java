/*
 * Result of a corporation search: response code, description and the list of matches.
 */
package com.solrorix.tupinche.common.entity;

import java.util.List;

public class CorporationsInfoEntity {
	public int code;
	public String description;
	public List<CorporationEntity> corporations;
}
