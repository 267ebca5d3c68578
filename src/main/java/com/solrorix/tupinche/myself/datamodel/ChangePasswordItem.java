/*
 * A plain mutable holder for the values of a password change. Every field stays null until its
 * setter is called, and the setters store values without checking them.
 */
package com.solrorix.tupinche.myself.datamodel;

import android.common.Guid;

/**
 * What ModifyPasswordActivity fills in for a password change; ChangePassword writes it as JSON.
 */
public class ChangePasswordItem {
	private String OldPassword;
	private String Password;
	private String PhoneNumber;
	/**
	 * The user id is kept as a Guid, not as text, unlike the other fields.
	 */
	private Guid UserId;
	private String Role;

	public String getOldPassword() {
		return OldPassword;
	}
	public void setOldPassword(String oldPassword) {
		OldPassword = oldPassword;
	}
	public String getPassword() {
		return Password;
	}
	public void setPassword(String password) {
		Password = password;
	}
	public String getPhoneNumber() {
		return PhoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		PhoneNumber = phoneNumber;
	}
	public Guid getUserId() {
		return UserId;
	}
	public void setUserId(Guid userId) {
		UserId = userId;
	}
	public String getRole() {
		return Role;
	}
	public void setRole(String role) {
		Role = role;
	}
}
