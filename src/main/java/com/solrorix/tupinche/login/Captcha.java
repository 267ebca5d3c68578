/*
 * Maps the two captcha purposes to the integer codes 0 and 1 and back. An unknown code, such as 5,
 * falls back to SignIn instead of throwing.
 */
package com.solrorix.tupinche.login;

public class Captcha {

	public enum CaptchaType{
		SignIn, ForgotPassword;
		
		public int value() {
			switch (this) {
			case SignIn:
				return 0;
			case ForgotPassword:
				return 1;
				default:
				return 0;
			}
		}
		
		public static CaptchaType valueOf(int i){
			switch (i) {
			
			case 0:
				return CaptchaType.SignIn;
			case 1:
				return CaptchaType.ForgotPassword;

			default:
				return CaptchaType.SignIn;
			}
		}
		
		
	}
}
