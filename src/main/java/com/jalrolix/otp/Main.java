package com.jalrolix.otp;

import com.jalrolix.otp.delivery.SmsDistributor;

import java.util.Scanner;

import org.apache.log4j.BasicConfigurator;

/**
 * A simple application to test ViettelTOTP library.
 */
public class Main {

	public static void main(String[] args) {

		BasicConfigurator.configure();

		String otp = ViettelTOTP.getInstance().setNumberOfDigits(6).generateTOTP("testuser");
		System.out.println("OTP = " + otp);
		
		SmsDistributor smsDistributor = new SmsDistributor();
		smsDistributor.setUrl(System.getProperty("sms.gateway.url", "http://sms-gateway.example:8091/vasp/Service.asmx"));
		smsDistributor.setSender("154");
		smsDistributor.setUsername("SMS_USERNAME");
		smsDistributor.setPassword("SMS_PASSWORD");

		
		ViettelTOTP.getInstance().setDistributor(smsDistributor);
		ViettelTOTP.getInstance().deliverOTP(otp, "Ung_dung_test", "840000000000");

		validate();
	}

	/**
	 * Reads a user ID and an OTP from the console, validates the OTP and then
	 * validates it a second time.
	 */
	private static void validate() {
		Scanner scanner = new Scanner(System.in);
		System.out.print("Enter your user ID: ");
		// INPUT
		String userId = scanner.next();
		System.out.print("Enter OTP: ");
		// INPUT
		String otp = scanner.next();

		if (ViettelTOTP.getInstance().validateTOTP(userId, otp)) {
			System.out.println("[SUCCESS] OTP is valid.");
			System.out.println("Retry validate.");

			ViettelTOTP.getInstance().validateTOTP(userId, otp);
		} else {
			System.err.println("[FAIL] OTP is invalid.");
		}
	}

}
