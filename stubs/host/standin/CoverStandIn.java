/*
 * Stand-in for a "cover" accessory whose firmware the app updates over Bluetooth SPP: the JMGB
 * kind (version "JMGB" + 6 characters, XMODEM-CRC with 128-byte SOH blocks, result "Verification
 * OK" / "Verification Failed") or the HP9 kind (version "LDTW-YYMMDDVV", 1024-byte STX blocks,
 * result "Updated successfully" / "Update failed"). It joins the app through Robolectric's
 * Bluetooth shadows: it answers discovery with ACTION_FOUND, reports its bond once the app bonds,
 * and talks over the RFCOMM sockets to its own address that the app connects (DeviceStandIn.Link
 * hands them out, so a class that uses it runs with @Config(shadows = DeviceStandIn.Link.class);
 * ShadowBluetoothSocket's stream feeder and sink). It sends its version, then 'C' until the first
 * block arrives, checks each block's start byte, number, complement and CRC-16 (ACK, or NAK to
 * have it sent again), and on EOT checks the whole image: an image starts with its version text
 * and its length (4 bytes, big-endian) and the rest of the last block is 0x1A padding. A whole,
 * correct image is kept and its version becomes the cover's.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

public final class CoverStandIn {
	private static final int SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, PAD = 0x1A;
	/** How long the cover waits for the first block before it asks again with 'C'. */
	private static final long C_INTERVAL_MS = 1000;

	private final boolean hp9;
	private final BluetoothDevice device;
	private final String name;
	private final List<BluetoothSocket> offered = new ArrayList<>(); // sockets the app got for this cover
	private volatile boolean stopped;
	private Thread thread;
	private String version;
	private byte[] image = new byte[0];
	private int packets;
	private int nakBlock = -1;
	private volatile boolean versionInTwo;

	/** hp9: the HP9 kind, else the JMGB kind. */
	public CoverStandIn(boolean hp9, String name, String address, String version) {
		this.hp9 = hp9;
		this.name = name;
		this.version = version;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		if (!(Shadow.extract(device) instanceof DeviceStandIn.Link)) {
			throw new IllegalStateException("run with @Config(shadows = DeviceStandIn.Link.class)");
		}
		shadowOf(device).setName(name);
		shadowOf(device).setCreatedBond(true);
	}

	public CoverStandIn start() {
		DeviceStandIn.Link.serve(device.getAddress(), this::socket);
		thread = new Thread(this::run, "standin-cover-" + name);
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public void stop() throws InterruptedException {
		stopped = true;
		DeviceStandIn.Link.serve(device.getAddress(), null);
		thread.join(5000);
	}

	/** A new RFCOMM socket to the cover. */
	private synchronized BluetoothSocket socket() {
		BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
		offered.add(s);
		return s;
	}

	/** The link the app connected on one of the cover's sockets, if any. */
	private synchronized BluetoothSocket connectedNow() {
		for (BluetoothSocket s : offered) {
			if (s.isConnected()) {
				offered.remove(s);
				return s;
			}
		}
		return null;
	}

	public synchronized String version() {
		return version;
	}

	/** The image the cover holds from its last whole, correct update (empty before). */
	public synchronized byte[] image() {
		return image.clone();
	}

	/** Blocks received, repeats included. */
	public synchronized int packets() {
		return packets;
	}

	/** Answers the first arrival of this block number with NAK, once. */
	public synchronized void nakOnce(int block) {
		nakBlock = block;
	}

	/** Sends its version in two pieces, as a radio link may hand it over. */
	public void versionInTwo() {
		versionInTwo = true;
	}

	/** CRC-16/XMODEM: polynomial 0x1021, initial 0, no reflection, no final xor. */
	public static int crc16(byte[] b, int off, int len) {
		int crc = 0;
		for (int i = off; i < off + len; i++) {
			crc ^= (b[i] & 0xff) << 8;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xffff;
		}
		return crc;
	}

	private void run() {
		Handler main = new Handler(Looper.getMainLooper());
		boolean announced = false, bondAnnounced = false;
		while (!stopped) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter.isDiscovering() && !announced) {
				announced = true;
				Intent found = new Intent(BluetoothDevice.ACTION_FOUND)
						.putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, name);
				main.post(() -> RuntimeEnvironment.getApplication().sendBroadcast(found));
			} else if (!adapter.isDiscovering()) {
				announced = false;
			}
			boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
			if (bonded && !bondAnnounced) {
				bondAnnounced = true;
				Intent bond = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
						.putExtra(BluetoothDevice.EXTRA_DEVICE, device)
						.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE)
						.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
				main.post(() -> RuntimeEnvironment.getApplication().sendBroadcast(bond));
			}
			BluetoothSocket socket = bonded ? connectedNow() : null;
			if (socket != null) {
				try {
					session(socket);
				} catch (IOException e) {
					// the app closed the link
				}
			}
			pause(20);
		}
	}

	private void session(BluetoothSocket socket) throws IOException {
		OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
		InputStream fromApp = shadowOf(socket).getOutputStreamSink();
		int start = hp9 ? STX : SOH, size = hp9 ? 1024 : 128;
		byte[] v = (version() + "\r\n").getBytes(StandardCharsets.US_ASCII);
		if (versionInTwo) {
			send(toApp, Arrays.copyOf(v, 6));
			pause(200);
			v = Arrays.copyOfRange(v, 6, v.length);
		}
		send(toApp, v);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] block = new byte[size + 5];
		int have = 0, expected = 1;
		boolean begun = false;
		long nextC = System.currentTimeMillis() + C_INTERVAL_MS;
		while (!stopped && socket.isConnected()) {
			if (fromApp.available() == 0) {
				if (!begun && System.currentTimeMillis() >= nextC) {
					send(toApp, new byte[] {'C'});
					nextC = System.currentTimeMillis() + C_INTERVAL_MS;
				}
				pause(5);
				continue;
			}
			int b = fromApp.read();
			if (have == 0 && b == EOT) {
				send(toApp, new byte[] {ACK});
				send(toApp, finish(data.toByteArray(), size).getBytes(StandardCharsets.US_ASCII));
				begun = true;
				continue;
			}
			if (have == 0 && b != start) {
				continue; // not the start of a block
			}
			begun = true;
			block[have++] = (byte) b;
			if (have < block.length) {
				continue;
			}
			have = 0;
			int n = block[1] & 0xff;
			int crc = ((block[size + 3] & 0xff) << 8) | (block[size + 4] & 0xff);
			boolean whole = (block[2] & 0xff) == 255 - n && crc == crc16(block, 3, size);
			synchronized (this) {
				packets++;
				if (whole && n == (expected & 0xff) && nakBlock == n) {
					nakBlock = -1;
					whole = false;
				}
			}
			if (whole && n == (expected & 0xff)) {
				data.write(block, 3, size);
				expected++;
				send(toApp, new byte[] {ACK});
			} else if (whole && n == ((expected - 1) & 0xff)) {
				send(toApp, new byte[] {ACK}); // a block it already has, sent again
			} else {
				send(toApp, new byte[] {NAK});
			}
		}
	}

	/** Checks the received image; keeps it if it is whole and correct, and returns the result text. */
	private String finish(byte[] data, int size) {
		int vlen = hp9 ? 13 : 10;
		String prefix = hp9 ? "LDTW-" : "JMGB";
		boolean ok = data.length >= vlen + 4
				&& new String(data, 0, vlen, StandardCharsets.US_ASCII).startsWith(prefix);
		int length = ok ? ((data[vlen] & 0xff) << 24) | ((data[vlen + 1] & 0xff) << 16) | ((data[vlen + 2] & 0xff) << 8) | (data[vlen + 3] & 0xff) : -1;
		ok = ok && length >= vlen + 4 && length <= data.length && data.length - length < size;
		for (int i = Math.max(length, 0); ok && i < data.length; i++) {
			ok = data[i] == PAD;
		}
		if (ok) {
			synchronized (this) {
				image = Arrays.copyOf(data, length);
				version = new String(data, 0, vlen, StandardCharsets.US_ASCII);
			}
		}
		if (hp9) {
			return ok ? "Updated successfully\r\n" : "Update failed\r\n";
		}
		return ok ? "Verification OK\r\n" : "Verification Failed\r\n";
	}

	private static void send(OutputStream out, byte[] bytes) throws IOException {
		out.write(bytes);
		out.flush();
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// stop() ends the loops
		}
	}
}
