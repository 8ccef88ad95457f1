// Stand-in for the gomobile runtime (go.Seq) that the native core's Java bindings call. The
// real one loads the Go library and counts the references that Go holds to Java proxies, to free
// Go objects when their proxies go; here the core is a Robolectric shadow (stubs/robolectric)
// with no Go objects, so there is nothing to load or to count.
package go;

public final class Seq {
	private Seq() {}

	/** Makes sure the runtime is set up; bound packages call it from their static initializers. */
	public static void touch() {}

	/** A Java object that stands for an object living on the Go side. */
	public interface Proxy {
		int incRefnum();
	}

	/** Go holds one more reference through proxy p. */
	public static void incGoRef(int refnum, Proxy p) {}

	/** Ties the Go object refnum to its proxy. */
	public static void trackGoRef(int refnum, Proxy p) {}
}
