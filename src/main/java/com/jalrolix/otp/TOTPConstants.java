package com.jalrolix.otp;

/**
 * Cac hang so. Khai bao kieu chia se Secret Key giua cac user.
 *
 */
public class TOTPConstants {
	/**
	 * OTP generated for a user only available. Cache OTP cho 1 User trong TH
	 * tao OTP bao gom tren User.
	 */
	public static final String SECRETKEY_INTERNAL_SHARING = "INTERNAL";
	/**
	 * OTP shared for internal multiple users. 1 OTP co the duoc su dung xac
	 * thuc cho nhieu User khac nhau.
	 */
	public static final String SECRETKEY_EXTERNAL_SHARING = "EXTERNAL";
}
