package com.jalrolix.otp.delivery;

/**
 * Phuong thuc gui ma OTP den nguoi dung (vd: SMS).
 *
 */
public interface Distributor {

	/**
	 * Gui ma OTP.
	 * 
	 * @param otp
	 *            ma OTP can gui
	 * @param parameters
	 *            tham so cua tung phuong thuc gui
	 */
	void send(String otp, String... parameters);
}
