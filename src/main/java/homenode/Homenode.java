package homenode;

import go.Seq;

/**
 * Loading this class touches Seq first, then runs _init, so the shared bridge is ready before this
 * package's native setup.
 */
public abstract class Homenode {
	static { Seq.touch(); _init(); }
	
	private Homenode() {} // uninstantiable
	
	// touch is called from other bound packages to initialize this package
	public static void touch() {}
	
	private static native void _init();
	
	/**
	 * CoreVersion is the version of the native core.
	 */
	public static final String CoreVersion = "0.3.0";
	
	public static native String sanitizeFileName(String name);
	
	/**
	 * Counterpart of setMaxFileSize, whose argument is in bytes.
	 */
	public static native long maxFileSize();
	
	public static native void setMaxFileSize(long bytes);
	
	/**
	 * Registers the listener notified when a peer pairs.
	 */
	public static native void setPairListener(PairListener l);
	
	/**
	 * Registers the listener for host events.
	 */
	public static native void setListener(EventListener l);
	
	/**
	 * NewPairToken generates a fresh pair token.
	 */
	public static native String newPairToken();
	
	/**
	 * PairTokenExpiresMs returns the expiry time of the current pair token,
	 * in milliseconds.
	 */
	public static native long pairTokenExpiresMs();
	
	/**
	 * ClearPairToken clears the current pair token.
	 */
	public static native void clearPairToken();
	
	/**
	 * SetClientDataDir sets the directory where the client persists its state.
	 */
	public static native void setClientDataDir(String dir);
	
	public static native String listPaired();
	
	public static native boolean isPaired(String peerID);
	
	/**
	 * RemovePaired removes the named peer from the local paired list and
	 * reports whether it was removed.
	 */
	public static native boolean removePaired(String peerID);
	
	/**
	 * LastPairEvent returns the most recent pairing event.
	 */
	public static native String lastPairEvent();
	
	/**
	 * Pair pairs with a host using the given pair token.
	 */
	public static native String pair(String host, String token, String peerDeviceName) throws Exception;
	
	/**
	 * SendFile sends a file to the named peer.
	 */
	public static native String sendFile(String targetPeerID, String path) throws Exception;
	
	public static native String clientPeerID();
	
	/**
	 * SetTimeZone sets the time zone used by the core.
	 */
	public static native void setTimeZone(String zoneId, long offsetSeconds);
	
	/**
	 * IsRunning reports whether a host instance is currently active.
	 */
	public static native boolean isRunning();
	
	/**
	 * StartHost starts the HomeNode host.
	 */
	public static native String startHost(String deviceName, long downloadDirHandle) throws Exception;
	
	/**
	 * HostInfo returns information about the running host.
	 */
	public static native String hostInfo();
	
	/**
	 * PollLog returns the log lines after the given cursor.
	 */
	public static native String pollLog(long cursor);
	
	/**
	 * LogCount returns the total number of log entries seen so far.
	 */
	public static native long logCount();
	
	/**
	 * Counterpart of startHost; isRunning reports whether a host is active.
	 */
	public static native void stopHost();
	
	/**
	 * SendMessage posts a text payload to the named peer.
	 */
	public static native String sendMessage(String targetPeerID, String text) throws Exception;
	
	/**
	 * Stands in for an EventListener that lives on the native side; onEvent calls go to the object
	 * identified by refnum.
	 */
	private static final class proxyEventListener implements Seq.Proxy, EventListener {
		private final int refnum;
		
		/**
		 * Adds a native reference each time the proxy is passed back, and returns the same refnum.
		 */
		@Override public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}
		
		/**
		 * Registers this proxy with Seq under refnum, tying the native object's lifetime to this
		 * proxy.
		 */
		proxyEventListener(int refnum) {
			this.refnum = refnum;
			Seq.trackGoRef(refnum, this);
		}
		
		@Override public native void onEvent(String eventJSON);
	}
	
	/**
	 * Same scheme as proxyEventListener, for a native PairListener.
	 */
	private static final class proxyPairListener implements Seq.Proxy, PairListener {
		private final int refnum;
		
		@Override public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}
		
		proxyPairListener(int refnum) {
			this.refnum = refnum;
			Seq.trackGoRef(refnum, this);
		}
		
		@Override public native void onPaired(String peerID, String deviceName);
	}
	
}
