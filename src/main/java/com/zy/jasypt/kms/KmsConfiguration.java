/*
 * Holds the KMS app id, app key, base URI, token persistor and JSON serializer. config() places
 * the instance in the static Configurator slot that KmsRequestInvoker reads on every request, so
 * the most recently registered instance is the one in use. By default the token is stored in a
 * file owned by the current user.
 */
package com.zy.jasypt.kms;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.UserPrincipal;
import java.util.Properties;

public class KmsConfiguration {
	private String appId;
	private String appKey;
	private String baseUri;
	ITokenPersistor tokenPersistor = new FileTokenPeristor();
	/**
	 * Stays null until setJsonSerializer is called.
	 */
	IJsonSerializer jsonSerializer = null;


	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getBaseUri() {
		return baseUri;
	}

	public void setBaseUri(String baseUri) {
		this.baseUri = baseUri;
	}

	public ITokenPersistor getTokenPersistor() {
		return tokenPersistor;
	}

	public void setTokenPersistor(ITokenPersistor tokenPersistor) {
		this.tokenPersistor = tokenPersistor;
	}

	public IJsonSerializer getJsonSerializer() {
		return jsonSerializer;
	}

	public void setJsonSerializer(IJsonSerializer jsonSerializer) {
		this.jsonSerializer = jsonSerializer;
	}

	/**
	 * Keys missing from props leave the matching field null, and the call replaces any previously
	 * registered configuration.
	 */
	public void config(Properties props) {
		this.setAppId(props.getProperty("appId"));
		this.setAppKey(props.getProperty("appKey"));
		this.setBaseUri(props.getProperty("baseUri"));
		Configurator.config(this);
	}

	public void config() {
		Configurator.config(this);
	}

	public static KmsConfiguration get() {
		return Configurator.getConfiguration();
	}

	static class FileTokenPeristor implements ITokenPersistor {
		/**
		 * Serves both as the token file name and as the prefix for temp files.
		 */
		static String tokenFile = ".kms_token";

		@Override
		public void setToken(String token) {
			// The token is written to a temp file in the same directory and then moved over the
			// target, so the target holds either the old token or the whole new one. Failures are
			// printed rather than thrown, which leaves the token unpersisted, and getToken then
			// returns the old value or null.
			Path tmp = null;
			try {
				Path target = instanceTokenFile().toAbsolutePath();
				// the temp file is created readable and writable by the owner only
				tmp = Files.createTempFile(target.getParent(), tokenFile, ".tmp");
				Files.write(tmp, token.getBytes());
				Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (tmp != null) {
					try {
						// After a successful move the temp file no longer exists, so this only
						// removes a file left behind by a failed write or move.
						Files.deleteIfExists(tmp);
					} catch (IOException e) {
						// ignore.
					}
				}
			}
		}

		/**
		 * Returns false for symlinks and non-regular files, and for files whose owner differs from
		 * the principal looked up from the user.name system property.
		 */
		private static boolean isOwnedByCurrentUser(Path file) throws IOException {
			if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
				return false;
			}
			UserPrincipal owner = Files.getOwner(file, LinkOption.NOFOLLOW_LINKS);
			UserPrincipal current = file.getFileSystem().getUserPrincipalLookupService()
					.lookupPrincipalByName(System.getProperty("user.name"));
			return owner.equals(current);
		}

		private Path instanceTokenFile() {
			// The directory comes from the kms.dir system property, defaults to /tmp, and is
			// created if missing.
			File dir = new File(System.getProperty("kms.dir", "/tmp"));
			if (!dir.exists()) {
				dir.mkdirs();
			}

			return Paths.get(dir.getPath(), tokenFile);
		}

		/**
		 * Returns null when the file is missing, owned by someone else or unreadable, and
		 * KmsRequestInvoker treats null as a signal to fetch a new token.
		 */
		@Override
		public String getToken() {
			try {
				Path file = instanceTokenFile();
				if (!isOwnedByCurrentUser(file)) {
					return null;
				}
				return new String(Files.readAllBytes(file));
			} catch (Exception e) {
				// ignore.
			}
			return null;
		}
	}

	/**
	 * A single static slot shared by all KmsApi callers.
	 */
	protected static class Configurator {
		private Configurator() {
		}

		private static KmsConfiguration cfg;

		public static void config(KmsConfiguration cfg) {
			Configurator.cfg = cfg;
		}

		public static KmsConfiguration getConfiguration() {
			return cfg;
		}
	}
}
