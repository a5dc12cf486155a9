// Stand-in for the platform's URL settings: rebrand_URL is the folder (ending with a separator) that holds the engine's data files.
package com.adventnet.workengine.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class URLUtil {

	private static final Logger LOGGER = Logger.getLogger(URLUtil.class.getName());

	/** System property that names the folder; without it the "rebrand" folder of the class path is used. */
	public static final String REBRAND_DIR_PROPERTY = "workengine.rebrand.dir";
	private static final String RESOURCE_DIR = "rebrand";

	public static final String rebrand_URL = locate();

	private static String locate() {
		String dir = System.getProperty(REBRAND_DIR_PROPERTY);
		if (dir == null) {
			dir = fromClassPath();
		}
		if (dir == null) {
			dir = new File(RESOURCE_DIR).getAbsolutePath();
		}
		return dir.endsWith(File.separator) ? dir : dir + File.separator;
	}

	/** The class path folder itself, or a copy of it in a temporary folder when it sits in a jar. */
	private static String fromClassPath() {
		URL url = URLUtil.class.getClassLoader().getResource(RESOURCE_DIR + "/");
		if (url == null) {
			return null;
		}
		try {
			if ("file".equals(url.getProtocol())) {
				return Paths.get(url.toURI()).toString();
			}
			URLConnection connection = url.openConnection();
			if (connection instanceof JarURLConnection) {
				return extract(((JarURLConnection) connection).getJarFile());
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not open the data folder " + url, e);
		}
		return null;
	}

	private static String extract(JarFile jar) throws IOException {
		Path target = Files.createTempDirectory("workengine-rebrand");
		String prefix = RESOURCE_DIR + "/";
		Enumeration<JarEntry> entries = jar.entries();
		while (entries.hasMoreElements()) {
			JarEntry entry = entries.nextElement();
			if (!entry.getName().startsWith(prefix) || entry.getName().contains("..")) {
				continue;
			}
			Path out = target.resolve(entry.getName().substring(prefix.length()));
			if (entry.isDirectory()) {
				Files.createDirectories(out);
			} else {
				Files.createDirectories(out.getParent());
				try (InputStream in = jar.getInputStream(entry)) {
					Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return target.toString();
	}
}
