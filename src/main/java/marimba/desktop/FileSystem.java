package marimba.desktop;

import java.io.File;

public
class FileSystem {

	/**
	 * Remove a file, or a directory and all it holds. Every caller
	 * passes false for the flag.
	 */
	public static boolean remove(File f, boolean flag) {
		String list[] = f.list();
		boolean ok = true;
		if (list != null) {
			for (int i = list.length; i-- > 0; ) {
				ok &= remove(new File(f, list[i]), flag);
			}
		}
		return f.delete() && ok;
	}

	public static boolean remove(String path) {
		return remove(new File(path), false);
	}
}
