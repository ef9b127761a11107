package com.jalrolix.otp;

import com.jalrolix.otp.delivery.Distributor;
import com.jalrolix.otp.entity.OTPStatus;

import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Class ho tro tao va xac nhan ma OTP. <br>
 * Cho phep cau hinh do dai ma OTP va thoi gian het han cua ma OTP. <br>
 * Khong thich hop su dung cho he thong OTP tren nhieu thiet bi khac nhau.
 *
 */
public class ViettelTOTP {
	Logger logger = Logger.getLogger(ViettelTOTP.class);
	Distributor distributor;

	/**
	 * Luu anh xa giua otp vs userId. Can gan them userId de tranh bi ghi de
	 * OTP.
	 */
	private ConcurrentHashMap<String, OTPStatus> otpMaps = new ConcurrentHashMap<String, OTPStatus>();
	/**
	 * Chu ky het han va tu dong xoa ma OTP. Bang 5 phut
	 * (ma OTP duoc giu it nhat 2 time step)
	 */
	long EXPIRED_TIME = 5 * 60 * 1000;

	/**
	 * Cau hinh kieu chia se OTP cho cac User. INTERNAL by default.
	 */
	final String secretkeyShareType = TOTPConstants.SECRETKEY_INTERNAL_SHARING;

	/**
	 * Generated Secret Key store
	 */
	private ConcurrentHashMap<String, String> secretKeyStore = new ConcurrentHashMap<String, String>();

	static ViettelTOTP instance = new ViettelTOTP();

	private ViettelTOTP() {
		Thread removeOtpThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					long currentTime = new Date().getTime();
					// giu ma OTP (va dau da dung) het 2 time step ma no con hop le
					long expiredTime = Math.max(EXPIRED_TIME, 2 * TOTPConfig.getInstance().getTimeStepDuration());

					Enumeration<String> keys = otpMaps.keys();
					String key = null;
					while (keys.hasMoreElements()) {
						key = keys.nextElement();
						OTPStatus status = otpMaps.get(key);
						if (currentTime - status.getCreatedTime() > expiredTime) {
							otpMaps.remove(key);
						}
					}

					try {
						Thread.sleep(EXPIRED_TIME);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});

		removeOtpThread.setDaemon(true);
		removeOtpThread.start();
	}

	public static ViettelTOTP getInstance() {
		return instance;
	}

	/**
	 * Tao ra ma OTP
	 * 
	 * @param userid
	 *            Ma dinh danh nguoi dung
	 * @return ma OTP da tao ra
	 */
	public String generateTOTP(String userid) {
		String secretKey = getSecretKey(userid);
		long currentTime = new Date().getTime();
		String timeSteps = getTimeStep(currentTime);
		String numberOfDisgits = String.valueOf(TOTPConfig.getInstance().getNumberOfDigits());
		String totp = generateTOTP256(secretKey, timeSteps, numberOfDisgits);

		String otpKeyMaping = userid + "-" + totp;

		OTPStatus otpStatus = new OTPStatus(otpKeyMaping, new Date().getTime());
		otpMaps.put(otpKeyMaping, otpStatus);

		return totp;
	}

	/**
	 * Generate OTP based on a secretKey, instead of usign UserId.
	 * 
	 * @param secretKey
	 * @return OTP
	 */
	public String generateTOTPByKey(String secretKey) {
		long currentTime = new Date().getTime();
		String timeSteps = getTimeStep(currentTime);
		String numberOfDisgits = String.valueOf(TOTPConfig.getInstance().getNumberOfDigits());
		String totp = generateTOTP256(secretKey, timeSteps, numberOfDisgits);

		String otpKeyMaping = secretKey + "-" + totp;

		OTPStatus otpStatus = new OTPStatus(otpKeyMaping, new Date().getTime());
		otpMaps.put(otpKeyMaping, otpStatus);

		return totp;
	}

	/**
	 * Tao ra ma OTP tai chu ky truoc.
	 * 
	 * @param userid
	 *            Ma dinh danh ng dung
	 * @return OTP
	 */
	private String generateLastTOTP(String userid) {
		String secretKey = getSecretKey(userid);
		long currentTime = new Date().getTime();
		String timeSteps = getLastTimeStep(currentTime);
		String totp = generateTOTP256(secretKey, timeSteps,
				String.valueOf(TOTPConfig.getInstance().getNumberOfDigits()));
		return totp;
	}

	/**
	 * Generate OTP of previous circle. Using a secretKey, instead of using
	 * UserId.
	 * 
	 * @param secretKey
	 * @return OTP
	 */
	private String generateLastTOTPByKey(String secretKey) {
		long currentTime = new Date().getTime();
		String timeSteps = getLastTimeStep(currentTime);
		String totp = generateTOTP256(secretKey, timeSteps,
				String.valueOf(TOTPConfig.getInstance().getNumberOfDigits()));
		return totp;
	}

	/**
	 * Xac nhan ma OTP.
	 * 
	 * @param userId
	 *            Ma dinh danh nguoi dung
	 * @param receivedTOTP
	 *            ma OTP can xac nhan
	 * @return true/false
	 */
	public boolean validateTOTP(String userId, String receivedTOTP) {
		// kiem tra xem otp da bi dung?
		OTPStatus otpStatus = otpMaps.get(userId + "-" + receivedTOTP);
		if (otpStatus != null && otpStatus.isUsed()) {
			logger.debug("[INVALID] this otp is used.");
			return false;
		}

		String currentTOTP = generateTOTP256(getSecretKey(userId), getTimeStep(new Date().getTime()),
				String.valueOf(TOTPConfig.getInstance().getNumberOfDigits()));

		String lastTOTP = generateLastTOTP(userId);

		boolean isValid = false;

		if (currentTOTP.equals(receivedTOTP)) {
			logger.debug("[OK] match with CURRENT OTP.");
			isValid = true;
		} else if (lastTOTP.equals(receivedTOTP)) {
			logger.debug("[OK] match with LAST OTP.");
			isValid = true;
		} else {
			isValid = false;
		}

		if (isValid) {
			try {
				String otpKeyMaping = userId + "-" + receivedTOTP;
				otpMaps.putIfAbsent(otpKeyMaping, new OTPStatus(otpKeyMaping, new Date().getTime()));
				otpMaps.get(otpKeyMaping).markUsed();
			} catch (Exception e) {
				logger.error("Error while trying to mark an OTP as used.");
			}
		}

		return isValid;
	}

	/**
	 * Verify an OTP, based on a specific secretKey.
	 * 
	 * @param secretKey
	 * @param receivedTOTP
	 * @return true/false
	 */
	public boolean validateTOTPByKey(String secretKey, String receivedTOTP) {
		// kiem tra xem otp da bi dung?
		OTPStatus otpStatus = otpMaps.get(secretKey + "-" + receivedTOTP);
		if (otpStatus != null && otpStatus.isUsed()) {
			logger.debug("[INVALID] this otp is used.");
			return false;
		}

		String currentTOTP = generateTOTP256(secretKey, getTimeStep(new Date().getTime()),
				String.valueOf(TOTPConfig.getInstance().getNumberOfDigits()));

		String lastTOTP = generateLastTOTPByKey(secretKey);

		boolean isValid = false;

		if (currentTOTP.equals(receivedTOTP)) {
			logger.debug("[OK] match with CURRENT OTP.");
			isValid = true;
		} else if (lastTOTP.equals(receivedTOTP)) {
			logger.debug("[OK] match with LAST OTP.");
			isValid = true;
		} else {
			isValid = false;
		}

		if (isValid) {
			try {
				String otpKeyMaping = secretKey + "-" + receivedTOTP;
				otpMaps.putIfAbsent(otpKeyMaping, new OTPStatus(otpKeyMaping, new Date().getTime()));
				otpMaps.get(otpKeyMaping).markUsed();
			} catch (Exception e) {
				logger.error("Error while trying to mark an OTP as used.");
			}
		}

		return isValid;
	}

	/**
	 * Translate Unix Time to Time step
	 * 
	 * @param currentTime
	 * @return
	 */
	private String getTimeStep(long currentTime) {
		long timeSteps = currentTime / TOTPConfig.getInstance().getTimeStepDuration();

		logger.debug("Time=" + currentTime + "; Time step=" + timeSteps);

		return Long.toHexString(timeSteps);
	}

	/**
	 * Translate Unix Time to the previous Time step
	 * 
	 * @param currentTime
	 * @return
	 */
	private String getLastTimeStep(long currentTime) {
		long timeSteps = (currentTime / TOTPConfig.getInstance().getTimeStepDuration()) - 1;

		logger.debug("Last time step=" + timeSteps);

		return Long.toHexString(timeSteps);
	}

	private String getSecretKey(String userid) throws UnsupportedOperationException {
		String secretKey = null;
		if (secretkeyShareType.equals(TOTPConstants.SECRETKEY_INTERNAL_SHARING)) {

			if (secretKeyStore.containsKey(userid)) {
				secretKey = secretKeyStore.get(userid);
			} else {
				secretKeyStore.putIfAbsent(userid, get32bitKey());
				secretKey = secretKeyStore.get(userid);
			}
			return secretKey;
		} else {
			throw new UnsupportedOperationException("Chua ho tro o phien ban hien tai");
		}
	}

	String get32bitKey() {
		char[] allowedChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', };

		StringBuilder sb = new StringBuilder("");

		Random random = new SecureRandom();

		for (int i = 0; i < 32; i++) {
			int randInt = random.nextInt(10);

			sb.append(allowedChars[randInt]);
		}
		return sb.toString();
	}

	private byte[] hmac_sha(String crypto, byte[] keyBytes, byte[] text) {
		try {
			Mac hmac;
			hmac = Mac.getInstance(crypto);
			SecretKeySpec macKey = new SecretKeySpec(keyBytes, "RAW");
			hmac.init(macKey);
			return hmac.doFinal(text);
		} catch (GeneralSecurityException gse) {
			throw new UndeclaredThrowableException(gse);
		}
	}

	private byte[] hexStr2Bytes(String hex) {
		// Adding one byte to get the right conversion
		// Values starting with "0" can be converted
		byte[] bArray = new BigInteger("10" + hex, 16).toByteArray();

		// Copy all the REAL bytes, not the "first"
		byte[] ret = new byte[bArray.length - 1];
		for (int i = 0; i < ret.length; i++)
			ret[i] = bArray[i + 1];
		return ret;
	}

	private static final long[] DIGITS_POWER = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000,
			1000000000L, 10000000000L };

	/**
	 * This method generates a TOTP value for the given set of parameters.
	 *
	 * @param key:
	 *            the shared secret, HEX encoded
	 * @param time:
	 *            a value that reflects a time
	 * @param returnDigits:
	 *            number of digits to return
	 *
	 * @return: a numeric String in base 10 that includes
	 *          {@code returnDigits} digits
	 */
	private String generateTOTP(String key, String time, String returnDigits) {
		return generateTOTP(key, time, returnDigits, "HmacSHA1");
	}

	/**
	 * This method generates a TOTP value for the given set of parameters.
	 *
	 * @param key:
	 *            the shared secret, HEX encoded
	 * @param time:
	 *            a value that reflects a time
	 * @param returnDigits:
	 *            number of digits to return
	 *
	 * @return: a numeric String in base 10 that includes
	 *          {@code returnDigits} digits
	 */
	private String generateTOTP256(String key, String time, String returnDigits) {
		return generateTOTP(key, time, returnDigits, "HmacSHA256");
	}

	/**
	 * This method generates a TOTP value for the given set of parameters.
	 *
	 * @param key:
	 *            the shared secret, HEX encoded
	 * @param time:
	 *            a value that reflects a time
	 * @param returnDigits:
	 *            number of digits to return
	 *
	 * @return: a numeric String in base 10 that includes
	 *          {@code returnDigits} digits
	 */
	private String generateTOTP512(String key, String time, String returnDigits) {
		return generateTOTP(key, time, returnDigits, "HmacSHA512");
	}

	/**
	 * This method generates a TOTP value for the given set of parameters.
	 *
	 * @param key:
	 *            the shared secret, HEX encoded
	 * @param time:
	 *            a value that reflects a time
	 * @param returnDigits:
	 *            number of digits to return
	 * @param crypto:
	 *            the crypto algorithm (HmacSHA1, HmacSHA256, HmacSHA512)
	 *
	 * @return: a numeric String in base 10 that includes
	 *          {@code returnDigits} digits
	 */
	private String generateTOTP(String key, String time, String returnDigits, String crypto) {
		int codeDigits = Integer.decode(returnDigits).intValue();
		String result = null;

		// Using the counter
		// First 8 bytes are for the movingFactor
		// Compliant with base RFC 4226 (HOTP)
		while (time.length() < 16)
			time = "0" + time;

		// Get the HEX in a Byte[]
		byte[] msg = hexStr2Bytes(time);
		byte[] k = hexStr2Bytes(key);
		byte[] hash = hmac_sha(crypto, k, msg);

		// put selected bytes into result int
		int offset = hash[hash.length - 1] & 0xf;

		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8)
				| (hash[offset + 3] & 0xff);

		int otp = (int) (binary % DIGITS_POWER[codeDigits]);

		result = Integer.toString(otp);
		while (result.length() < codeDigits) {
			result = "0" + result;
		}
		return result;
	}

	/**
	 * Set Time Step Duration cho he thong.
	 * 
	 * @param timeStepDuration
	 *            Thoi gian cho 1 step -> se sinh ra 1 ma OTP khac
	 * @exception UnsupportedOperationException
	 *                Neu timeStepDuration khong hop le
	 */
	public ViettelTOTP setTimeStepDuration(long timeStepDuration) throws UnsupportedOperationException {
		TOTPConfig.getInstance().setTimeStepDuration(timeStepDuration);
		return this;
	}

	/**
	 * Set so chu so cua ma OTP.
	 * 
	 * @param numberOfDigits
	 * @exception UnsupportedOperationException
	 *                Neu numberOfDigits khong hop le
	 */
	public ViettelTOTP setNumberOfDigits(int numberOfDigits) throws UnsupportedOperationException {
		TOTPConfig.getInstance().setNumberOfDigits(numberOfDigits);
		return this;
	}

	/**
	 * Set Delivery method for ViettelTOTP to use when delivering OTP to mobile
	 * phone. <br>
	 * Param is only valid for this ViettelTOTP instance.
	 * 
	 * @param distributor
	 * @return
	 */
	public ViettelTOTP setDistributor(Distributor distributor) {
		this.distributor = distributor;
		return this;
	}

	/**
	 * Distribute OTP to mobile phone.
	 * 
	 * @param otp
	 * @param parameters
	 * @throws UnsupportedOperationException
	 */
	public void deliverOTP(String otp, String... parameters) throws UnsupportedOperationException {
		if (distributor != null) {
			distributor.send(otp, parameters);
		} else {
			throw new UnsupportedOperationException("To use this function, please set an Distributor for ViettelTOTP.");
		}
	}
}
