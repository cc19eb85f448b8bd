// Stands in for the device server the app reaches on UDP port 7777: acknowledges each datagram unless muted, can push an alarm.
package host;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class UdpPeer {
	private final DatagramSocket sock;
	private volatile SocketAddress last;
	/** While set, datagrams are taken but not acknowledged (a lost reply). */
	public volatile boolean mute;

	private UdpPeer(int port) throws IOException {
		sock = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(this::run, "udp-peer");
		t.setDaemon(true);
		t.start();
	}

	public static UdpPeer start(int port) throws IOException {
		return new UdpPeer(port);
	}

	/** Sends an unprompted datagram (an alarm) to the last client heard from. */
	public void push(byte[] b) throws IOException {
		sock.send(new DatagramPacket(b, b.length, last));
	}

	public void stop() {
		sock.close();
	}

	private void run() {
		byte[] buf = new byte[2048];
		while (!sock.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				sock.receive(p);
				last = p.getSocketAddress();
				if (mute) continue;
				byte[] ack = new byte[p.getLength() + 1];
				ack[0] = 0x06;
				System.arraycopy(buf, 0, ack, 1, p.getLength());
				sock.send(new DatagramPacket(ack, ack.length, p.getSocketAddress()));
			} catch (IOException e) {
				// closed by stop(), or a send that failed: go on with the next datagram
			}
		}
	}
}
