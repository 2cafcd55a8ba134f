/*
 * Static helpers for random keys, a Base64-style codec with a swappable 65-character alphabet,
 * script-engine escaping, image and URL encoding, Base62 and compact 2- and 3-character number
 * codes, and AES, SM4, SM2 and SM3 cryptography. certStr builds the alphabet that encrypt and
 * decrypt index into, with its last character as padding, so both sides need the same cert. One
 * SecureRandom feeds the random helpers. The script engine and the AES and SM4 Cipher objects are
 * created lazily and then reused, which is why the cipher entry points are synchronized.
 */
package cn.ps1.aolai.utils;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

/**
 * 密码模块
 */
public class Digest {

	// 伪码证书
	private final static byte[] SEED11 = {68, 70, 74, 75, 77, 81, 83, 86, 87, 88, 90};
	
	// Base64 编码表
	private static final String CHARS64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";

	// JS解释器、随机数
	private static ScriptEngine SE = null;
	private static Random rand = new SecureRandom();
	/**
	 * Reused across calls and re-initialised with the caller's key each time, so they are only
	 * touched from synchronized methods.
	 */
	private static Cipher AES = null, SM4 = null;
	
	/** 获取 伪演示证书, 只用于本测试工具 */
	static String seed() {
		return new String(SEED11);
	}
	
	/**
	 * 产生数字密钥
	 * @param len 密钥长度
	 * @return 随机数字串
	 */
	public static String randInt(int len) {
		StringBuffer buf = new StringBuffer();
		while(len-->0) {
			// Each digit is drawn independently, so randInt(4) may give "0070"; a len of zero or
			// less gives "".
			buf.append(rand.nextInt(10));
		}
		return buf.toString();
	}
	
	/**
	 * 产生 随机密钥
	 * @param len 密钥长度
	 * @return 随机Base62密钥
	 */
	public static String randKey(int len) {
		StringBuffer buf = new StringBuffer();
		while(len-->0) {
			// nextInt(62) stays within A-Z, a-z and 0-9, so "+", "/" and "=" never appear.
			buf.append(CHARS64.charAt(rand.nextInt(62)));
		}
		return buf.toString();
	}
	/** 打乱 SEED11 的字符顺序生成随机串 */
	public static String randKey() {
		return randStr(SEED11, 11);
	}
	
	/**
	 * 产生 随机字符串
	 * @param len 字符长度
	 * @return 随机字符串
	 */
	public static String randStr(int len) {
		// Shuffles the first len characters of CHARS64, e.g. len 5 yields an ordering of "ABCDE";
		// a len above 65 makes substring throw.
		return randStr(CHARS64.substring(0, len), len);
	}
	
	/**
	 * 重新创建字符顺序
	 * @param src 字符顺序
	 * @return 随机字符顺序
	 */
	public static String randStr(String src) {
		return randStr(src, src.length());
	}
	
	public static String randStr(String src, int len) {
		return randStr(src.getBytes(StandardCharsets.UTF_8), len);
	}
	private static String randStr(byte[] srcData, int len) {
		// Each of the first len positions swaps with a random position anywhere in the array, so a
		// shorter len keeps a random pick without repeats: "ABCD" with len 2 can give "DB" but
		// never "BB".
		for(int i=0; i<len; i++) {
			int idx = rand.nextInt(srcData.length);
			if(idx!=i) {
				byte c = srcData[idx];
				srcData[idx] = srcData[i];
				srcData[i] = c;
			}
		}
		return new String( Arrays.copyOf(srcData, len) );
	}
	
	/** 证书转换 */
	public static String certStr(String src, String key) {
		String s = src + key;
		// Upper case plus lower case of src+key, then "0123456789+/=" from CHARS64; a 26-letter
		// input gives 26+26+13 = 65 characters, with "=" last as the pad.
		return s.toUpperCase() + s.toLowerCase() + CHARS64.substring(52);
	}
	/** 证书转换 根据key长度处理 */
	public static String certStr(String key) {
		// A null cert selects CHARS64; a key longer than 64 characters is used unchanged as the
		// alphabet, so passing CHARS64 itself also yields CHARS64.
		if(key==null) {
			return CHARS64;
		}
		if(key.length()==26) {
			return certStr(key, "");
		}
		if(key.length()>64) {
			return key;
		}
		// Other lengths get a fixed 15-letter prefix, so an 11-letter key makes the 26 letters
		// certStr(src, key) expects.
		return certStr("uncopyrightable", key);
	}
	
	/**
	 * 2进制数字压缩传输
	 * @param src 字符密文串
	 * @return 明文串
	 */
	public static String decrypt(String src) {
		return decrypt(src, CHARS64);
	}
	public static byte[] decrypt(char[] arr) {
		return decrypt(arr, CHARS64);
	}
	public static String decrypt(String src, String cert) {
		if(src==null) return src;
		byte[] bytes = decrypt(src.toCharArray(), cert);
		return new String(bytes);
	}
	public static byte[] decrypt(char[] arr, String cert) {
		String key = certStr(cert);
		char pad = key.charAt(key.length() - 1);
		int len = arr.length-1;
		while(len>0 && arr[len]==pad) {
			len--;
		}
		// Every 4 characters carry 3 bytes, less one per pad: "TWE=" gives 4*6/8 - 1 = 2 bytes.
		// The input length must be a multiple of 4, since the loop reads four characters at a
		// time.
		len = (arr.length * 6 / 8) - (arr.length-1-len);
		byte[] raw = new byte[len];
		int[] quad = new int[4];
		int rawIdx = 0;
		for(int i=0; i<arr.length; i+=4) {
			int block = 0;
			for(int idx=0; idx<4; idx++) {
				char c = arr[i+idx];
				// Pads count as 0; each index is a 6-bit value packed into a 24-bit block, first
				// character highest. With CHARS64, "TWE=" gives 19, 22, 4, 0, whose block splits
				// into 77 and 97, the bytes of "Ma".
				quad[idx] = (c==pad ? 0 : key.indexOf(c));
				block += (quad[idx] << 6*(3-idx));	
			}
			// The raw.length bound drops the zero bytes produced by padding in the last group.
			for(int b=0; b<3 && rawIdx + b < raw.length; b++) {
				raw[rawIdx+b] = (byte) ((block >> 8*(2-b)) & 0xff);
			}
			rawIdx+=3;
		}
		return raw;
	}
	
	/**
	 * 2进制数字压缩传输
	 * @param src 字节数组
	 * @return Base64字符串(有重构证书功效)
	 */
	public static String encrypt(String src) {
		return encrypt(src.getBytes(StandardCharsets.UTF_8));
	}
	public static String encrypt(byte[] bytes) {
		return encrypt(bytes, CHARS64.getBytes());
	}
	public static String encrypt(String src, String cert) {
		if(src==null) return null;
		return encrypt(src.getBytes(StandardCharsets.UTF_8), cert);
	}
	public static String encrypt(byte[] bytes, String cert) {
		return encrypt(bytes, certStr(cert).getBytes());
	}
	private static String encrypt(byte[] bytes, byte[] keys) {
		// Four characters per started 3-byte group, so 2 input bytes still take 4 characters.
		byte[] out = new byte[(bytes.length+2)/3*4];
		int i=0, idx=0;
		
		// 把3个字节变成4个字节
		while(i<bytes.length) {
			boolean[] trip = {true, false, false};
			int bit = (0xff & bytes[i]);
			for(int b=1; b<3; b++) {
				bit<<=8;
				// trip records which of the group's three bytes exist; a missing byte leaves zeros
				// in the shifted value.
				if (i < bytes.length - b) {
					bit |= (0xff & bytes[i+b]);
					trip[b] = true;
		        }
			}
		    for(int b=0; b<3; b++) {
		    	// Fills the last three characters from the low 6 bits upward; the fourth becomes
		    	// the pad at index 64 when the third byte is missing, and the third when the
		    	// second is. For "Ma" the block 0x4D6100 gives "TWE=" with CHARS64.
		    	out[idx+3-b] = keys[ trip[2-b] ? (bit & 0x3f) : 64 ];
		    	bit>>=6;
		    }
		    out[idx] = keys[bit & 0x3f];
		    i+=3;
		    idx+=4;
		}
		return ( out.length==0 ? "" : new String(out));
	}
	
	private static String jsEval(String src) {
		if(SE==null) {
			// If no JavaScript engine is registered this returns null and the eval below fails
			// inside the try, so the escape and URI helpers return null.
			SE = new ScriptEngineManager().getEngineByExtension("js");
		}
		try {
			src = String.valueOf( SE.eval(src) );
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return src;
	}
	
	/** 转义JS单引号字符串中的特殊字符 */
	private static String jsStr(String src) {
		// Backslashes are doubled first so those added for quotes and line breaks are not doubled
		// again; a null src becomes the text "null".
		return String.valueOf(src).replace("\\", "\\\\").replace("'", "\\'")
				.replace("\r", "\\r").replace("\n", "\\n");
	}
	
	/** 把中文字符转成unicode */
	public static String escape(String src) {
		return jsEval("escape('" + jsStr(src) + "')");
	}
	
	/** 把unicode转成中文字符 */
	public static String unescape(String src) {
		return jsEval("unescape('" + jsStr(src) + "')");
	}
	
	/** 把URI编码转成中文字符 */
	public static String decodeURIComponent(String src) {
		return jsEval("decodeURIComponent('" + jsStr(src) + "')");
	}
	/** 把中文字符转成URI编码 */
	public static String encodeURIComponent(String src) {
		return jsEval("encodeURIComponent('" + jsStr(src) + "')");
	}
	
	/**
	 * base64字符串转成图片文件
	 * @param src base64字符串
	 * @param imgName 图片文件
	 * @return 是否成功
	 */
	public static boolean imgDecode(String src, String imgName) {
		OutputStream out = null;
		boolean result = false;
		try {
			// Any failure, such as invalid Base64 or an unwritable path, gives false; the stream
			// is closed in finally either way.
			out = new FileOutputStream(imgName);
			out.write(imgDecode(src));
			out.flush();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
		
		return result;
	}
	public static byte[] imgDecode(String src) {
		// Drops a data-URL header: "data:image/png;base64,iVBO..." is decoded from the part after
		// the comma, while plain Base64 has no comma and is decoded whole.
		String[] arr = src.split(",");
		return decode(arr.length==1 ? arr[0] : arr[1]);
	}
	private static byte[] decode(String src) {
		return Base64.getDecoder().decode(src);
	}
	
	/**
	 * 图片转成base64字符串
	 * @param imgFile 图片文件
	 * @return base64字符串
	 */
	public static String imgEncode(String imgFile) {
		byte[] bytes = null;
		InputStream inp = null;
		try {
			inp = new FileInputStream(imgFile);
			bytes = new byte[inp.available()];
			inp.read(bytes);
		} catch (IOException e) {
			e.printStackTrace();
			// A missing or unreadable file encodes an empty array, giving "".
			bytes = new byte[0];
		} finally {
			close(inp);
		}

		return encode(bytes);
	}
	
	private static String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
	
	private static void close(Closeable... closeables) {
		// Nulls are skipped and close errors only printed, so the calling finally blocks never
		// throw.
		if(closeables==null || closeables.length<1) return;
		for(Closeable closeable : closeables) {
			if(closeable!=null) {
				try {
					closeable.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static String urlDecode(String url) {
		try {
			return URLDecoder.decode(url, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return url;
		}
	}
	public static String urlEncode(String url) {
		try {
			return URLEncoder.encode(url, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return url;
		}
	}
	
	public static String uuid() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * 短码：当前时间毫秒数的 Base62 编码，末尾附加一个随机字符
	 * @return 短码
	 */
	public static String uuid8() {
		char c = CHARS64.charAt(rand.nextInt(62));
		// While the millisecond count is below 62^7 (about 3.5e12) the Base62 part has at most 7
		// characters, so the code has at most 8.
		return enBase62(System.currentTimeMillis()) + c;
	}

	/**
	 * Base64 反算
	 * @param src Base64 编码字符串
	 * @return 数值
	 */
	public static long deBase64(String src) {
		return deBase(src, 64);
	}

	/**
	 * 特殊 Base62 算法，去除前部后位的 ra位，再执行 Base62 算法，再合并 后位的 ra位
	 * @param src 原字符串
	 * @param ra 后部的位数
	 * @return 缩码码号
	 */
	public static String deBase62(String src, int ra) {
		String s = src.substring(0, src.length()-ra);
		// The last ra characters are appended as text to the decoded number: deBase62("BAxy", 2)
		// is 62 then "xy", giving "62xy".
		return deBase62(s) + src.substring(src.length()-ra);
	}
	
	/** 
	 * Base62 反算
	 * @param src Base62 编码字符串
	 * @return 数值
	 */
	public static long deBase62(String src) {
		return deBase(src, 62);
	}
	
	private static long deBase(String src, int n) {
		long result = 0;
		long radix = 1;
		for(int i=0;i<src.length();i++) {
			// Reads from the last character, weighting each CHARS64 index by n to its position:
			// "BA" in base 62 is 1*62 + 0 = 62.
			char c = src.charAt(src.length()-1-i);
			result+=CHARS64.indexOf(c)*radix;
			radix*=n;
		}
		return result;
	}
	
	/**
	 * 转成 Base64 
	 * @param num 数值
	 * @return Base64 字符串
	 */
	public static String enBase64(long num) {
		return enBase(num, 64);
	}
	/**
	 * 特殊 Base62 算法，去除前部后位的 ra位，再执行 Base62 算法，再合并 后位的 ra位
	 * @param src 原字符串
	 * @param ra 后部的位数
	 * @return 缩码码号
	 */
	public static String enBase62(String src, int ra) {
		try {
			// The head must parse as a long: "12400" with ra 2 encodes 124 as "CA" and appends
			// "00", giving "CA00". A non-numeric head or an ra beyond the length gives null.
			long l = Long.parseLong(src.substring(0, src.length()-ra));
			return enBase62(l) + src.substring(src.length()-ra);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * 转成 Base62 
	 * @param num 数值
	 * @return Base62 字符串
	 */
	public static String enBase62(long num) {
		return enBase(num, 62);
	}
	private static String enBase(long num, int n) {
		if(num==0) {
			// The loop would produce nothing for 0, so the zero digit "A" is returned; a negative
			// num skips the loop and gives "".
			return "A";
		}
		StringBuffer buf = new StringBuffer();
		while(num>0) {
			// Digits come out least significant first and are reversed, so 62 gives "BA".
			buf.append(CHARS64.charAt( (int) (num % n) ));
			num/=n;
		}
		return buf.reverse().toString();
	}
	
	/**
	 * 把数字 编成 3位字符串 <br />
	 * 0～999 直接补零为3位数字，1000～46655 由字符与2位字符串组合
	 * 要求传入的数字不能小于 0 且不能大于46655，否则返回 "---"
	 * @param num 数字
	 * @return 3位字符串(0~9A~Z)
	 */
	public static String getChr3(int num) {
		if(num<1000) {
			return String.format("%03d", num);
		}
		StringBuffer buf = new StringBuffer();
		if (num<12960) {
			num = num - 1000;
			// 1000 to 12959 use a leading digit plus one of getChr2's 1196 non-numeric codes
			// (values 100 to 1295), each leading digit covering 1196 numbers: 1000 gives "0A0",
			// 2195 gives "0ZZ", 2196 gives "1A0" and 12959 gives "9ZZ".
			int bit = (num / 1196);
			String s = getChr2((num + 100 * (bit + 1)) % 1296);
			buf.append(getChr(bit)).append(s);
		} else if (num < 46656) {
			// num / 1296 is 10 to 35 here, a letter A to Z: 12960 gives "A00" and 46655 gives
			// "ZZZ"; 46656 or more returns "---".
			buf.append(getChr(num / 1296)).append(getChr2(num % 1296));
		}
		return buf.length()>0 ? buf.toString() : "---"; 
	}
	
	/**
	 * 把数字 编成 2位字符串 <br />
	 * 0～99 直接补零为2位数字，100～359 为 Base10 两位，360～1295 为 字符+字母
	 * 要求传入的数字不能小于 0 且不能大于1295，否则返回 "--"
	 * @param num 数字
	 * @return 2位字符串(0~9A~Z)
	 */
	public static String getChr2(int num) {
		if (num < 100) {
			return String.format("%02d", num);
		}
		StringBuffer buf = new StringBuffer();
		if (num < 360) {
			// 100 to 359 become a letter for the tens and a digit: 100 gives "A0", 359 gives "Z9".
			buf.append( getChr(num / 10) ).append( getChr(num % 10) );
		} else if (num < 1296) {
			// Shifted to 0 to 935, then a digit-or-letter and a letter: 360 gives "0A", 1295 gives
			// "ZZ"; 1296 or more returns "--".
			num = num - 360;
			buf.append( getChr(num / 26) ).append( getChr(num % 26 + 10) );
		}
		return buf.length()>0 ? buf.toString() : "--";
	}
	
	/**
	 * 把数字 编成 1位字符 <br />
	 * 0～9 为 0~9，10～35 为 A~Z，36 及以上为 '-'
	 * @param num 数字
	 * @return 1位字符(0~9A~Z-)
	 */
	public static char getChr(int num) {
		return (char) (num < 10 ? num + '0'
				             : (num < 36 ? num + 'A' - 10 : '-'));
	}
	
	/**
	 * AES 加密
	 * @param plainText 明文
	 * @param key       加密时用的密钥, 这里是AES密码
	 * @return  Base64 密文
	 */
	public static synchronized String aesEncrypt(String plainText, String key) throws Exception {
		// The key's default-charset bytes must be 16, 24 or 32 long or init throws; exceptions
		// reach the caller.
		Cipher c = aesCipher(key, Cipher.ENCRYPT_MODE);
		byte[] bytes = plainText.getBytes(StandardCharsets.UTF_8);
	    return encode(c.doFinal(bytes));
	}
	
	/**
	 * AES 解密
	 * @param cipherText Base64 密文
	 * @param key        解密时用的密钥, 这里是AES密码
	 * @return 明文
	 */
	public static synchronized String aesDecrypt(String cipherText, String key) throws Exception {
		Cipher cipher = aesCipher(key, Cipher.DECRYPT_MODE);
		// Base64-decodes first; a wrong key or corrupted text usually makes doFinal throw.
		byte[] bytes = cipher.doFinal(decode(cipherText));
		return new String(bytes, StandardCharsets.UTF_8);
	}
	
	private static Cipher aesCipher(String key, int mode) throws Exception {
		if (AES == null) {
			AES = Cipher.getInstance("AES/ECB/PKCS5Padding");
		}
		Key keySpec = new SecretKeySpec(key.getBytes(), "AES");
		AES.init(mode, keySpec);
		return AES;
	}
	
	private static Cipher sm4Cipher(String key, int mode) throws Exception {
		if (SM4 == null) {
			Security.addProvider(new BouncyCastleProvider());
			SM4 = Cipher.getInstance("SM4/ECB/PKCS5Padding", "BC");
		}
		// The key arrives as hex text; SM4 takes a 16-byte key, i.e. 32 hex characters.
		byte[] keyBytes = DigitTools.hex2Bytes(key);
		Key keySpec = new SecretKeySpec(keyBytes, "SM4");
		SM4.init(mode, keySpec);
		return SM4;
	}
	
	/**
	 * SM4 国密算法 加密
	 * @param plainText 明文
	 * @param salt      加密时用的密钥, 16进制SM4密钥
	 * @return  16进制密文
	 */
	public static synchronized String sm4Encrypt(String plainText, String salt) {
		try {
			Cipher cipher = sm4Cipher(salt, Cipher.ENCRYPT_MODE);
			byte[] bytes = plainText.getBytes(StandardCharsets.UTF_8);
			return DigitTools.toHexStr(cipher.doFinal(bytes));
		} catch (Exception e) {
			// Unlike the AES methods, failures are printed and turned into null.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * SM4 国密算法 解密
	 * @param cipherText 16进制密文
	 * @param salt       解密时用的密钥, 16进制SM4密钥
	 * @return 明文
	 */
	public static synchronized String sm4Decrypt(String cipherText, String salt) {
		try {
			byte[] bytes = DigitTools.hex2Bytes(cipherText);
			Cipher cipher = sm4Cipher(salt, Cipher.DECRYPT_MODE);
			return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/** 
	 * SM3, 国密算法 摘要
	 * @param src 明文
	 * @return 16进制摘要
	 */
	public static String SM3(String src) {
		SM3Digest sm3 = new SM3Digest();
		byte[] data = src.getBytes(StandardCharsets.UTF_8);
		byte[] hash = new byte[sm3.getDigestSize()];
		sm3.update(data, 0, data.length);
		sm3.doFinal(hash, 0);
		// SM3 yields a 32-byte digest, so the result is 64 hex characters.
		return Hex.toHexString(hash);
	}
	
	/** 
	 * SM3, 国密算法 HMAC 摘要, 签名认证
	 * @param src 明文
	 * @param key 校验密钥
	 * @return 16进制摘要
	 */
	public static String SM3(String src, String key) {
		SM3Digest sm3 = new SM3Digest();
		HMac hMac = new HMac(sm3);
		byte[] data = src.getBytes(StandardCharsets.UTF_8);
		byte[] hash = new byte[hMac.getMacSize()];
		hMac.init(new KeyParameter(key.getBytes()));  
		hMac.update(data, 0, data.length);
		hMac.doFinal(hash, 0);
		return Hex.toHexString(hash);
	}
	
    // SM2 曲线参数
    static X9ECParameters sm2p256v1 = GMNamedCurves.getByName("sm2p256v1");
    
    static ECDomainParameters domainParams = new ECDomainParameters(sm2p256v1.getCurve(),
	        sm2p256v1.getG(), sm2p256v1.getN());
	
    /** 
     * SM2, 生成公/密钥对
     * <pre>
     * 公钥: 压缩格式的十六进制串; 私钥: 十六进制串
     * </pre>
     * @return 公/密钥对
     */
    public static Map<String, String> genSm2Pair() {
    	// 基于SM2曲线参数初始化密钥对生成器
    	ECKeyPairGenerator kpg = new ECKeyPairGenerator();
        SecureRandom rand = new SecureRandom();
        kpg.init(new ECKeyGenerationParameters(domainParams, rand));
        
        // 获取公钥和密钥
        AsymmetricCipherKeyPair keyPair = kpg.generateKeyPair();

        ECPoint ecp = ((ECPublicKeyParameters) keyPair.getPublic()).getQ();
        BigInteger bi = ((ECPrivateKeyParameters) keyPair.getPrivate()).getD();

        Map<String, String> keysMap = new HashMap<>();
        // Compressed point: 33 bytes, 66 hex characters starting with 02 or 03.
        keysMap.put(ConfUtil.PUB_KEY, Hex.toHexString(ecp.getEncoded(true)));
        // toString(16) drops leading zeros, so the key may be shorter than 64 hex characters;
        // sm2Decrypt parses it with radix 16, which accepts that.
        keysMap.put(ConfUtil.PRI_KEY, bi.toString(16));
        
        return keysMap;
    }
    
    /** 
     * SM2, 加密
     * @param plainText 明文
     * @param pubKey    公钥
     * @return 16进制密文
     */
	public static String sm2Encrypt(String plainText, String pubKey) {
		// 把16进制公钥解码为曲线上的点
		byte[] data = plainText.getBytes(StandardCharsets.UTF_8);
		byte[] pubK = Hex.decode(pubKey);
		// Hex.decode and decodePoint run outside the try, so a malformed key throws to the caller
		// instead of giving null.
		ECPoint ecp = sm2p256v1.getCurve().decodePoint(pubK);

        ECPublicKeyParameters pk = new ECPublicKeyParameters(ecp, domainParams);
        SM2Engine sm2 = new SM2Engine();
        // 初始SM2，灌入公钥(true代表加密、false代表解密)
        sm2.init(true, new ParametersWithRandom(pk));
        try {
        	data = sm2.processBlock(data, 0, data.length);
            return Hex.toHexString(data);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
	}

	/** 
	 * SM2, 解密
	 * @param cipherText 加密后密文
	 * @param priKey     密钥
	 * @return 明文
	 */
	public static String sm2Decrypt(String cipherText, String priKey) {
        byte[] data = Hex.decode(cipherText);
		BigInteger bi = new BigInteger(priKey, 16);
        ECPrivateKeyParameters pk = new ECPrivateKeyParameters(bi, domainParams); 
        // 初始SM2，灌入密钥(true代表加密、false代表解密)
        SM2Engine sm2 = new SM2Engine();
        // false selects decryption; a wrong key or damaged ciphertext fails in processBlock and
        // yields null.
        sm2.init(false, pk);
        try {
			data = sm2.processBlock(data, 0, data.length);
	        return new String(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
