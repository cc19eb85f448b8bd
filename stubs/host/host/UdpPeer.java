// Stands in for the device server the app reaches on UDP port 7777: acknowledges each datagram.
package host;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UdpPeer {
	private final DatagramSocket sock;

	private UdpPeer(int port) throws IOException {
		sock = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(this::run, "udp-peer");
		t.setDaemon(true);
		t.start();
	}

	public static UdpPeer start(int port) throws IOException {
		return new UdpPeer(port);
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
