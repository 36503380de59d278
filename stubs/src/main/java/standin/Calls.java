package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in helper shared by the stand-ins in stubs/: each call a stand-in is given is printed and
 * kept here, as "Name.method(arg, arg)", so a run shows it and a test can read it.
 */
public class Calls {
	public static final List<String> all = new ArrayList<String>();

	public static void record(String call, Object... args) {
		StringBuilder sb = new StringBuilder(call).append('(');
		for (int i = 0; i < args.length; i++) {
			sb.append(i == 0 ? "" : ", ").append(args[i]);
		}
		String line = sb.append(')').toString();
		all.add(line);
		System.out.println(line);
	}
}
