/*
 * Converts strings to bytes and back in a named charset, returning null instead of throwing when
 * the input is null or the charset name is unsupported.
 */
package com.obvilix.robot.net.socketclient.util;

import java.io.UnsupportedEncodingException;

/**
 * 字符集编码
 */
public class CharsetUtil {

	final CharsetUtil self = this;
	public static final String UTF_8 = "UTF-8";

	/**
	 * Callers must null-check the result, because a null string and an unknown charset both give
	 * null.
	 */
	public static byte[] stringToData(String s, String charsetName){
		if (s!=null){
			try {
				return s.getBytes(charsetName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}else {
			return null;
		}
	}

	public static String dataToString(byte[] data,String charsetName){
		if (data!=null){
			try {
				return new String(data,charsetName);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}else {
			return null;
		}
	}
}
