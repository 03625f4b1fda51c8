/*
 * Static helpers for rounding dp to pixels, dumping bytes as hex for logs and classifying the
 * active network connection.
 */
package com.obvilix.robot.video.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils {

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5 = 5.0, then 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Bytes as upper-case hex pairs separated by spaces, e.g. {0x02, 0x1f} gives "02 1F".
	 */
	public static String getHexString(byte[] data, int offset, int length) {
		StringBuilder sb = new StringBuilder(length * 3);
		for (int i = offset; i < offset + length; i++) {
			// The separator goes before every byte except the first, so there is no trailing
			// space, and a length of 0 gives an empty string.
			if (sb.length() > 0) {
				sb.append(' ');
			}
			// The & 0xFF turns a negative byte into 0 to 255, so -1 prints as FF and not FFFFFFFF.
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	public static String getHexString(byte[] data) {
		return getHexString(data, 0, data.length);
	}

	/**
	 * An int as eight hex digits, e.g. 258 gives "0x00000102".
	 */
	public static String getHexString(int value) {
		return String.format("0x%08X", value);
	}

	/**
	 * 获取当前网络类型
	 */
	public static NetType getNetWorkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated the same as having no active network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NetType.NETTYPE_NONE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetType.NETTYPE_WIFI;
		}
		// Every connected type other than Wi-Fi, Ethernet included, is reported as mobile.
		return NetType.NETTYPE_MOBILE;
	}
}
