/*
 * Tests SntpClient with one query to an NTP server on this machine and one to an address with
 * nothing listening. It also checks the conversion between millisecond times and the 64-bit
 * timestamps of an NTP packet.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SntpClientTest {
    private final SntpClient client = new SntpClient();

    @Test
    public void queryGivesNetworkTimeFromTheServer() {
        assertTrue(client.queryServer("127.0.0.1", 2000));
        assertTrue(Math.abs(client.getNtpTime() - System.currentTimeMillis()) < 2000);
        // The two are equal because Robolectric's SystemClock moves only when the test moves it,
        // so it has not moved since the query.
        assertEquals(SystemClock.elapsedRealtime(), client.getNtpTimeRef());
    }

    @Test
    public void queryFailsWhenNothingAnswers() {
        assertFalse(client.queryServer("127.0.0.2", 300));
    }

    @Test
    public void timestampsConvertBothWays() {
        byte[] buffer = new byte[48];
        long time = 1_766_500_000_250L;
        // The timestamp goes in 8 bytes at offset 40: 4 bytes of seconds, then the fraction at
        // byte 44. For .250 s the fraction's top byte is 0.25 × 256 = 64 = 0x40. Reading it back
        // may be 1 ms off through the fraction.
        client.writeTimestamp(buffer, 40, time);
        assertEquals(0x40, buffer[44]);
        assertTrue(Math.abs(client.readTimeMillis(buffer, 40) - time) <= 1);

        byte[] high = {(byte) 0xFF, (byte) 0x80, 0x01, (byte) 0xFE};
        // The 4 bytes are read as unsigned, so 0xFF in the top byte gives the positive long
        // 0xFF8001FE, not a negative int.
        assertEquals(0xFF8001FEL, client.readTimestamp(high, 0));
    }
}
