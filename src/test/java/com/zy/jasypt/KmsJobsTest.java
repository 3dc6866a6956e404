package com.zy.jasypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.zy.jasypt.kms.ITokenPersistor;
import com.zy.jasypt.kms.JacksonSerializer;
import com.zy.jasypt.kms.KmsApi;
import com.zy.jasypt.kms.KmsConfiguration;
import com.zy.jasypt.kms.KmsException;
import com.zy.jasypt.kms.KmsRequestInvoker;
import com.zy.jasypt.kms.bean.KmsBatchEncryptedData;
import com.zy.jasypt.kms.bean.KmsEncryptedData;
import com.zy.jasypt.kms.bean.KmsToken;
import com.zy.jasypt.utils.DigestUtils;

import kmsstub.KmsStubServer;

/** The KMS jobs, through the tool and the library, against the stand-in in stubs/ started on kms.properties' port. */
class KmsJobsTest {
	/**
	 * ECB mode uses no iv, so the tests can pass a null iv when decrypting.
	 */
	static final String SM4 = "SM4/ECB/PKCS7Padding";
	static Properties props = new Properties();
	static HttpServer server;
	/**
	 * Console output of the tool's setup, captured once in startStandIn and checked by the first
	 * test.
	 */
	static String appOutput;

	@TempDir
	static Path kmsDir;

	@BeforeAll
	static void startStandIn() throws Exception {
		try (InputStream in = new FileInputStream("kms.properties")) {
			props.load(in);
		}
		// Set before any KMS call runs, so the token file lands under kmsDir.
		System.setProperty("kms.dir", kmsDir.toString());
		server = KmsStubServer.start(URI.create(props.getProperty("baseUri")).getPort(), props.getProperty("appId"),
				props.getProperty("appKey"), "test-secret");
		// the tool's static block reads ./kms.properties and configures the KMS client
		appOutput = capture(() -> ZyEncryptorApp.kmsProps.size());
	}

	@AfterAll
	static void stopStandIn() {
		server.stop(0);
	}

	interface Action {
		void run() throws Exception;
	}

	/**
	 * Swaps System.out for a UTF-8 buffer while the action runs and restores it in finally, so
	 * stdout is back even when the action throws.
	 */
	static String capture(Action action) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return new String(buf.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Feeds input as the tool's stdin and returns everything main prints.
	 */
	static String runApp(String input) throws Exception {
		System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
		return capture(() -> ZyEncryptorApp.main(new String[0]));
	}

	/**
	 * Rebuilds the library configuration from a copy of props with appKey and baseUri replaced, so
	 * props itself stays unchanged.
	 */
	static void configure(String appKey, String baseUri) {
		Properties cfgProps = new Properties();
		cfgProps.putAll(props);
		cfgProps.setProperty("appKey", appKey);
		cfgProps.setProperty("baseUri", baseUri);
		KmsConfiguration cfg = new KmsConfiguration();
		cfg.setJsonSerializer(new JacksonSerializer());
		cfg.config(cfgProps);
	}

	/**
	 * The cipher calls take Base64 text, so plain strings are encoded first; for example, "hello"
	 * becomes aGVsbG8=.
	 */
	static String base64(String text) {
		return DigestUtils.encodeBase64(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void toolEncryptsWithMenu4AndDecryptsWithMenu5() throws Exception {
		// The setup output must show appKey masked and must never contain the real key.
		assertTrue(appOutput.contains("appKey=******"));
		assertFalse(appOutput.contains(props.getProperty("appKey")));

		// split with -1 gives one more piece than matches, so 3 pieces means the keyCode prompt
		// appeared exactly twice.
		String out = runApp("4\nk1\nk1 hello\nq\n");
		assertEquals(3, out.split("Please input keyCode", -1).length);
		// The ciphertext printed after "encData:" is fed to menu 5 as "k1,<encData>".
		Matcher m = Pattern.compile("encData:(\\S+)").matcher(out);
		assertTrue(m.find(), out);

		out = runApp("5\nk1," + m.group(1) + "\nexit\n");
		assertTrue(out.contains("------ Kms decoded data ------\nhello"), out);
	}

	@Test
	void toolWithoutSettingsAsksForThem() throws Exception {
		// kmsProps is shared static state, so it is copied here and restored in finally for later
		// tests.
		Properties saved = new Properties();
		saved.putAll(ZyEncryptorApp.kmsProps);
		ZyEncryptorApp.kmsProps.clear();
		try {
			String out = runApp("4\n5\nq\n");
			// Three pieces means the config prompt appeared twice, matching the two menu choices 4
			// and 5.
			assertEquals(3, out.split("Please config kms.properties!", -1).length);
		} finally {
			ZyEncryptorApp.kmsProps.putAll(saved);
		}
	}

	@Test
	void libraryEncryptsThenDecrypts() {
		configure(props.getProperty("appKey"), props.getProperty("baseUri"));

		KmsEncryptedData enc = KmsApi.encryptText("k1", SM4, base64("secret text"));
		// The ciphertext must differ from the Base64 plain text, and decrypting with the returned
		// iv and encData must give it back.
		assertNotEquals(base64("secret text"), enc.getEncData());
		assertEquals(base64("secret text"), KmsApi.decryptText("k1", SM4, enc.getIv(), enc.getEncData()).getData());
	}

	@Test
	void libraryBatchEncryptsThenDecrypts() {
		Map<String, String> first = new HashMap<>();
		first.put("user", base64("alice"));
		first.put("password", base64("pw1"));
		Map<String, String> second = Collections.singletonMap("user", base64("bob"));

		// Every value of each map is encrypted under its key name; decrypting with a null iv must
		// give back both maps, in order and with the same entries.
		KmsBatchEncryptedData enc = KmsApi.batchEncrypt("k1", SM4, Arrays.<Map<String, ?>>asList(first, second));
		assertNotEquals(first, enc.getEncData().get(0));
		List<Map<String, String>> dec = KmsApi.batchDecrypt("k1", SM4, null, enc.getEncData()).getData();
		assertEquals(Arrays.asList(first, second), dec);
	}

	@Test
	void tokenIsKeptInTheFileAndAStaleOneIsRefreshed() throws Exception {
		Path tokenFile = kmsDir.resolve(".kms_token");
		// The first call fetches a token and must write it to .kms_token.
		KmsApi.encryptText("k1", SM4, base64("a"));
		assertFalse(new String(Files.readAllBytes(tokenFile), StandardCharsets.UTF_8).isEmpty());

		Files.write(tokenFile, "stale".getBytes(StandardCharsets.UTF_8));
		KmsEncryptedData enc = KmsApi.encryptText("k1", SM4, base64("a"));
		assertEquals(base64("a"), KmsApi.decryptText("k1", SM4, null, enc.getEncData()).getData());
		assertNotEquals("stale", new String(Files.readAllBytes(tokenFile), StandardCharsets.UTF_8));
	}

	@Test
	void errorsCarryTheirCodes() throws Exception {
		String baseUri = props.getProperty("baseUri");
		try {
			Files.deleteIfExists(kmsDir.resolve(".kms_token"));
			configure("wrong-key", baseUri);
			assertEquals("kms.error.1001",
					assertThrows(KmsException.class, () -> KmsApi.encryptText("k1", SM4, base64("a"))).code);

			// Binding port 0 yields a free port, and closing the socket leaves nothing listening
			// there, so the connection fails and gives kms.request.
			int freePort;
			try (ServerSocket socket = new ServerSocket(0)) {
				freePort = socket.getLocalPort();
			}
			configure(props.getProperty("appKey"), "http://localhost:" + freePort);
			assertEquals("kms.request",
					assertThrows(KmsException.class, () -> KmsApi.encryptText("k1", SM4, base64("a"))).code);

			configure(props.getProperty("appKey"), baseUri);
			assertEquals("kms.httpError", assertThrows(KmsException.class,
					() -> new KmsRequestInvoker().doRequest("/api/v1/unknown", new HashMap<>(), KmsToken.class)).code);

			// a persistor that keeps no new token: the retry after the refresh is answered 401 again
			KmsConfiguration.get().setTokenPersistor(new ITokenPersistor() {
				public void setToken(String token) {
				}

				public String getToken() {
					return "stale";
				}
			});
			assertEquals("kms.error.401",
					assertThrows(KmsException.class, () -> KmsApi.encryptText("k1", SM4, base64("a"))).code);
		} finally {
			// Runs even when an assert fails, so later tests get the working appKey and address
			// back.
			configure(props.getProperty("appKey"), baseUri);
		}
	}
}
