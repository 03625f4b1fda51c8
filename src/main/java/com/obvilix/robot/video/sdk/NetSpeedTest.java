package com.obvilix.robot.video.sdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetSpeedTest {
	/**
	 * The Wi-Fi link speed in bit/s; 0 when it is not known (no Wi-Fi link).
	 */
	public static int getNetSpeed() {
		Context context = YYDSDKHelper.getInstance().getContext();
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
		int mbps = info == null ? WifiInfo.LINK_SPEED_UNKNOWN : info.getLinkSpeed();
		return mbps > 0 ? (int) Math.min(mbps * 1000000L, Integer.MAX_VALUE) : 0;
	}
}
