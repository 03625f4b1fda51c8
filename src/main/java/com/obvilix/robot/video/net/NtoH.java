/*
 * Static helpers that read big-endian primitives and UTF-8 text from byte arrays. A null or empty
 * array, or an offset past the end, yields 0, false or "". Callers must still supply enough bytes
 * after the offset for the type's width, since only the first index is checked.
 */
package com.obvilix.robot.video.net;

import java.nio.charset.Charset;

public class NtoH 
{
	public final static String GLOBAL_CHARSETNAME = "utf-8";

	
	/**
	 * Only a byte of exactly 1 is true; 2 or -1 read as false.
	 */
	public static boolean getBoolean(byte[] b) {
		if (b != null && b.length > 0) {
			return b[0] == 1 ?  true : false;
		} else {
			return false;
		}
	}
	
	public static boolean getBoolean(byte[] b, int offset) {
		if (b != null && b.length > 0 && offset < b.length) {
			return b[offset] == 1 ?  true : false;
		} else {
			return false;
		}
	}
	
	public static byte getByte(byte[] b) {
		if (b != null && b.length > 0) {
			return b[0];
		} else  {
			return 0;
		}
	}
	
	public static byte getByte(byte[] b, int offset) {
		if (b != null && b.length > 0 && offset < b.length) {
			return b[offset];
		} else  {
			return 0;
		}
	}

	/**
	 * Example: bytes 0x12, 0x34 give 0x1234.
	 */
	public static char getChar(byte[] b) {
		if (b != null && b.length > 0) 
		{
			// The mask drops the sign extension of the high byte.
			int high = b[0] << 8 & 0xFF00;
			int low = b[1] & 0xFF;
			
			return (char)(high | low);
			
		} else {
			return 0;
		}
	}
	
	public static char getChar(byte[] b, int offset) {
		if (b != null && b.length > 0 && offset < b.length) 
		{
			int high = b[offset] << 8 & 0xFF00;
			int low = b[offset+1] & 0xFF;
			
			return (char)(high | low);
			
		} else {
			return 0;
		}
	}
	
	/**
	 * Example: 0xFF, 0xFE give high 0xFF00 and low 0xFE, so 0xFFFE, which the short cast turns
	 * into -2.
	 */
	public static short getShort(byte[] b) {
		if (b != null && b.length > 0) 
		{
			int high = b[0] << 8 & 0xFF00;
			int low = b[1] & 0xFF;
			
			return (short)(high | low);
			
		} else {
			return 0;
		}
	}

	public static short getShort(byte[] b, int offset) {
		if (b != null && b.length > 0 && offset < b.length) 
		{
			int high = b[offset] << 8 & 0xFF00;
			int low = b[offset+1] & 0xFF;
			
			return (short)(high | low);
			
		} else {
			return 0;
		}
	}
	
	/**
	 * b[0] is the most significant byte, so 00 00 01 02 gives 258.
	 */
	public static int getInt(byte[] b) {
		if (b != null && b.length > 0) 
		{
			int res = b[3] & 0xFF;
			res |= (b[2] << 8 & 0xFF00);
			res |= (b[1] << 16 & 0xFF0000);
			res |= (b[0] << 24 & 0xFF000000);
			
			return res;
		} else {
			return 0;
		}
	}
	
	public static int getInt(byte[] b, int offset) {
		if (b != null && b.length > 0 && offset < b.length) 
		{
			int res = b[offset + 3] & 0xFF;
			res |= (b[offset + 2] << 8 & 0xFF00);
			res |= (b[offset + 1]  << 16 & 0xFF0000);
			res |= (b[offset] << 24 & 0xFF000000);

			
			return res;
			
		} else {
			return 0;
		}
	}
	
	public static long getLong(byte[] b) {
		if (b != null && b.length > 0) 
		{
			
			// From bit 24 up, each byte is widened to long before shifting and masked with a long
			// literal. An int shift by 32 or more wraps its count, and an int 0xFF000000 mask
			// would sign-extend into the upper half.
			long res = b[7] & 0xFF;
			res |= (b[6] << 8 & 0xFF00);
			res |= (b[5] << 16 & 0xFF0000);
			res |= ((long) b[4] << 24 & 0xFF000000L);
			res |= ((long) b[3] << 32 & 0xFF00000000L);
			res |= ((long) b[2] << 40 & 0xFF0000000000L);
			res |= ((long) b[1] << 48 & 0xFF000000000000L);
			res |= ((long) b[0] << 56 & 0xFF00000000000000L);
			
			return res;
			
		} else {
			return 0;
		}
	}
	
	public static long getLong(byte[] b, int offset) {
		if (b != null && b.length > 0 && offset < b.length) 
		{
			long res = b[offset + 7] & 0xFF;
			res |= (b[offset + 6] << 8 & 0xFF00);
			res |= (b[offset + 5] << 16 & 0xFF0000);
			res |= ((long) b[offset + 4] << 24 & 0xFF000000L);
			res |= ((long) b[offset + 3] << 32 & 0xFF00000000L);
			res |= ((long) b[offset + 2] << 40 & 0xFF0000000000L);
			res |= ((long) b[offset + 1] << 48 & 0xFF000000000000L);
			res |= ((long) b[offset] << 56 & 0xFF00000000000000L);
			
			return res;
			
		} else {
			return 0;
		}
	}
	
	public static float getFloat(byte[] b) {
		if (b != null && b.length > 0) 
		{
			// The bits are reinterpreted, not converted.
			return Float.intBitsToFloat(getInt(b));
		} else {
			return 0;
		}
	}
	
	public static float getFloat(byte[] b, int offset) {
		if (b != null && b.length > 0 && offset < b.length) 
		{
			// Copies four bytes so the array-start getInt can be reused; arraycopy throws if fewer
			// than four remain after offset.
			byte[] temp = new byte[4];
			System.arraycopy(b, offset, temp, 0, 4);
		
			return Float.intBitsToFloat(getInt(temp));
			
		} else {
			return 0;
		}
	}
	
	public static double getDouble(byte[] b) {
		if (b != null && b.length > 0) 
		{
			return Double.longBitsToDouble(getLong(b));
			
		} else {
			return 0;
		}
	}
	
	public static double getDouble(byte[] b, int offset) {
		if (b != null && b.length > 0 && offset < b.length) 
		{
			byte[] temp = new byte[8];
			System.arraycopy(b, offset, temp, 0, 8);
		
			return Double.longBitsToDouble(getLong(temp));
			
		} else {
			return 0;
		}
	}
	
	public static String getString(byte[] b, String charsetName) {
		if (b != null && b.length > 0) { 
			
			// Charset.forName throws for an unknown charset name.
			return  new String(b, Charset.forName(charsetName));
				
		} else {
			
			return "";
		}
		
	}
	
	public static String getString(byte[] b) {
		if (b != null && b.length > 0) { 
		
			return getString(b, GLOBAL_CHARSETNAME);
		} else {
			
			return "";
		}
		
	}
	
	public static String getString(byte[] b, int offset, int len, String charsetName) {
		// Only len is checked; zero or negative gives "", and the String constructor throws if
		// offset+len runs past the array.
		if (len > 0) { 
			
			return new String(b, offset, len, Charset.forName(charsetName));
				
		} else {
			
			return "";
		}
		
	}
	
	public static String getString(byte[] b, int offset, int len) {
		// offset and len are each compared with the array length, not their sum.
		if (b != null && b.length > 0 && offset < b.length && len <= b.length) 
		{
			return getString(b, offset, len, GLOBAL_CHARSETNAME);
		} else {
			
			return "";
		}
		
	}


}
