package com.jalrolix.otp.entity;

import org.apache.log4j.Logger;

/**
 * Trang thai cua 1 ma OTP: key anh xa (userId/secretKey + "-" + otp), thoi
 * diem tao va da duoc su dung hay chua.
 *
 */
public class OTPStatus {
	Logger logger = Logger.getLogger(OTPStatus.class);

	private final String key;
	private final long createdTime;
	private volatile boolean used = false;

	/**
	 * Tao trang thai cho 1 ma OTP chua duoc su dung.
	 * 
	 * @param key
	 *            key anh xa cua OTP
	 * @param createdTime
	 *            thoi diem tao, millisecond
	 */
	public OTPStatus(String key, long createdTime) {
		this.key = key;
		this.createdTime = createdTime;
	}

	/**
	 * @return thoi diem tao OTP, millisecond
	 */
	public long getCreatedTime() {
		return createdTime;
	}

	/**
	 * @return true neu OTP da duoc su dung
	 */
	public boolean isUsed() {
		return used;
	}

	/**
	 * Danh dau OTP da duoc su dung.
	 */
	public void markUsed() {
		used = true;
	}
}
