/*
 * Stand-in for webMethods Integration Server's Package, a host program that no registry serves;
 * only the member this library calls. Not packaged: the real server supplies it.
 */
package com.wm.app.b2b.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Package {
	private static final Pattern versionEntry = Pattern.compile("<value name=\"version\">(.*?)</value>");

	private final File folder;

	Package(File folder) {
		this.folder = folder;
	}

	/**
	 * The version entry of the package's manifest.v3, or null when it has none.
	 */
	public String getVersion() {
		try {
			byte[] manifest = Files.readAllBytes(new File(folder, "manifest.v3").toPath());
			Matcher matcher = versionEntry.matcher(new String(manifest, StandardCharsets.UTF_8));
			return matcher.find() ? matcher.group(1) : null;
		} catch (IOException e) {
			return null;
		}
	}
}
