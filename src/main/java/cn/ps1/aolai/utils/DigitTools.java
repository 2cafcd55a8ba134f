/*
 * Thin wrappers over Bouncy Castle's Hex encoder, converting between hex text and bytes.
 */
package cn.ps1.aolai.utils;

import org.bouncycastle.util.encoders.Hex;

/**
 * 十六进制转换
 */
public class DigitTools {

	/** 16进制字符串转成字节数组 */
	public static byte[] hex2Bytes(String hex) {
		return Hex.decode(hex);
	}

	/** 字节数组转成小写16进制字符串 */
	public static String toHexStr(byte[] bytes) {
		return Hex.toHexString(bytes);
	}

}
