/*
 * Tests Digest's encoders and ciphers through round trips and fixed outputs. It covers random
 * keys, keyed Base64, the cert alphabet, JavaScript-style and URL escaping, images as Base64, ids,
 * base-62/64 number codes, short codes, AES, SM4, SM3 with HMAC and SM2 pairs. It also runs AES
 * and SM4 from several threads at once.
 */
package cn.ps1.aolai.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class DigestTest {

	private static final String ALPHA = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	/**
	 * Sorting lets a test compare the letters of a shuffled string with those of its source.
	 */
	private static String sorted(String s) {
		char[] c = s.toCharArray();
		Arrays.sort(c);
		return new String(c);
	}

	@Test
	public void randomKeys() {
		assertTrue(Digest.randInt(6).matches("[0-9]{6}"));
		assertTrue(Digest.randKey(40).matches("[A-Za-z0-9]{40}"));
		// randKey() returns seed() in another order. randStr(10) reorders A to J, and
		// randStr(ALPHA, 5) picks five distinct letters of ALPHA.
		assertEquals(sorted(Digest.seed()), sorted(Digest.randKey()));
		assertEquals("ABCDEFGHIJ", sorted(Digest.randStr(10)));
		assertEquals(sorted(ALPHA), sorted(Digest.randStr(ALPHA)));
		String part = Digest.randStr(ALPHA, 5);
		assertEquals(5, part.length());
		assertEquals(5, part.chars().distinct().filter(c -> ALPHA.indexOf(c) >= 0).count());
	}

	@Test
	public void keyedBase64() {
		String src = "Hello 中文!";
		String std = Base64.getEncoder().encodeToString(src.getBytes(StandardCharsets.UTF_8));
		assertEquals(std, Digest.encrypt(src));
		// ALPHA as a key gives plain Base64, the same as no key, because certStr(ALPHA) yields the
		// standard alphabet.
		assertEquals(std, Digest.encrypt(src, ALPHA));
		assertEquals(src, Digest.decrypt(std));
		String key = Digest.randKey(), enc = Digest.encrypt(src, key);
		assertNotEquals(std, enc);
		assertEquals(src, Digest.decrypt(enc, key));
		// null input gives null both ways.
		assertNull(Digest.encrypt((String) null, key));
		assertNull(Digest.decrypt((String) null, key));
	}

	@Test
	public void certStrByKeyLength() {
		String digits = "0123456789+/=";
		// A null key or ALPHA gives the standard A–Z, a–z, 0–9, +/= alphabet. A generated alphabet
		// maps to itself. A two-letter key gives a shorter alphabet: one letter sequence in upper
		// and lower case, followed by the digits and signs.
		assertEquals(ALPHA + ALPHA.toLowerCase() + digits, Digest.certStr(null));
		assertEquals(ALPHA + ALPHA.toLowerCase() + digits, Digest.certStr(ALPHA));
		String longKey = Digest.certStr("ZYXWVUTSRQPONMLKJIHGFEDCBA");
		assertEquals(longKey, Digest.certStr(longKey));
		assertEquals("UNCOPYRIGHTABLEDF" + "uncopyrightabledf" + digits, Digest.certStr("Df"));
	}

	@Test
	public void javaScriptCodes() {
		// escape writes non-ASCII characters as %uXXXX and others as %XX. encodeURIComponent uses
		// UTF-8 bytes. decodeURIComponent keeps a trailing backslash and returns null on a cut-off
		// sequence.
		assertEquals("%u4E2D%u6587%20it%27s", Digest.escape("中文 it's"));
		assertEquals("中文 it's", Digest.unescape("%u4E2D%u6587%20it%27s"));
		assertEquals("%E4%B8%AD%20a%2Fb", Digest.encodeURIComponent("中 a/b"));
		assertEquals("中 a/b\\", Digest.decodeURIComponent("%E4%B8%AD%20a%2Fb\\"));
		assertNull(Digest.decodeURIComponent("%E0%A4%A"));
	}

	@Test
	public void imageFiles() throws Exception {
		byte[] img = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff };
		File in = File.createTempFile("img", ".png"), out = File.createTempFile("img", ".png");
		try {
			Files.write(in.toPath(), img);
			String b64 = Digest.imgEncode(in.getPath());
			assertEquals(Base64.getEncoder().encodeToString(img), b64);
			// imgDecode accepts a data: URL prefix before the Base64 text. imgEncode gives "" for
			// a missing file.
			assertTrue(Digest.imgDecode("data:image/png;base64," + b64, out.getPath()));
			assertArrayEquals(img, Files.readAllBytes(out.toPath()));
			assertArrayEquals(img, Digest.imgDecode(b64));
			assertEquals("", Digest.imgEncode(in.getPath() + ".none"));
		} finally {
			in.delete();
			out.delete();
		}
	}

	@Test
	public void urlCodes() {
		// Spaces become + as in form encoding.
		assertEquals("a+b%26%E4%B8%AD", Digest.urlEncode("a b&中"));
		assertEquals("a b&中", Digest.urlDecode("a+b%26%E4%B8%AD"));
	}

	@Test
	public void ids() {
		assertTrue(Digest.uuid().matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"));
		long now = System.currentTimeMillis();
		String id = Digest.uuid8();
		// uuid8 is the current time in milliseconds in base 62, followed by one more character.
		assertTrue(Math.abs(Digest.deBase62(id.substring(0, id.length() - 1)) - now) < 1000);
	}

	@Test
	public void numberCodes() {
		// Digit 0 is "A", so 62 is "BA". In base 64, "/" stands for 63.
		assertEquals("A", Digest.enBase62(0));
		assertEquals("BA", Digest.enBase62(62));
		assertEquals(123456789L, Digest.deBase62(Digest.enBase62(123456789L)));
		assertEquals("/", Digest.enBase64(63));
		assertEquals(987654321L, Digest.deBase64(Digest.enBase64(987654321L)));
		// All but the last two digits are encoded and those two are appended: "12345678" becomes
		// enBase62(123456) plus "78". Non-digit input gives null.
		String code = Digest.enBase62("12345678", 2);
		assertEquals(Digest.enBase62(123456) + "78", code);
		assertEquals("12345678", Digest.deBase62(code, 2));
		assertNull(Digest.enBase62("12a45", 2));
	}

	@Test
	public void shortCodes() {
		// getChr3 covers 0 to 46655 (36³−1), getChr2 covers 0 to 1295, and getChr covers 0 to 35.
		// Values past each range come out as dashes.
		assertEquals("007", Digest.getChr3(7));
		assertEquals("0A0", Digest.getChr3(1000));
		assertEquals("A00", Digest.getChr3(12960));
		assertEquals("ZZZ", Digest.getChr3(46655));
		assertEquals("---", Digest.getChr3(46656));
		assertEquals("05", Digest.getChr2(5));
		assertEquals("Z9", Digest.getChr2(359));
		assertEquals("0A", Digest.getChr2(360));
		assertEquals("--", Digest.getChr2(1296));
		assertEquals('9', Digest.getChr(9));
		assertEquals('Z', Digest.getChr(35));
		assertEquals('-', Digest.getChr(36));
	}

	@Test
	public void aes() throws Exception {
		String enc = Digest.aesEncrypt("明文 text", "0123456789abcdef");
		// The decoded ciphertext is always whole 16-byte blocks.
		assertEquals(0, Base64.getDecoder().decode(enc).length % 16);
		assertEquals("明文 text", Digest.aesDecrypt(enc, "0123456789abcdef"));
	}

	@Test
	public void sm4() {
		// Sixteen random characters become a 32-hex-digit key. Output is lower-case hex in
		// 32-digit (16-byte) blocks, and a too-short key such as "00" gives null.
		String key = DigitTools.toHexStr(Digest.randKey(16).getBytes());
		String enc = Digest.sm4Encrypt("{\"a\":\"中文\"}", key);
		assertTrue(enc.matches("([0-9a-f]{32})+"));
		assertEquals("{\"a\":\"中文\"}", Digest.sm4Decrypt(enc, key));
		assertNull(Digest.sm4Encrypt("x", "00"));
	}

	@Test
	public void ciphersInThreads() throws Exception {
		String key = DigitTools.toHexStr("0123456789abcdef".getBytes());
		AtomicInteger fails = new AtomicInteger();
		ExecutorService pool = Executors.newFixedThreadPool(4);
		// Four threads each make 200 AES and SM4 round trips. Any mismatch or exception is
		// counted, and the test needs zero.
		for (int t = 0; t < 4; t++) {
			pool.submit(() -> {
				for (int i = 0; i < 200; i++) {
					String src = "明文 " + i;
					try {
						if (!src.equals(Digest.aesDecrypt(Digest.aesEncrypt(src, "0123456789abcdef"), "0123456789abcdef"))
								|| !src.equals(Digest.sm4Decrypt(Digest.sm4Encrypt(src, key), key))) fails.incrementAndGet();
					} catch (Exception e) {
						fails.incrementAndGet();
					}
				}
			});
		}
		pool.shutdown();
		assertTrue(pool.awaitTermination(60, TimeUnit.SECONDS));
		assertEquals(0, fails.get());
	}

	@Test
	public void sm3() throws Exception {
		// One-argument SM3 is the plain hex digest. The keyed form must equal Bouncy Castle's
		// HMACSM3 with the same key.
		assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", Digest.SM3("abc"));
		Security.addProvider(new BouncyCastleProvider());
		Mac mac = Mac.getInstance("HMACSM3", "BC");
		mac.init(new SecretKeySpec("key".getBytes(), "HMACSM3"));
		assertEquals(Hex.toHexString(mac.doFinal("abc".getBytes())), Digest.SM3("abc", "key"));
	}

	@Test
	public void sm2() {
		Map<String, String> pair = Digest.genSm2Pair();
		// The public key is the compressed form: 02 or 03 followed by 64 hex digits. Decrypting
		// with another pair's private key gives null.
		assertTrue(pair.get(ConfUtil.PUB_KEY).matches("0[23][0-9a-f]{64}"));
		String enc = Digest.sm2Encrypt("国密 SM2", pair.get(ConfUtil.PUB_KEY));
		assertEquals("国密 SM2", Digest.sm2Decrypt(enc, pair.get(ConfUtil.PRI_KEY)));
		assertNull(Digest.sm2Decrypt(enc, Digest.genSm2Pair().get(ConfUtil.PRI_KEY)));
	}

}
