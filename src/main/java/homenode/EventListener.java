package homenode;

/**
 * Callback invoked by the native core with an event payload.
 */
public interface EventListener {
	/**
	 * Called from the native side; the whole payload arrives as one string.
	 */
	void onEvent(String eventJSON);
}
