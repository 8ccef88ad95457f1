// Stand-in for the gomobile runtime (go.Seq) that the native core's Java bindings call. The
// real one loads the Go library and counts the references that Go holds to Java objects; here
// the core is replaced by a Robolectric shadow (stubs/robolectric), so the counts are only kept.
package go;

import java.util.IdentityHashMap;
import java.util.Map;

public final class Seq {
	private static final Map<Object, Integer> goRefs = new IdentityHashMap<>();

	private Seq() {}

	/** Makes sure the runtime is set up; bound packages call it from their static initializers. */
	public static void touch() {}

	/** A Java object that stands for an object living on the Go side. */
	public interface Proxy {
		int incRefnum();
	}

	/** Counts one more Go reference held through proxy p. */
	public static synchronized void incGoRef(int refnum, Proxy p) {
		goRefs.merge(p, 1, Integer::sum);
	}

	/** Ties the Go object refnum to its proxy. */
	public static synchronized void trackGoRef(int refnum, Proxy p) {
		goRefs.putIfAbsent(p, 0);
	}
}
