package com.stericson.RootTools;

import com.stericson.RootTools.execution.Shell;

import java.io.File;

/*
 * Stand-in for the RootTools library (com.stericson.RootTools), which no reachable registry serves:
 * finds an su binary on the PATH and hands out a shell that runs commands, as root through su or
 * as the app through sh.
 */
public class RootTools {

	public static boolean isRootAvailable() {
		String path = System.getenv("PATH");
		if (path == null) return false;
		for (String dir : path.split(File.pathSeparator)) {
			if (new File(dir, "su").exists()) return true;
		}
		return false;
	}

	/**
	 * Opens nothing and cannot fail here; the library starts the shell and can throw.
	 */
	public static Shell getShell(boolean root) {
		return new Shell(root);
	}
}
