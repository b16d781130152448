/*
 * Stand-in for the Jinzhi (Wiscom) identity-server client SDK (a vendor jar no registry serves):
 * only the members this service calls. The factory reads the client properties file that the
 * caller names (ice_client.properties): identity.server.url is the identity server, e.g. the
 * stand-in in stubs/CampusAppServer.java (/ice).
 */
package com.wiscom.is;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class IdentityFactory {

	private final IdentityManager manager;

	private IdentityFactory(IdentityManager manager) {
		this.manager = manager;
	}

	public static IdentityFactory createFactory(String propertiesPath) throws IOException {
		Properties properties = new Properties();
		// a path inside a jar (what URL.getPath() gives for a packaged resource) is read through a jar: URL
		try (InputStream in = Files.isRegularFile(Paths.get(propertiesPath)) ? Files.newInputStream(Paths.get(propertiesPath))
			: new URL("jar:" + propertiesPath).openStream()) {
			properties.load(in);
		}
		String server = properties.getProperty("identity.server.url");
		if (server == null || server.trim().isEmpty()) {
			throw new IOException("identity.server.url is missing in " + propertiesPath);
		}
		return new IdentityFactory(new IdentityManager(server.trim().replaceAll("/+$", "")));
	}

	public IdentityManager getIdentityManager() {
		return manager;
	}
}
