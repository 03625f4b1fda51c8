/*
 * Checks how the video size, frame rate and bit rate are chosen. setVideoParam on the
 * YYDVideoServer singleton writes its choice into MeetingInfo, capped by the Wi-Fi link speed
 * reported through Robolectric's WifiManager shadow and fitted to the camera sizes.
 * VideoParam.getVideoParam picks a table entry by exact size, then by a matching side, then by
 * area.
 */
package com.obvilix.robot.video.av;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.obvilix.robot.video.comm.Size;
import com.obvilix.robot.video.sdk.MeetingInfo;
import com.obvilix.robot.video.sdk.YYDVideoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** The camera of Robolectric offers 640x480 and 320x240. */
@RunWith(RobolectricTestRunner.class)
public class VideoSizeTest {

    @Test
    public void videoSizeIsCappedByTheWifiSpeedThenFittedToTheCamera() {
        YYDVideoServer server = YYDVideoServer.getInstance();
        MeetingInfo info = server.getMeetingInfo();

        server.setVideoParam(new Size(1280, 720), VideoParam.FRAMERATE_HIGH, VideoParam.BITRATE_MEDIUM);
        // Without a Wi-Fi link the request for 1280x720 comes down to 320x240, at 30 fps and
        // 128000 bit/s.
        assertVideo(info, 320, 240, 30, 128000); // no Wi-Fi link: the slowest size

        WifiInfo wifi = Shadow.newInstanceOf(WifiInfo.class);
        shadowOf(wifi).setLinkSpeed(300);
        WifiManager manager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The shadow WifiManager now reports this WifiInfo, so the next setVideoParam sees a 300
        // Mbps link.
        shadowOf(manager).setConnectionInfo(wifi);
        server.setVideoParam(new Size(1280, 720), VideoParam.FRAMERATE_LOW, VideoParam.BITRATE_HIGH);
        assertVideo(info, 640, 480, 15, 1024000); // the camera's largest below 1280x720

        shadowOf(wifi).setLinkSpeed(2402); // above 2147 Mbps, past an int's bit/s
        // The result must equal the 300 Mbps case.
        server.setVideoParam(new Size(1280, 720), VideoParam.FRAMERATE_LOW, VideoParam.BITRATE_HIGH);
        assertVideo(info, 640, 480, 15, 1024000);
    }

    @Test
    public void videoParamMatchesExactlyThenBySideThenByArea() {
        // 640x480 is in the table, so it matches exactly; with 1 and 2 as the last arguments it
        // gives 20 fps and 1024000 bit/s.
        assertParam(VideoParam.getVideoParam(640, 480, 1, 2), 640, 480, 20, 1024000);
        // 1280x600 has no exact entry, and the matching width 1280 picks 1280x720.
        assertParam(VideoParam.getVideoParam(1280, 600, 0, 0), 1280, 720, 10, 1024000);
        // 800x600 (area 480000) matches no side. 640x480 (307200) is nearer by area than 1280x720
        // (921600), so it is chosen.
        assertParam(VideoParam.getVideoParam(800, 600, 0, 0), 640, 480, 15, 256000);
        // A tiny size and the out-of-range values 7 and -1 still yield a full parameter set:
        // 320x240 at 10 fps and 64000 bit/s.
        assertParam(VideoParam.getVideoParam(100, 100, 7, -1), 320, 240, 10, 64000);
    }

    private static void assertVideo(MeetingInfo info, int width, int height, int frameRate, int bitRate) {
        // Compares all four values as one string, so a failure shows every field at once.
        assertEquals(width + "x" + height + "@" + frameRate + "/" + bitRate,
                info.VideoWidth + "x" + info.VideoHeight + "@" + info.FrameRate + "/" + info.BitRate);
    }

    private static void assertParam(VideoParam param, int width, int height, int frameRate, int bitRate) {
        assertEquals(width + "x" + height + "@" + frameRate + "/" + bitRate,
                param.VideoWidth + "x" + param.VideoHeight + "@" + param.FrameRate + "/" + param.Bitrate);
    }
}
