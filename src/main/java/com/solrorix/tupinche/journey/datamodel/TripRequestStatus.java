/*
 * Defines request-status codes as an enum nested in a holder class; valueOf(int) maps server codes
 * back to constants.
 */
package com.solrorix.tupinche.journey.datamodel;

public class TripRequestStatus {
	
	public enum Status {
		
		/**
		 * 已取消
		 */
		Canceled(-3), 
		
		/**
		 * 已拒绝
		 */
		Rejected(-2),
		
		/**
		 * 初始默认状态
		 */
		Default(0),
		
		/**
		 * 已申请
		 */
		Applyed(1),
		
		/**
		 * 已接受
		 */
		Accepted(2);
		
		private int _value;

		Status(int value) {
			_value = value;
		}

		public int value() {
			return _value;
		}

		/**
		 * Any code not listed, such as -1, returns Default.
		 */
		public static Status valueOf(int value) {
			switch (value) {
			case -3:
				return Canceled;
			case -2:
				return Rejected;
			case 0:
				return Default;
			case 1:
				return Applyed;
			case 2:
				return Accepted;
			default:
				return Default;
			}
		}
	}
}
