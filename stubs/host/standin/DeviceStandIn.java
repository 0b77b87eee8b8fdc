/*
 * Stand-in for the Bluetooth (SPP) road-alert device the app drives, and for the phone's part that
 * joins it to the app through Robolectric's Bluetooth shadows.
 *
 * The device keeps real state: its mode, firmware a.b.c.d, DB version y/m/d N, the 20 settings
 * bytes (frame offsets 24-43), serial number, car info (position, height, satellites, distance,
 * speed, time), whether its mode has self-built POIs to clear, and the file being written by a
 * file transfer. It reads the app's request frames (A0 A2 | len | CRC32 | type sub msgType params
 * | B0 B3) from the app's socket and writes reply frames to it, checked and built with the app's
 * own CRCCal and CommandMethod: 6/0 status and versions, 6/1 settings (what 7/1 last wrote), 6/2
 * car info, 6/3 serial number, 6/4 clear self-built POIs (ACK, or NACK 5 "unsupported" where its
 * mode has none), 7/1 write settings, and 7/0 file transfer (OPEN, INFO with the stored file point
 * for a resume, WRITE without an answer, CLOSE with the file's CRC checked; the closed file is
 * kept and its version becomes the device's). Anything else gets NACK 5.
 *
 * The phone's part: attach() gives the phone Bluetooth and turns it on, holds the app's runtime
 * permissions as granted on an earlier start (MainActivity connects only on a resume after the
 * grant), gives the device its name and MAC, makes it bonded or not, optionally saves its MAC as
 * the app's device (used with it before), and starts the device's radio: it answers discovery
 * (ACTION_FOUND, then ACTION_DISCOVERY_FINISHED) and createBond (ACTION_BOND_STATE_CHANGED), and
 * takes the RFCOMM links the app connects. Link, a BluetoothDevice shadow, gives each RFCOMM
 * socket to this device its own socket (Robolectric's own hands one shared socket to every device),
 * and a connect to it fails while the device is out of range; it gives the sockets to another
 * stand-in's address (CoverStandIn) from that stand-in. A class that uses these stand-ins runs
 * with @Config(shadows = DeviceStandIn.Link.class).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import com.galrovel.gcd3000.galrovel.command.method.CRCCal;
import com.galrovel.gcd3000.galrovel.command.method.CommandMethod;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

public final class DeviceStandIn {
	public static final String NAME = "Southstar-GPS 5C21", ADDRESS = "00:1A:7D:DA:5C:21";
	private static final int ACK = 2, NACK = 3;
	private static final int UNSUPPORTED = 5, CLOSE_ERROR = 0x0D, WRITE_ERROR = 0x12;
	private static final int OPEN = 0, INFO = 1, WRITE = 3, CLOSE = 4;
	/** How long a scan the app starts runs before the phone ends it. */
	private static final long SCAN_MS = 300;
	private static final String[] APP_PERMISSIONS = { Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
			Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
			Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO };

	private static volatile DeviceStandIn current;

	private final Application app = RuntimeEnvironment.getApplication();
	private final BluetoothDevice device;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<BluetoothSocket> offered = new ArrayList<>(); // sockets the app got for this device
	private final List<BluetoothSocket> links = new ArrayList<>();
	private final Thread radio;
	private volatile boolean inRange = true, detached;

	// the device's state, guarded by this
	private int mode = 3; // below 5 the app takes it for a GCD/EDG device
	private final int[] firmware = { 1, 0, 0, 98 };
	private final int deviceType = 1;
	private boolean supportsCompress = false;
	private int dbYear = 2024, dbMonth = 12, dbDay = 31, dbNumber = 1;
	private final byte[] settings = new byte[20];
	private String serial = "SG2412000137";
	private int latitude = 25033964, longitude = 121564468, heightCm = 1200, satellites = 8; // micro-degrees, cm
	private float distance = 0, speed = 0; // m, km/h
	private int hour = 8, minute = 0, second = 0;
	private boolean clearSupported = true;
	private int selfBuiltPois = 3;
	private int openType = -1;
	private ByteArrayOutputStream partial; // the file being written
	private byte[] tail = new byte[0]; // padding after the data of the last WRITE, counted in the CRC
	private final Map<Integer, byte[]> files = new HashMap<>();
	private final Map<String, Integer> answered = new HashMap<>();
	private boolean garbleNext;
	private boolean flashFaultNext;

	private DeviceStandIn(boolean bonded, boolean saved) {
		shadowOf(app).grantPermissions(APP_PERMISSIONS);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName(NAME);
		shadowOf(device).setCreatedBond(true); // pairing succeeds when the app asks for it
		if (bonded) {
			shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
			addBonded();
		}
		if (saved) {
			app.getSharedPreferences("BLUETOOTH", Context.MODE_PRIVATE).edit().putString("bluetooth_mac", ADDRESS).commit();
		}
		factorySettings();
		radio = new Thread(this::radio, "device-radio");
		radio.setDaemon(true);
	}

	/**
	 * Turns the phone's Bluetooth on and puts the device in range: bonded to the phone or not, and
	 * its MAC saved as the app's device or not.
	 */
	public static DeviceStandIn attach(boolean bonded, boolean saved) {
		if (!(Shadow.extract(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)) instanceof Link)) {
			throw new IllegalStateException("run with @Config(shadows = DeviceStandIn.Link.class)");
		}
		DeviceStandIn d = new DeviceStandIn(bonded, saved);
		current = d;
		d.radio.start();
		return d;
	}

	/** The device goes out of range (or off): its links drop and connects to it fail. */
	public synchronized void drop() {
		inRange = false;
		for (BluetoothSocket s : offered) {
			close(s);
		}
	}

	/** Ends the device at the end of a test and waits until the app has closed its links. */
	public void detach() throws InterruptedException {
		synchronized (this) {
			detached = true;
			drop();
		}
		radio.join(5000);
		long end = System.currentTimeMillis() + 5000;
		for (BluetoothSocket s : linksNow()) {
			while (s.isConnected() && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			close(s); // a link the app left open: the device's end of it is gone
		}
		if (current == this) {
			current = null;
		}
	}

	public synchronized DeviceStandIn mode(int mode) {
		this.mode = mode;
		factorySettings();
		return this;
	}

	/** "yyyy/M/d N" */
	public synchronized DeviceStandIn dbVersion(String version) {
		String[] p = version.split("[/ ]");
		dbYear = Integer.parseInt(p[0]);
		dbMonth = Integer.parseInt(p[1]);
		dbDay = Integer.parseInt(p[2]);
		dbNumber = Integer.parseInt(p[3]);
		return this;
	}

	public synchronized DeviceStandIn serial(String serial) {
		this.serial = serial;
		return this;
	}

	/** Position in degrees, height in m, distance in m, speed in km/h, and the time. */
	public synchronized DeviceStandIn carInfo(double lat, double lng, double heightM, int satellites, float distanceM,
			float speedKmh, int hour, int minute, int second) {
		latitude = (int) Math.round(lat * 1e6);
		longitude = (int) Math.round(lng * 1e6);
		heightCm = (int) Math.round(heightM * 100);
		this.satellites = satellites;
		distance = distanceM;
		speed = speedKmh;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		return this;
	}

	public synchronized DeviceStandIn clearSupported(boolean supported) {
		clearSupported = supported;
		return this;
	}

	/** Sets one settings byte, by its frame offset (24-43). */
	public synchronized DeviceStandIn setting(int offset, int value) {
		settings[offset - 24] = (byte) value;
		return this;
	}

	/** The settings bytes of frame offsets 24-43. */
	public synchronized byte[] settings() {
		return settings.clone();
	}

	/** How many requests of this type/sub the device has answered (ACK or NACK). */
	public synchronized int answered(int type, int sub) {
		return answered.getOrDefault(type + "/" + sub, 0);
	}

	public synchronized int selfBuiltPois() {
		return selfBuiltPois;
	}

	/** The last file closed with a good CRC, by the file type of its OPEN (0 DB, 1 FW, 3 compressed DB), or null. */
	public synchronized byte[] writtenFile(int fileType) {
		byte[] f = files.get(fileType);
		return f == null ? null : f.clone();
	}

	/** Line noise: one byte of the next reply is changed after its CRC was computed. */
	public synchronized void garbleNextReply() {
		garbleNext = true;
	}

	/** Offsets 24-43 as the device leaves the factory; an M18-type device has display interface at 42. */
	private void factorySettings() {
		byte[] s = { 0, 0, 0, 2, 6, 1, 2, 0, 16, 1, 50, (byte) 250, 7, 1, 1, 0, 0, 1, 1, 0 };
		boolean m18 = mode > 5 && mode != 7;
		if (m18) {
			s[18] = 0; // display interface
			s[19] = 1; // alert mute
		}
		System.arraycopy(s, 0, settings, 0, 20);
	}

	private synchronized List<BluetoothSocket> linksNow() {
		return new ArrayList<>(links);
	}

	/** A new RFCOMM socket to the device; while it is out of range, one whose connect fails. */
	private synchronized BluetoothSocket socket() {
		BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
		if (inRange && app == RuntimeEnvironment.getApplication()) {
			offered.add(s);
		} else {
			close(s);
		}
		return s;
	}

	private static void close(BluetoothSocket s) {
		try {
			s.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The link the app connected on one of the device's sockets, if any. */
	private synchronized BluetoothSocket connectedNow() {
		for (BluetoothSocket s : offered) {
			if (s.isConnected()) {
				offered.remove(s);
				links.add(s);
				return s;
			}
		}
		return null;
	}

	private void addBonded() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
	}

	private void broadcast(Intent intent) {
		main.post(() -> app.sendBroadcast(intent));
	}

	/** The phone's side: ends the scans the app starts, reports the device found and its bonding, and takes links. */
	private void radio() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED, scanning = false;
		long scanEnd = 0;
		while (!detached) {
			if (adapter.isDiscovering() && !scanning) {
				scanning = true;
				scanEnd = System.currentTimeMillis() + SCAN_MS;
				if (inRange) {
					broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
							.putExtra(BluetoothDevice.EXTRA_NAME, NAME));
				}
			} else if (scanning && (!adapter.isDiscovering() || System.currentTimeMillis() >= scanEnd)) {
				scanning = false;
				adapter.cancelDiscovery();
				broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			}
			if (!bonded && device.getBondState() == BluetoothDevice.BOND_BONDED) {
				bonded = true;
				addBonded();
				broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
						.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
						.putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
			}
			for (BluetoothSocket s; (s = connectedNow()) != null;) {
				serve(s);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** An RFCOMM link the app connected: its own thread writes the replies, so its end ends the link. */
	private void serve(BluetoothSocket socket) {
		Thread t = new Thread(() -> session(socket), "device-link");
		t.setDaemon(true);
		t.start();
	}

	private void session(BluetoothSocket socket) {
		InputStream fromApp = shadowOf(socket).getOutputStreamSink();
		OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
		byte[] buf = new byte[0];
		try {
			while (inRange && socket.isConnected()) {
				int n = fromApp.available();
				if (n == 0) {
					Thread.sleep(5);
					continue;
				}
				int at = buf.length;
				buf = Arrays.copyOf(buf, at + n);
				at += fromApp.read(buf, at, n);
				buf = Arrays.copyOf(buf, at);
				while (true) {
					while (buf.length >= 2 && !(buf[0] == (byte) 0xA0 && buf[1] == (byte) 0xA2)) {
						buf = Arrays.copyOfRange(buf, 1, buf.length); // not the start of a frame
					}
					int size = buf.length < 4 ? Integer.MAX_VALUE : (CommandMethod.bytesToShort(buf[2], buf[3]) & 0xffff) + 6;
					if (buf.length < size) {
						break;
					}
					byte[] reply = answer(Arrays.copyOf(buf, size));
					buf = Arrays.copyOfRange(buf, size, buf.length);
					if (reply != null) {
						toApp.write(reply);
						toApp.flush();
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			// the app closed the link
		}
	}

	/** The reply to one request frame, or null for none (a damaged frame, a file WRITE). */
	private synchronized byte[] answer(byte[] f) {
		int len = f.length - 6;
		if (len < 9 || f[len + 4] != (byte) 0xB0 || f[len + 5] != (byte) 0xB3 || f[12] != 1
				|| CRCCal.CalculateCRC(Arrays.copyOfRange(f, 8, len + 4), len - 4) != (CommandMethod.bytesToInt(f[7], f[6], f[5], f[4]) & 0xffffffffL)) {
			return null; // damaged, or not a request
		}
		int type = CommandMethod.bytesToShort(f[8], f[9]), sub = CommandMethod.bytesToShort(f[10], f[11]);
		byte[] r;
		if (type == 6 && sub == 0) {
			r = frame(6, 0, ACK, 120);
			r[13] = (byte) dbYear; // the year goes low byte first
			r[14] = (byte) (dbYear >> 8);
			r[15] = (byte) dbMonth;
			r[16] = (byte) dbDay;
			put(r, 17, CommandMethod.shortToBytes((short) dbNumber));
			for (int i = 0; i < 4; i++) {
				r[55 - i] = (byte) firmware[i]; // a.b.c.d: a at 55 … d at 52
			}
			put(r, 86, CommandMethod.shortToBytes((short) mode));
			put(r, 118, CommandMethod.shortToBytes((short) deviceType));
			r[120] = (byte) (supportsCompress ? 1 : 0);
		} else if (type == 6 && sub == 1) {
			r = frame(6, 1, ACK, 43);
			put(r, 24, settings);
		} else if (type == 7 && sub == 1 && len + 4 >= 44) {
			System.arraycopy(f, 24, settings, 0, 20);
			r = frame(7, 1, ACK, 23);
		} else if (type == 6 && sub == 2) {
			r = frame(6, 2, ACK, 51);
			put(r, 25, CommandMethod.intToByteArray(latitude));
			put(r, 29, CommandMethod.intToByteArray(longitude));
			put(r, 33, CommandMethod.intToByteArray(heightCm));
			r[37] = (byte) satellites;
			put(r, 38, CommandMethod.intToByteArray(Float.floatToIntBits(distance)));
			put(r, 42, CommandMethod.intToByteArray(Float.floatToIntBits(speed)));
			put(r, 46, CommandMethod.shortToBytes((short) hour));
			put(r, 48, CommandMethod.shortToBytes((short) minute));
			put(r, 50, CommandMethod.shortToBytes((short) second));
		} else if (type == 6 && sub == 3) {
			byte[] s = serial.getBytes(StandardCharsets.US_ASCII);
			r = frame(6, 3, ACK, 23 + s.length);
			put(r, 13, CommandMethod.intToByteArray(s.length));
			put(r, 24, s);
		} else if (type == 6 && sub == 4 && clearSupported) {
			selfBuiltPois = 0;
			r = frame(6, 4, ACK, 23);
		} else if (type == 7 && sub == 0 && len + 4 >= 24) {
			r = file(f, len);
		} else {
			r = nack(type, sub, UNSUPPORTED);
		}
		if (r != null) {
			answered.merge(type + "/" + sub, 1, Integer::sum);
			seal(r);
		}
		return r;
	}

	/** 7/0: 13-14 action, 15-16 file type, 17-20 file point (CLOSE: the CRC), 21-22 data length, 24… data. */
	private byte[] file(byte[] f, int len) {
		int action = CommandMethod.bytesToShort(f[13], f[14]);
		int point = CommandMethod.bytesToInt(f[17], f[18], f[19], f[20]);
		switch (action) {
		case OPEN:
			int fileType = CommandMethod.bytesToShort(f[15], f[16]);
			if (partial == null || fileType != openType) {
				openType = fileType;
				partial = new ByteArrayOutputStream();
			}
			tail = new byte[0];
			return ack(OPEN);
		case INFO:
			byte[] have = partial == null ? new byte[0] : partial.toByteArray();
			int n = Math.min(have.length, 16);
			byte[] r = frame(7, 0, ACK, 23 + n);
			put(r, 13, CommandMethod.shortToBytes((short) INFO));
			put(r, 15, CommandMethod.intToByteArray(have.length));
			put(r, 19, CommandMethod.shortToBytes((short) n));
			put(r, 24, Arrays.copyOf(have, n));
			return r;
		case WRITE:
			int dataLen = CommandMethod.bytesToShort(f[21], f[22]) & 0xffff;
			if (partial == null || point < 0 || point > partial.size() || 24 + dataLen > len + 4) {
				return nack(7, 0, WRITE_ERROR);
			}
			byte[] before = partial.toByteArray();
			partial.reset();
			partial.write(before, 0, point);
			flashFault(f, 24, dataLen);
			partial.write(f, 24, dataLen);
			tail = Arrays.copyOfRange(f, 24 + dataLen, len + 4);
			return null;
		case CLOSE:
			if (partial == null) {
				return nack(7, 0, CLOSE_ERROR);
			}
			verifyTime();
			byte[] data = partial.toByteArray();
			byte[] checked = Arrays.copyOf(data, data.length + tail.length);
			System.arraycopy(tail, 0, checked, data.length, tail.length);
			partial = null;
			if ((CRCCal.CalculateCRC(checked, checked.length) & 0xffffffffL) != (point & 0xffffffffL)) {
				return nack(7, 0, CLOSE_ERROR);
			}
			files.put(openType, data);
			install(openType, data);
			return ack(CLOSE);
		default:
			return nack(7, 0, UNSUPPORTED);
		}
	}

	private static byte[] ack(int action) {
		byte[] r = frame(7, 0, ACK, 23);
		put(r, 13, CommandMethod.shortToBytes((short) action));
		return r;
	}

	private static byte[] nack(int type, int sub, int info) {
		byte[] r = frame(type, sub, NACK, 23);
		put(r, 13, CommandMethod.shortToBytes((short) info));
		return r;
	}

	/** A frame whose fields reach frame offset last; its payload is padded to whole words. */
	private static byte[] frame(int type, int sub, int msgType, int last) {
		int payload = (last - 8 + 1 + 3) / 4 * 4;
		byte[] r = new byte[8 + payload + 2];
		r[0] = (byte) 0xA0;
		r[1] = (byte) 0xA2;
		put(r, 2, CommandMethod.shortToBytes((short) (payload + 4)));
		put(r, 8, CommandMethod.shortToBytes((short) type));
		put(r, 10, CommandMethod.shortToBytes((short) sub));
		r[12] = (byte) msgType;
		r[r.length - 2] = (byte) 0xB0;
		r[r.length - 1] = (byte) 0xB3;
		return r;
	}

	/** Writes the CRC of the payload, low byte first, at 4-7. */
	private void seal(byte[] r) {
		long crc = CRCCal.CalculateCRC(Arrays.copyOfRange(r, 8, r.length - 2), r.length - 10);
		for (int i = 0; i < 4; i++) {
			r[4 + i] = (byte) (crc >> (8 * i));
		}
		if (garbleNext) {
			garbleNext = false;
			r[r.length - 3] ^= 0x01;
		}
	}

	private static void put(byte[] r, int offset, byte[] value) {
		System.arraycopy(value, 0, r, offset, value.length);
	}

	/** "a.b.c.d" */
	public synchronized DeviceStandIn firmware(String version) {
		String[] p = version.split("\\.");
		for (int i = 0; i < 4; i++) {
			firmware[i] = Integer.parseInt(p[i]);
		}
		return this;
	}

	public synchronized DeviceStandIn supportsCompress(boolean supports) {
		supportsCompress = supports;
		return this;
	}

	/** A flash fault: one byte of the next file WRITE is stored wrong, so that file's CRC check at CLOSE fails. */
	public synchronized void failNextFlashWrite() {
		flashFaultNext = true;
	}

	private void flashFault(byte[] f, int offset, int length) {
		if (flashFaultNext && length > 0) {
			flashFaultNext = false;
			f[offset] ^= 1;
		}
	}

	/**
	 * Checking a closed file takes the device a moment, as a real device's does (longer for larger
	 * files). The app needs it: its upload thread reports a CLOSE as sent only after writing it,
	 * and takes a CLOSE answer that came before that report for no answer to the CLOSE at all.
	 */
	private static void verifyTime() {
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** A closed file whose first line names its version ("GCD3000-DB y/m/d N", "GCD3000-FW a.b.c.d") is installed. */
	private void install(int fileType, byte[] data) {
		String head = new String(data, 0, Math.min(data.length, 64), StandardCharsets.US_ASCII).split("\n")[0];
		if (fileType != 1 && head.startsWith("GCD3000-DB")) {
			dbVersion(head.substring(11).trim());
		} else if (fileType == 1 && head.startsWith("GCD3000-FW")) {
			firmware(head.substring(11).trim());
		}
	}

	/**
	 * The phone's Bluetooth stack for a remote device: the RFCOMM sockets to this device's address
	 * are its own (none connects while no device is attached or it is out of range), and those to
	 * another stand-in's address come from that stand-in.
	 */
	@Implements(BluetoothDevice.class)
	public static class Link extends ShadowBluetoothDevice {
		private static final Map<String, Supplier<BluetoothSocket>> others = new ConcurrentHashMap<>();
		@RealObject
		private BluetoothDevice remote;

		/** The RFCOMM sockets to this address come from sockets (null: from Robolectric again). */
		static void serve(String address, Supplier<BluetoothSocket> sockets) {
			if (sockets == null) {
				others.remove(address);
			} else {
				others.put(address, sockets);
			}
		}

		@Override
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket s = standInSocket();
			return s != null ? s : super.createRfcommSocketToServiceRecord(uuid);
		}

		@Implementation
		protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
			BluetoothSocket s = standInSocket();
			return s != null ? s : Reflector.reflector(Real.class, remote).createRfcommSocket(channel);
		}

		/** A socket of the stand-in at this address; null where no stand-in stands. */
		private BluetoothSocket standInSocket() {
			Supplier<BluetoothSocket> other = others.get(remote.getAddress());
			return ADDRESS.equals(remote.getAddress()) ? socketTo() : other != null ? other.get() : null;
		}

		private static BluetoothSocket socketTo() {
			DeviceStandIn d = current;
			if (d != null) {
				return d.socket();
			}
			BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
			close(s);
			return s;
		}
	}

	@ForType(BluetoothDevice.class)
	private interface Real {
		@Direct
		BluetoothSocket createRfcommSocket(int channel) throws IOException;
	}
}
