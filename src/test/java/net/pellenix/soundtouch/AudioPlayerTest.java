/*
 * Robolectric test that AudioPlayer writes the requested slice of a buffer to an AudioTrack,
 * reports that offset and size to its play listener, and does neither once closed.
 */
package net.pellenix.soundtouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * Copies every chunk the shadow AudioTrack receives. It is added through a static method, so
     * tearDown must remove it or it keeps collecting in later tests.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener trackListener =
            (track, data, format) -> written.write(data, 0, data.length);

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(trackListener);
    }

    @Test
    public void playsToTheTrackAndTellsItsListenerUntilClosed() {
        ShadowAudioTrack.addAudioDataListener(trackListener);
        AudioPlayer player = new AudioPlayer();
        int[] told = new int[2];
        player.setPlayListener((buffer, offset, size) -> {
            told[0] = offset;
            told[1] += size;
        });
        assertTrue(player.open());

        // Offset 2 and size 4 skip the two 9s, so only 1,2,3,4 reach the track and the listener
        // sees offset 2, size 4.
        player.play(new byte[]{9, 9, 1, 2, 3, 4}, 2, 4);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, written.toByteArray());
        assertEquals(2, told[0]);
        assertEquals(4, told[1]);

        player.close();
        // After close, play adds nothing: the track still holds 4 bytes and the listener total
        // stays 4.
        player.play(new byte[]{5, 6}, 0, 2);
        assertEquals(4, written.size());
        assertEquals(4, told[1]);
    }
}
