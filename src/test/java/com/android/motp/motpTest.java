/*
 * Drives the motp activity under Robolectric by typing into the PIN field and clicking submit.
 * Entering #**# switches to init mode, where a long enough seed yields a secret that is saved to
 * the "motp" preferences. A PIN then yields an OTP. Each start() replaces the activity, but the
 * preferences outlive it within a test.
 */
package com.android.motp;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class motpTest {
	
	/**
	 * SECRET is the value the init screen is expected to show and store for SEED.
	 */
	static final String SEED = "abcdefghijklmnopqrstuvwxyz", SECRET = "c3516307e9328856";
	
	motp activity;
	
	void start() {
		// setup() carries the activity through create, start and resume, so its views exist before
		// the helpers read them.
		activity = Robolectric.buildActivity(motp.class).setup().get();
	}
	
	String text(int id) {
		return "" + ((TextView)activity.findViewById(id)).getText();
	}
	
	/**
	 * This is the only input path the tests use: fill the PIN field, then tap submit.
	 */
	void press(String typed) {
		((TextView)activity.findViewById(R.id.enterpin)).setText(typed);
		activity.findViewById(R.id.submit).performClick();
	}
	
	SharedPreferences prefs() {
		return activity.getSharedPreferences("motp", Context.MODE_PRIVATE);
	}
	
	void assertOtp() throws Exception {
		String epoch = text(R.id.epoch).replace("Epoch time: ", "");
		// Expected OTP: MD5 of the epoch text plus the secret plus PIN 1234, cut to 6 hex
		// characters.
		byte[] md5 = MessageDigest.getInstance("MD5").digest((epoch + SECRET + "1234").getBytes());
		String otp = String.format("%032x", new BigInteger(1, md5)).substring(0, 6);
		assertEquals("One-Time-Password is: ", text(R.id.output));
		assertEquals(otp, text(R.id.otpview));
		assertEquals(otp, "" + ((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText());
		assertEquals("", text(R.id.enterpin));
	}
	
	@Test
	public void opensTokenScreen() {
		// The epoch counts 10-second steps. Reading it before and after start() tolerates a step
		// boundary in between.
		long before = System.currentTimeMillis() / 10000;
		start();
		long epoch = Long.parseLong(text(R.id.epoch).replace("Epoch time: ", ""));
		assertTrue(epoch >= before && epoch <= System.currentTimeMillis() / 10000);
		assertEquals("Initialized since: ", text(R.id.initdate));
		assertTrue(((TextView)activity.findViewById(R.id.enterpin)).getTransformationMethod() instanceof PasswordTransformationMethod);
	}
	
	@Test
	public void initializesSecret() {
		start();
		press("#**#");
		assertEquals("Init", text(R.id.submit));
		assertEquals("", text(R.id.enterpin));
		String prompt = text(R.id.output);
		// A 16-character entry is rejected, leaving the prompt unchanged. The 26-character SEED is
		// accepted.
		press("too short a seed");
		assertEquals(prompt, text(R.id.output));
		press(SEED);
		assertEquals("Init-Secret = " + SECRET, text(R.id.output));
		assertEquals("Calculate OTP", text(R.id.submit));
		assertEquals(SECRET, prefs().getString("secret", ""));
		assertTrue(prefs().getString("initdate", "").matches("\\d\\d/\\d\\d/\\d\\d,\\d\\d:\\d\\d"));
	}
	
	@Test
	public void calculatesOtp() throws Exception {
		start();
		press("1234");
		assertTrue(text(R.id.output).startsWith("Not initialized! Enter #**# "));
		press("#**#");
		press(SEED);
		press("1234");
		assertOtp();
	}
	
	@Test
	public void startsAgainInitialized() throws Exception {
		start();
		press("#**#");
		press(SEED);
		String initdate = prefs().getString("initdate", "?");
		// A fresh activity reads the saved preferences, so it needs no re-initialization.
		start();
		assertEquals("Initialized since: " + initdate, text(R.id.initdate));
		press("1234");
		assertOtp();
	}
}
