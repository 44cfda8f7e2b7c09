/*
 * Performs one SNTP exchange over UDP port 123 and keeps the result as a pair: the estimated
 * network time in Unix milliseconds, and the elapsed-realtime reading taken when the reply
 * arrived. queryServer fills a 48-byte request, stamps the local wall-clock time at offset 40,
 * sends it, and reads the reply into the same buffer. readTimeMillis converts the reply's
 * originate, receive and transmit timestamps from NTP format. The clock offset is the average of
 * the two one-way differences. Callers read ntpTime and ntpTimeRef after queryServer returns true.
 */
package app.media;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SntpClient {

    public long ntpTime;
    public long ntpTimeRef;

    public boolean queryServer(String serverName, int timeout) {

        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(serverName);
            byte[] buffer = new byte[48];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, 123);
            buffer[0] = 27; // LI = 0, VN = 3, Mode = 3 (client)
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, 40, requestTime); // Transmit Timestamp
            socket.send(request);
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            // The reply's wall-clock time is derived from the monotonic elapsed delta, so a
            // wall-clock change during the exchange does not skew it.
            long responseTime = requestTime + (responseTicks - requestTicks);
            long originateTime = readTimeMillis(buffer, 24);
            long receiveTime = readTimeMillis(buffer, 32);
            long transmitTime = readTimeMillis(buffer, 40); // Transmit time on server

            long roundTripTime = responseTicks - requestTicks - (transmitTime - receiveTime);
            // For example, originate 1000, receive 1600, transmit 1610 and response 1030 give (600
            // + 580) / 2 = 590, so the local clock is about 590 ms behind.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            ntpTime = responseTime + clockOffset;
            ntpTimeRef = responseTicks;

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    public long getNtpTime() {
        return ntpTime;
    }

    public long getNtpTimeRef() {
        return ntpTimeRef;
    }

    public final long readTimestamp(byte[] buffer, int offset) {

        byte b0 = buffer[offset];
        byte b1 = buffer[offset + 1];
        byte b2 = buffer[offset + 2];
        byte b3 = buffer[offset + 3];

        // Each byte is read as unsigned 0 to 255, so a byte of -1 becomes 0x7F + 0x80 = 255.
        int v0 = ((b0 & 0x80) == 0x80) ? (b0 & 0x7F) + 0x80 : b0;
        int v1 = ((b1 & 0x80) == 0x80) ? (b1 & 0x7F) + 0x80 : b1;
        int v2 = ((b2 & 0x80) == 0x80) ? (b2 & 0x7F) + 0x80 : b2;
        int v3 = ((b3 & 0x80) == 0x80) ? (b3 & 0x7F) + 0x80 : b3;

        // Big-endian unsigned 32-bit value, held in a long so that it cannot go negative.
        return ((long) v0 << 24) + ((long) v1 << 16) + ((long) v2 << 8) + (long) v3;
    }

    public final long readTimeMillis(byte[] buffer, int offset) {
        long seconds = readTimestamp(buffer, offset);
        long fraction = readTimestamp(buffer, offset + 4);
        // The fraction counts 2^32 parts of a second, so 0x80000000 gives 500 ms. Subtracting the
        // 1900-to-1970 seconds yields Unix milliseconds.
        return (seconds - 0x83AA7E80L) * 1000L + fraction * 1000L / 0x100000000L;
    }

    public final void writeTimestamp(byte[] buffer, int offset, long timeMillis) {

        long seconds = timeMillis / 1000L;
        long milliseconds = timeMillis - seconds * 1000L;
        seconds += 0x83AA7E80L; // seconds from 1 January 1900 to 1 January 1970
        int n = offset;
        buffer[n++] = (byte) (seconds >> 24);
        buffer[n++] = (byte) (seconds >> 16);
        buffer[n++] = (byte) (seconds >> 8);
        buffer[n++] = (byte) (seconds >> 0);

        // Scales milliseconds to 2^32 parts of a second, so 250 ms gives 0x40000000. Only its
        // upper three bytes are written.
        long fractions = milliseconds * 0x100000000L / 1000L;
        buffer[n++] = (byte) (fractions >> 24);
        buffer[n++] = (byte) (fractions >> 16);
        buffer[n++] = (byte) (fractions >> 8);

        // The lowest byte gets a random value instead of the fraction's low byte.
        buffer[n++] = (byte) (Math.random() * 255.0);
    }
}
