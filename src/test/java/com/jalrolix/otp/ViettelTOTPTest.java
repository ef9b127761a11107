/*
 * Exercises the shared TOTP singleton: one-time use of user and key codes, acceptance of a code
 * from the previous time step, the digit and step range checks, and the need for a distributor.
 * Since the singleton and its config persist between tests, the teardown restores -1 so the
 * default values asserted below still hold.
 */
package com.jalrolix.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class ViettelTOTPTest {
	ViettelTOTP totp = ViettelTOTP.getInstance();

	@After
	public void resetConfig() {
		TOTPConfig.numberOfDigits = -1;
		TOTPConfig.timeStepDuration = -1;
	}

	@Test
	public void userCodeIsValidOnceAndOnlyForItsUser() {
		String otp = totp.generateTOTP("alice");
		String otherOtp = totp.generateTOTP("bob");
		assertTrue(otp.matches("\\d{6}"));
		// Another user's code and non-digit input are rejected, and a valid code is accepted only
		// once.
		assertFalse(totp.validateTOTP("alice", otherOtp));
		assertFalse(totp.validateTOTP("alice", "abcdef"));
		assertTrue(totp.validateTOTP("alice", otp));
		assertFalse(totp.validateTOTP("alice", otp));
	}

	@Test
	public void keyCodeIsValidOnce() {
		String key = "3132333435363738393031323334353637383930";
		String otp = totp.generateTOTPByKey(key);
		// A code made with one hex key fails under a different key.
		assertFalse(totp.validateTOTPByKey("0a0b0c0d", otp));
		assertTrue(totp.validateTOTPByKey(key, otp));
		assertFalse(totp.validateTOTPByKey(key, otp));
	}

	@Test
	public void codeOfPreviousTimeStepIsValid() throws InterruptedException {
		totp.setTimeStepDuration(2);
		// With a 2 s step this sleeps until 100 ms past the next boundary; for example, if now %
		// 2000 is 1500, it sleeps 600 ms. The later 2 s sleep puts validation in the following
		// step.
		Thread.sleep(2100 - System.currentTimeMillis() % 2000);
		String otp = totp.generateTOTP("carol");
		Thread.sleep(2000);
		assertTrue(totp.validateTOTP("carol", otp));
	}

	@Test
	public void configurationFallsBackAndRejectsOutOfRange() {
		assertEquals(6, TOTPConfig.getInstance().getNumberOfDigits());
		assertEquals(30 * 1000, TOTPConfig.getInstance().getTimeStepDuration());
		// These assertions give an accepted digit range of 1 to 10 and show that step lengths
		// given in seconds are kept in milliseconds.
		assertEquals(10, totp.setNumberOfDigits(10).generateTOTP("dave").length());
		totp.setTimeStepDuration(60);
		assertEquals(60 * 1000, TOTPConfig.getInstance().getTimeStepDuration());
		assertThrows(UnsupportedOperationException.class, () -> totp.setNumberOfDigits(0));
		assertThrows(UnsupportedOperationException.class, () -> totp.setNumberOfDigits(11));
		assertThrows(UnsupportedOperationException.class, () -> TOTPConfig.getInstance().setTimeStepDuration(0));
		assertThrows(UnsupportedOperationException.class, () -> TOTPConfig.getInstance().setTimeStepDuration(3600));
	}

	@Test
	public void deliveryNeedsADistributor() {
		totp.setDistributor(null);
		assertThrows(UnsupportedOperationException.class, () -> totp.deliverOTP("123456", "app", "840000000000"));
	}
}
