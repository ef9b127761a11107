/*
 * Checks SMS delivery of an OTP against an in-process HTTP server that mimics the gateway's wsCpMt
 * endpoint, both by calling the distributor directly and by running Main with redirected console
 * streams. Each test gets a fresh server on a free port, and the captured request body is what the
 * assertions inspect. The teardown clears the gateway URL property and the digit count so that
 * later tests are not affected.
 */
package com.jalrolix.otp;

import static org.junit.Assert.assertTrue;

import com.jalrolix.otp.delivery.SmsDistributor;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SmsDeliveryTest {
	HttpServer gateway;
	String url;
	volatile String request = "";

	@Before
	public void startGateway() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the URL is built below.
		gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		gateway.createContext("/vasp/Service.asmx", exchange -> {
			// The handler runs on a server thread, so the body is stored in the volatile field for
			// the test thread to read.
			request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// A minimal reply carrying result 1, which is enough for the distributor's result
			// pattern to count as success.
			byte[] body = "<wsCpMtResult>1</wsCpMtResult>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		gateway.start();
		url = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/vasp/Service.asmx";
	}

	@After
	public void stopGateway() {
		gateway.stop(0);
		System.clearProperty("sms.gateway.url");
		TOTPConfig.numberOfDigits = -1;
	}

	@Test
	public void deliverOTPPostsTheCodeToTheGateway() {
		SmsDistributor sms = new SmsDistributor();
		sms.setUrl(url);
		sms.setSender("154");
		// The special characters in these credentials check the XML escaping asserted below, for
		// example "<" becoming "&lt;".
		sms.setUsername("user<1>");
		sms.setPassword("pass&word");
		ViettelTOTP.getInstance().setDistributor(sms).deliverOTP("123456", "App", "840000000001");
		assertTrue(request, request.contains("<wsCpMt xmlns=\"http://tempuri.org/\"><User>user&lt;1&gt;</User>"
				+ "<Password>pass&amp;word</Password><ServiceID>154</ServiceID><ReceiverID>840000000001</ReceiverID>"));
		assertTrue(request, request.matches(".*<Content>[^<]*App[^<]*123456</Content>.*"));
		// gateway khong ket noi duoc: chi ghi log, khong dung chuong trinh
		gateway.stop(0);
		// The server is stopped, so this call cannot connect; the test passes only if the failure
		// is logged and not thrown.
		ViettelTOTP.getInstance().deliverOTP("123456", "App", "840000000001");
	}

	@Test
	public void mainSendsTheCodeAndChecksTheTypedOne() {
		String otp = ViettelTOTP.getInstance().setNumberOfDigits(6).generateTOTP("testuser");
		assertTrue(runMain("testuser " + otp).contains("[SUCCESS] OTP is valid."));
		assertTrue(request, request.contains("<ReceiverID>840000000000</ReceiverID>") && request.contains(otp));
		assertTrue(runMain("testuser wrong").contains("[FAIL] OTP is invalid."));
	}

	private String runMain(String input) {
		InputStream in = System.in;
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setProperty("sms.gateway.url", url);
		System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
		System.setOut(new PrintStream(console, true));
		// Runs after setOut, so stderr also goes to the captured console buffer.
		System.setErr(System.out);
		try {
			Main.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
		}
		return console.toString();
	}
}
