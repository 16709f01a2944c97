package jp.co.gu3.shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game's native side: the shadows beside this class record each native callback
 * of the kits here, in order, as its name followed by its arguments.
 */
public final class NativeCalls {
	public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<Object[]>());

	static void record(String name, Object... args) {
		Object[] call = new Object[args.length + 1];
		call[0] = name;
		System.arraycopy(args, 0, call, 1, args.length);
		calls.add(call);
	}

	/** The arguments of each call of that name, in order. */
	public static List<Object[]> of(String name) {
		List<Object[]> found = new ArrayList<Object[]>();
		synchronized (calls) {
			for (Object[] call : calls) {
				if (call[0].equals(name)) {
					Object[] args = new Object[call.length - 1];
					System.arraycopy(call, 1, args, 0, args.length);
					found.add(args);
				}
			}
		}
		return found;
	}
}
