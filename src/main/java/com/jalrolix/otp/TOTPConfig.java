package com.jalrolix.otp;

import org.apache.log4j.Logger;

/**
 * Class ho tro cau hinh Viettel TOTP. Time step duration, number of digits cua
 * TOTP.
 *
 */
public class TOTPConfig {
	Logger logger = Logger.getLogger(TOTPConfig.class);

	static final long TIME_STEP_DURATION_DEFAULT = 30 * 1000;
	static long timeStepDuration = -1;
	static final int NUM_DIGITS_DEFAULT = 6;
	static int numberOfDigits = -1;
	static TOTPConfig instance = new TOTPConfig();

	public static TOTPConfig getInstance() {
		return instance;
	}

	public int getNumberOfDigits() {
		if (numberOfDigits != -1) {
			return numberOfDigits;
		} else {
			logger.debug("NumberOfDigits is not set. Use default value.");
			return NUM_DIGITS_DEFAULT;
		}
	}

	public void setNumberOfDigits(int numberOfDigits) throws UnsupportedOperationException {
		if (numberOfDigits > 0 && numberOfDigits <= 10) {
			TOTPConfig.numberOfDigits = numberOfDigits;
			logger.debug("NumberOfDigits is set to " + TOTPConfig.numberOfDigits);
		} else {
			String msg = "Do dai cua ma OTP phai > 0 va <= 10.";
			logger.error(msg);
			throw new UnsupportedOperationException(msg);
		}
	}

	public long getTimeStepDuration() {
		if (timeStepDuration != -1) {
			return timeStepDuration;
		} else {
			logger.debug("TimeStepDuration is not set. Use default value.");
			return TIME_STEP_DURATION_DEFAULT;
		}
	}

	/**
	 * 
	 * Set Time Step Duration. Mac dinh duration la 30s. Thoi gian nay phai phu
	 * hop giua luc tao ra OTP vs xac thuc OTP
	 *
	 * @param timeStepDuration
	 *            second. It is translated into millisecond by x1000.
	 */
	public void setTimeStepDuration(long timeStepDuration) throws UnsupportedOperationException {
		if (timeStepDuration > 0 && timeStepDuration < 3600) {
			TOTPConfig.timeStepDuration = timeStepDuration * 1000;
			logger.debug("TimeStepDuration is set to " + timeStepDuration);
		} else {
			String msg = "TimeStepDuration phai > 0 s va < 3600 s.";
			logger.error(msg);
			throw new UnsupportedOperationException(msg);
		}
	}
}
