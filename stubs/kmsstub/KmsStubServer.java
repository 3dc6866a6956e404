/*
 * A stand-in for the KMS server, which can't be had here. It is not the real server: it serves, on localhost,
 * the token and cipher calls that KmsApi and KmsRequestInvoker make, keeps its tokens in memory and makes each
 * key code's key from its master secret, so that the tool and the tests can run against it.
 * Start options: [port] [appId] [appKey] [masterSecret].
 */
package kmsstub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class KmsStubServer implements HttpHandler {
	private final ObjectMapper mapper = new ObjectMapper();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final String appId;
	private final String appKey;
	private final String masterSecret;

	KmsStubServer(String appId, String appKey, String masterSecret) {
		this.appId = appId;
		this.appKey = appKey;
		this.masterSecret = masterSecret;
	}

	public static HttpServer start(int port, String appId, String appKey, String masterSecret) throws IOException {
		Security.addProvider(new BouncyCastleProvider());
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new KmsStubServer(appId, appKey, masterSecret));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port, args.length > 1 ? args[1] : "zy-app", args.length > 2 ? args[2] : "zy-app-key",
				args.length > 3 ? args[3] : "kms-stub-secret");
		System.out.println("KMS stand-in listening on http://localhost:" + port);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, Object> answer = new LinkedHashMap<>();
		int status = 200;
		try {
			Map<String, Object> req = mapper.readValue(exchange.getRequestBody(), Map.class);
			Map<String, Object> data = new HashMap<>();
			answer.put("code", 0);
			answer.put("data", data);
			if ("/app/auth/v1/getaccesstoken".equals(path)) {
				if (appId.equals(req.get("appID")) && appKey.equals(req.get("appKey"))) {
					String token = UUID.randomUUID().toString();
					tokens.add(token);
					data.put("token", token);
				} else {
					answer.put("code", 1001);
					answer.put("message", "wrong appID or appKey");
				}
			} else if (!path.startsWith("/api/")) {
				status = 404;
			} else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("TOKEN")))) {
				status = 401;
			} else if ("/api/v1/cipher/encrypt".equals(path)) {
				Cipher cipher = cipher(Cipher.ENCRYPT_MODE, req);
				data.put("encData", crypt(cipher, req.get("data")));
				data.put("iv", cipher.getIV() == null ? null : Base64.getEncoder().encodeToString(cipher.getIV()));
			} else if ("/api/v1/cipher/decrypt".equals(path)) {
				data.put("data", crypt(cipher(Cipher.DECRYPT_MODE, req), req.get("encData")));
			} else if ("/api/v1/cipher/batch/encrypt".equals(path)) {
				data.put("encData", cryptAll(Cipher.ENCRYPT_MODE, req, (List<Map<String, Object>>) req.get("data")));
			} else if ("/api/v1/cipher/batch/decrypt".equals(path)) {
				data.put("data", cryptAll(Cipher.DECRYPT_MODE, req, (List<Map<String, Object>>) req.get("encData")));
			} else {
				status = 404;
			}
		} catch (Exception e) {
			answer.put("code", 1002);
			answer.put("message", e.toString());
		}
		byte[] body = status == 200 ? mapper.writeValueAsBytes(answer) : ("HTTP " + status).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private List<Map<String, String>> cryptAll(int mode, Map<String, Object> req, List<Map<String, Object>> items)
			throws GeneralSecurityException {
		Cipher cipher = cipher(mode, req);
		List<Map<String, String>> result = new ArrayList<>();
		for (Map<String, Object> item : items) {
			Map<String, String> done = new LinkedHashMap<>();
			for (Map.Entry<String, Object> entry : item.entrySet()) {
				done.put(entry.getKey(), crypt(cipher, entry.getValue()));
			}
			result.add(done);
		}
		return result;
	}

	private String crypt(Cipher cipher, Object base64) throws GeneralSecurityException {
		return Base64.getEncoder().encodeToString(cipher.doFinal(Base64.getDecoder().decode((String) base64)));
	}

	private Cipher cipher(int mode, Map<String, Object> req) throws GeneralSecurityException {
		String algorithm = (String) req.get("algorithmParam");
		byte[] secret = (masterSecret + ":" + req.get("keyCode")).getBytes(StandardCharsets.UTF_8);
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret), 16);
		Cipher cipher = Cipher.getInstance(algorithm, BouncyCastleProvider.PROVIDER_NAME);
		SecretKeySpec keySpec = new SecretKeySpec(key, algorithm.split("/")[0]);
		if (req.get("iv") == null) {
			cipher.init(mode, keySpec);
		} else {
			cipher.init(mode, keySpec, new IvParameterSpec(Base64.getDecoder().decode((String) req.get("iv"))));
		}
		return cipher;
	}
}
