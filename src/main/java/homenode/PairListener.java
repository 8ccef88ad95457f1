package homenode;

/**
 * Callback invoked by the native core when a peer pairs.
 */
public interface PairListener {
	/**
	 * Called from the native side with the paired peer's ID and device name.
	 */
	void onPaired(String peerID, String deviceName);
}
