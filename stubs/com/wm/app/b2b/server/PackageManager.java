/*
 * Stand-in for webMethods Integration Server's PackageManager, a host program that no registry
 * serves; only the member this library calls. Like the server, it finds a package as the folder
 * packages/<name> under the working directory. Not packaged: the real server supplies it.
 */
package com.wm.app.b2b.server;

import java.io.File;

public class PackageManager {

	/**
	 * Returns null when the package's folder isn't there.
	 */
	public static Package getPackage(String name) {
		File folder = new File("packages", name);
		return folder.isDirectory() ? new Package(folder) : null;
	}
}
