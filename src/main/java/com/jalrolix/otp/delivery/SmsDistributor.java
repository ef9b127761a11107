package com.jalrolix.otp.delivery;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Gui ma OTP bang SMS qua SMS gateway (SOAP web service) cua nha mang. <br>
 * Tham so cua send: ten ung dung, so dien thoai nguoi nhan.
 *
 */
public class SmsDistributor implements Distributor {
	Logger logger = Logger.getLogger(SmsDistributor.class);

	static final String SOAP_NAMESPACE = "http://tempuri.org/";
	static final String SUCCESS_RESULT = "1";
	static final int TIMEOUT = 10 * 1000;
	private static final Pattern RESULT_PATTERN = Pattern.compile("<wsCpMtResult>\\s*([^<]*?)\\s*</wsCpMtResult>");

	String url;
	String sender;
	String username;
	String password;

	/**
	 * Set dia chi cua SMS gateway.
	 * 
	 * @param url
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Set dau so gui tin nhan (ServiceID).
	 * 
	 * @param sender
	 */
	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * Set tai khoan dang nhap SMS gateway.
	 * 
	 * @param username
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Set mat khau dang nhap SMS gateway.
	 * 
	 * @param password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Gui ma OTP bang SMS. Loi ket noi hoac gateway tu choi chi duoc ghi log.
	 * 
	 * @param otp
	 *            ma OTP
	 * @param parameters
	 *            ten ung dung, so dien thoai nguoi nhan
	 * @exception UnsupportedOperationException
	 *                Neu thieu tham so
	 */
	@Override
	public void send(String otp, String... parameters) throws UnsupportedOperationException {
		if (parameters.length < 2) {
			String msg = "SmsDistributor can 2 tham so: ten ung dung, so dien thoai nguoi nhan.";
			logger.error(msg);
			throw new UnsupportedOperationException(msg);
		}
		String receiver = parameters[1];
		String content = "Ma OTP cua ban tren ung dung " + parameters[0] + " la " + otp;

		String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<wsCpMt xmlns=\"" + SOAP_NAMESPACE + "\">"
				+ "<User>" + escape(username) + "</User>"
				+ "<Password>" + escape(password) + "</Password>"
				+ "<ServiceID>" + escape(sender) + "</ServiceID>"
				+ "<ReceiverID>" + escape(receiver) + "</ReceiverID>"
				+ "<Content>" + escape(content) + "</Content>"
				+ "</wsCpMt></soap:Body></soap:Envelope>";

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + SOAP_NAMESPACE + "wsCpMt\"");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(request.getBytes(StandardCharsets.UTF_8));
			}

			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String response = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			Matcher matcher = RESULT_PATTERN.matcher(response);
			String result = matcher.find() ? matcher.group(1) : null;

			if (status == HttpURLConnection.HTTP_OK && SUCCESS_RESULT.equals(result)) {
				logger.info("Sent SMS to " + receiver + ": " + content);
			} else {
				logger.error("SMS gateway refused the SMS to " + receiver + ": HTTP " + status + ", result " + result);
			}
		} catch (IOException e) {
			logger.error("Cannot connect to SMS gateway " + url + ": " + e);
		}
	}

	private static String escape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
