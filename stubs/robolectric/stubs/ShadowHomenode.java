// Stand-in for the app's native core (a Go library behind homenode.Homenode): a Robolectric
// shadow, registered in robolectric.properties, that does the core's work in Java. A host
// listens on TCP port 4001; a remote pairs with it and sends it messages and files. Peer IDs are
// Ed25519 libp2p IDs. One request a connection: the host first sends its peer ID, the remote
// its request, the host a reply (ok + text).
package stubs;

import homenode.Homenode;
import homenode.PairListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps all core state in static fields behind the class lock, and needs setClientDataDir before
 * startHost or clientPeerID can make peer IDs or keep the paired list. startHost binds the port
 * and starts a daemon thread in serve, which takes one connection at a time with a 10-second read
 * timeout and hands the request to handle. A pair request is accepted only with the unexpired
 * token from newPairToken, which lasts five minutes; msg and file requests are accepted only from
 * a peer already in paired.json, and each one updates that peer's last_seen. A refusal is thrown
 * as an IllegalArgumentException and sent back as a false flag and its reason. On the remote side,
 * pair, sendMessage and sendFile all go through request, which tries each address line in turn
 * until one answers. reset stops the host and clears the log, token, listener and size limit, but
 * keeps the data dir and its files, so stored IDs and pairings outlive it.
 */
@Implements(Homenode.class)
public class ShadowHomenode {
	static final int PORT = 4001;
	static final long TOKEN_MS = 5 * 60 * 1000;
	private static final String B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
	private static final SecureRandom random = new SecureRandom();

	private static final List<String> log = new ArrayList<>();
	private static ZoneId zone = ZoneId.systemDefault();
	private static File dataDir;
	private static long maxFileSize = Long.MAX_VALUE;
	private static PairListener pairListener;
	private static ServerSocket server;
	private static String hostId = "";
	private static String token;
	private static long tokenExpires;
	private static String lastPairEvent = "";

	/** Stops the host and forgets the state, as a new process would; tests call it after each. */
	public static synchronized void reset() {
		stopHost();
		log.clear();
		token = null;
		lastPairEvent = "";
		pairListener = null;
		maxFileSize = Long.MAX_VALUE;
	}

	@Implementation
	protected static void setTimeZone(String zoneId, long offsetSeconds) {
		try {
			zone = ZoneId.of(zoneId);
		} catch (RuntimeException e) {
			zone = ZoneOffset.ofTotalSeconds((int) offsetSeconds);
		}
	}

	@Implementation
	protected static synchronized void setClientDataDir(String dir) {
		dataDir = new File(dir);
		dataDir.mkdirs();
	}

	@Implementation
	protected static synchronized void setMaxFileSize(long bytes) {
		maxFileSize = bytes;
	}

	@Implementation
	protected static synchronized void setPairListener(PairListener l) {
		pairListener = l;
	}

	@Implementation
	protected static String sanitizeFileName(String name) {
		String last = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		String safe = last.replaceAll("[\\x00-\\x1f<>:\"|?*]", "_").trim();
		return safe.isEmpty() || safe.matches("\\.+") ? "file" : safe;
	}

	@Implementation
	protected static synchronized String clientPeerID() {
		return dataDir == null ? "" : peerId("client.id");
	}

	/** The peer ID kept in the data dir's file, made from a new Ed25519 key the first time. */
	private static String peerId(String file) {
		File f = new File(dataDir, file);
		try {
			if (f.exists()) return Files.readString(f.toPath());
			byte[] x509 = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded();
			byte[] multihash = new byte[38];
			System.arraycopy(new byte[] {0x00, 0x24, 0x08, 0x01, 0x12, 0x20}, 0, multihash, 0, 6);
			System.arraycopy(x509, x509.length - 32, multihash, 6, 32);
			String id = base58(multihash);
			Files.writeString(f.toPath(), id);
			return id;
		} catch (Exception e) {
			throw new IllegalStateException("peer ID: " + e.getMessage(), e);
		}
	}

	private static String base58(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (BigInteger n = new BigInteger(1, bytes); n.signum() > 0; ) {
			BigInteger[] qr = n.divideAndRemainder(BigInteger.valueOf(58));
			out.append(B58.charAt(qr[1].intValue()));
			n = qr[0];
		}
		for (int i = 0; i < bytes.length && bytes[i] == 0; i++) out.append('1');
		return out.reverse().toString();
	}

	private static synchronized void log(String line) {
		log.add(DateTimeFormatter.ofPattern("HH:mm:ss").withZone(zone).format(Instant.now()) + " " + line);
	}

	@Implementation
	protected static synchronized String pollLog(long cursor) {
		return String.join("\n", log.subList((int) Math.min(cursor, log.size()), log.size()));
	}

	// ---- host ----

	@Implementation
	protected static synchronized String startHost(String deviceName, long downloadDirHandle) throws Exception {
		if (server != null) return hostId;
		if (dataDir == null) throw new IllegalStateException("no data dir set");
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		try {
			s.bind(new InetSocketAddress(PORT));
		} catch (IOException e) {
			s.close();
			log("host failed: " + e.getMessage());
			throw new IOException("listen on port " + PORT + ": " + e.getMessage(), e);
		}
		server = s;
		hostId = peerId("host.id");
		Thread t = new Thread(() -> serve(s), "homenode-host");
		t.setDaemon(true);
		t.start();
		log("host " + deviceName + " started as " + hostId + " on port " + PORT);
		return hostId;
	}

	@Implementation
	protected static synchronized void stopHost() {
		if (server == null) return;
		try {
			server.close();
		} catch (IOException ignored) {
		}
		server = null;
		hostId = "";
		log("host stopped");
	}

	@Implementation
	protected static synchronized boolean isRunning() {
		return server != null;
	}

	@Implementation
	protected static synchronized String hostInfo() {
		return server == null ? "" : hostId + "\nport " + PORT + "\npaired " + paired().length();
	}

	@Implementation
	protected static synchronized String newPairToken() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder t = new StringBuilder();
		for (int bit = 0; bit < b.length * 8; bit += 5) { // base32, lowercase, no padding
			int v = 0;
			for (int i = bit; i < bit + 5; i++) v = v << 1 | (i < b.length * 8 ? b[i / 8] >> (7 - i % 8) & 1 : 0);
			t.append("abcdefghijklmnopqrstuvwxyz234567".charAt(v));
		}
		token = t.toString();
		tokenExpires = System.currentTimeMillis() + TOKEN_MS;
		return token;
	}

	@Implementation
	protected static synchronized long pairTokenExpiresMs() {
		return token != null && System.currentTimeMillis() < tokenExpires ? tokenExpires : 0;
	}

	@Implementation
	protected static synchronized void clearPairToken() {
		token = null;
	}

	private static void serve(ServerSocket s) {
		while (!s.isClosed()) {
			try (Socket c = s.accept()) {
				c.setSoTimeout(10_000);
				DataInputStream in = new DataInputStream(c.getInputStream());
				DataOutputStream out = new DataOutputStream(c.getOutputStream());
				out.writeUTF(hostId);
				String reply;
				try {
					reply = handle(in.readUTF(), in, out);
				} catch (IllegalArgumentException e) {
					log("refused: " + e.getMessage());
					out.writeBoolean(false);
					out.writeUTF(e.getMessage());
					continue;
				}
				out.writeBoolean(true);
				out.writeUTF(reply);
			} catch (IOException e) {
				if (!s.isClosed()) log("connection failed: " + e.getMessage());
			}
		}
	}

	/** Serves one request; an IllegalArgumentException is a refusal, sent back as its reason. */
	private static String handle(String op, DataInputStream in, DataOutputStream out) throws IOException {
		if (op.equals("pair")) {
			String tok = in.readUTF(), id = in.readUTF(), name = in.readUTF();
			PairListener l;
			synchronized (ShadowHomenode.class) {
				if (pairTokenExpiresMs() == 0 || !tok.equals(token)) throw new IllegalArgumentException("invalid or expired pair token");
				long now = System.currentTimeMillis();
				JSONArray list = paired();
				int i = indexOf(list, id);
				if (i >= 0) list.remove(i);
				list.put(device(id, name, now));
				savePaired(list);
				lastPairEvent = now + "\t" + id + "\t" + name;
				l = pairListener;
			}
			log("paired " + name + " (" + id + ")");
			if (l != null) l.onPaired(id, name);
			return "paired with " + hostId;
		}
		String id = in.readUTF();
		String name = seen(id);
		if (op.equals("msg")) {
			String text = in.readUTF();
			log("message from " + name + ": " + text);
			return "received \"" + text + "\" (" + text.getBytes(StandardCharsets.UTF_8).length + " bytes)";
		}
		if (!op.equals("file")) throw new IllegalArgumentException("unknown request " + op);
		String file = sanitizeFileName(in.readUTF());
		long size = in.readLong();
		long max;
		synchronized (ShadowHomenode.class) {
			max = maxFileSize;
		}
		if (size > max) throw new IllegalArgumentException("file too large: " + size + " bytes, limit " + max);
		out.writeBoolean(true); // go on: send the bytes
		File dir = new File(dataDir, "received");
		dir.mkdirs();
		try (OutputStream f = new FileOutputStream(new File(dir, file))) {
			copy(in, f, size);
		}
		log("file from " + name + ": " + file + " (" + size + " bytes)");
		return "saved " + file + " (" + size + " bytes)";
	}

	/** The name of a paired peer, whose last_seen is updated; a refusal when it is not paired. */
	private static synchronized String seen(String id) {
		JSONArray list = paired();
		int i = indexOf(list, id);
		if (i < 0) throw new IllegalArgumentException("not paired: " + id);
		JSONObject d = list.optJSONObject(i);
		try {
			d.put("last_seen", System.currentTimeMillis());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		savePaired(list);
		return d.optString("name");
	}

	private static void copy(InputStream in, OutputStream out, long size) throws IOException {
		byte[] buf = new byte[64 * 1024];
		for (long left = size; left > 0; ) {
			int n = in.read(buf, 0, (int) Math.min(buf.length, left));
			if (n < 0) throw new IOException("connection closed after " + (size - left) + " bytes");
			out.write(buf, 0, n);
			left -= n;
		}
	}

	// ---- paired devices, kept in the data dir ----

	private static JSONObject device(String id, String name, long now) {
		try {
			return new JSONObject().put("id", id).put("name", name).put("added", now).put("last_seen", now);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONArray paired() {
		try {
			File f = new File(dataDir, "paired.json");
			return f.exists() ? new JSONArray(Files.readString(f.toPath())) : new JSONArray();
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("paired list: " + e.getMessage(), e);
		}
	}

	private static void savePaired(JSONArray list) {
		try {
			Files.writeString(new File(dataDir, "paired.json").toPath(), list.toString());
		} catch (IOException e) {
			throw new IllegalStateException("paired list: " + e.getMessage(), e);
		}
	}

	private static int indexOf(JSONArray list, String id) {
		for (int i = 0; i < list.length(); i++) {
			if (id.equals(list.optJSONObject(i).optString("id"))) return i;
		}
		return -1;
	}

	@Implementation
	protected static synchronized String listPaired() {
		return paired().toString();
	}

	@Implementation
	protected static synchronized boolean isPaired(String peerID) {
		return indexOf(paired(), peerID) >= 0;
	}

	@Implementation
	protected static synchronized boolean removePaired(String peerID) {
		JSONArray list = paired();
		int i = indexOf(list, peerID);
		if (i < 0) return false;
		list.remove(i);
		savePaired(list);
		log("revoked " + peerID);
		return true;
	}

	@Implementation
	protected static synchronized String lastPairEvent() {
		return lastPairEvent;
	}

	// ---- remote ----

	@Implementation
	protected static String pair(String host, String token, String peerDeviceName) throws Exception {
		return request(host, "pair", out -> {
			out.writeUTF(token);
			out.writeUTF(clientPeerID());
			out.writeUTF(peerDeviceName);
		}, null);
	}

	@Implementation
	protected static String sendMessage(String targetPeerID, String text) throws Exception {
		return request(targetPeerID, "msg", out -> {
			out.writeUTF(clientPeerID());
			out.writeUTF(text);
		}, null);
	}

	@Implementation
	protected static String sendFile(String targetPeerID, String path) throws Exception {
		File f = new File(path);
		return request(targetPeerID, "file", out -> {
			out.writeUTF(clientPeerID());
			out.writeUTF(f.getName());
			out.writeLong(f.length());
		}, out -> Files.copy(f.toPath(), out));
	}

	private interface Body {
		void write(DataOutputStream out) throws IOException;
	}

	/**
	 * Sends one request to the first address of targets (multiaddrs, one a line; /ip4 or /ip6 with
	 * /tcp) that answers, checking its peer ID against a /p2p/ suffix. A body comes after the
	 * host's go-ahead. Returns the host's reply; a refusal throws with the host's reason.
	 */
	private static String request(String targets, String op, Body head, Body body) throws Exception {
		Exception last = null;
		for (String addr : targets.split("\n")) {
			String[] p = addr.trim().split("/");
			if (p.length < 5 || !(p[1].equals("ip4") || p[1].equals("ip6")) || !p[3].equals("tcp")) continue;
			String want = p.length >= 7 && p[5].equals("p2p") ? p[6] : null;
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(p[2], Integer.parseInt(p[4])), 5000);
				s.setSoTimeout(30_000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				String id = in.readUTF();
				if (want != null && !want.equals(id)) throw new IOException("peer ID mismatch: " + addr.trim() + " is " + id);
				out.writeUTF(op);
				head.write(out);
				out.flush();
				if (body != null) {
					if (!in.readBoolean()) throw new Exception(in.readUTF());
					body.write(out);
					out.flush();
				}
				boolean ok = in.readBoolean();
				String reply = in.readUTF();
				if (!ok) throw new Exception(reply);
				return reply;
			} catch (IOException | NumberFormatException e) {
				last = e;
			}
		}
		if (last == null) throw new Exception("no /ip4 or /ip6 TCP address in: " + targets.trim());
		throw new Exception("no host reachable: " + last.getMessage(), last);
	}
}
