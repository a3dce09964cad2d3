// Stand-in for the app's own backend and for Qiniu's upload cloud, which can't be had here.
// Port 15000 (TLS): the app's JSON commands (see Commands). Port 80: upgrade check, the APK, Qiniu's form
// upload and the uploaded files. Port 443 (TLS): the upload token, Qiniu's zone query, and what port 80 serves.
// TLS key store: -Dbackend.keystore (PKCS12, password changeit); seed: -Dbackend.seed.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend {
	private static final String HOST = "service.example";
	private static final String UP_HOST = "upload.qiniup.com";
	private static final String AK = "bbt-access-key";
	private static final String SK = "bbt-secret-key";
	private static final String BUCKET = "bbt-share";
	private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

	private final File mDataDir;
	private final Commands mCommands;
	private final List<HttpServer> mServers = new ArrayList<HttpServer>();

	public static Backend start(File dataDir) throws Exception {
		return new Backend(dataDir);
	}

	private Backend(File dataDir) throws Exception {
		mDataDir = dataDir;
		mDataDir.mkdirs();
		File seed = new File(System.getProperty("backend.seed", "stubs/server/seed.json"));
		mCommands = new Commands(this, new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
		InetAddress lo = InetAddress.getLoopbackAddress();

		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("backend.keystore"))) {
			ks.load(in, pw);
		}
		// the JVM's first providers: where Robolectric puts Conscrypt first, SunJSSE's TLS fails to initialise
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer api = HttpsServer.create(new InetSocketAddress(lo, 15000), 0);
		api.setHttpsConfigurator(new HttpsConfigurator(ssl));
		api.createContext("/", this::api);
		mServers.add(api);
		HttpServer web = HttpServer.create(new InetSocketAddress(lo, 80), 0);
		web.createContext("/", this::web);
		mServers.add(web);
		HttpsServer tls = HttpsServer.create(new InetSocketAddress(lo, 443), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(ssl));
		tls.createContext("/", this::web);
		tls.createContext("/v2/query", this::zone);
		mServers.add(tls);
		for (HttpServer s : mServers) {
			s.start();
		}
	}

	public void stop() {
		for (HttpServer s : mServers) {
			s.stop(0);
		}
	}

	// ------------------------------------------------------------------ for tests

	/** The ID code last issued (4104) for the robot with this IMEI, or null. */
	public synchronized String idCode(String imei) {
		JSONObject r = mCommands.robot(imei);
		return r.has("code") ? r.optString("code") : null;
	}

	/** A copy of the whole state: users, robots (with their settings, moves, plays), shares, feedback. */
	public synchronized JSONObject state() {
		try {
			return new JSONObject(mCommands.state.toString());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Where the Qiniu form upload stored the file of this key. */
	public File file(String key) {
		return new File(mDataDir, "files/" + key);
	}

	String fileUrl(String key) {
		return "http://" + HOST + "/files/" + key;
	}

	// ------------------------------------------------------------------ port 15000 (TLS)

	private void api(HttpExchange ex) throws IOException {
		String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer;
		synchronized (this) {
			answer = mCommands.handle(request).toString();
		}
		send(ex, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
	}

	// ------------------------------------------------------------------ ports 80 and 443 (TLS)

	private void web(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			JSONObject upgrade = mCommands.state.getJSONObject("upgrade");
			String apk = "/babat/" + upgrade.getString("apk");
			if (path.equals("/babat/upload.php")) {
				long deadline = System.currentTimeMillis() / 1000 + 3600;
				String policy = b64(new JSONObject().put("scope", BUCKET).put("deadline", deadline).toString().getBytes(StandardCharsets.UTF_8));
				json(ex, 200, new JSONObject().put("retcode", 0).put("token", AK + ":" + sign(policy) + ":" + policy));
			} else if (path.equals("/babat/upgrade.php")) {
				json(ex, 200, new JSONObject().put("versionCode", upgrade.getInt("versionCode"))
						.put("versionName", upgrade.getString("versionName"))
						.put("description", upgrade.getString("description"))
						.put("url", "http://" + HOST + apk));
			} else if (path.equals(apk)) {
				byte[] data = new byte[4096];
				Arrays.fill(data, (byte) upgrade.getInt("versionCode"));
				send(ex, 200, "application/vnd.android.package-archive", data);
			} else if (path.startsWith("/files/") && file(path.substring(7)).isFile()) {
				// Every stored file is served as image/jpeg, whereas Qiniu answers with the MIME
				// type it recorded at upload.
				send(ex, 200, "image/jpeg", Files.readAllBytes(file(path.substring(7)).toPath()));
			} else if (path.equals("/") && "POST".equals(ex.getRequestMethod())) {
				upload(ex, body);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Qiniu's form upload: multipart fields token, key, file (crc32 too); answers the key. */
	private void upload(HttpExchange ex, byte[] body) throws Exception {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String all = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		for (int i = all.indexOf(boundary), next; i >= 0; i = next) {
			int start = i + boundary.length() + 2;
			next = all.indexOf(boundary, start);
			if (next < 0) {
				break;
			}
			String part = all.substring(start, next - 2);
			int sep = part.indexOf("\r\n\r\n");
			Matcher m = PART_NAME.matcher(part.substring(0, sep));
			if (m.find()) {
				parts.put(m.group(1), part.substring(sep + 4).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : "";
		String[] t = token.split(":");
		byte[] data = parts.get("file");
		// Only the access key, signature and deadline are checked; Qiniu also holds an upload to
		// the policy's scope, which is never compared with the key here.
		if (t.length != 3 || !t[0].equals(AK) || !t[1].equals(sign(t[2]))
				|| new JSONObject(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8)).getLong("deadline")
						< System.currentTimeMillis() / 1000) {
			json(ex, 401, new JSONObject().put("error", "bad token"));
			return;
		}
		if (data == null) {
			json(ex, 400, new JSONObject().put("error", "file is empty"));
			return;
		}
		// With no key part this throws, and web answers 500; Qiniu instead names an upload without
		// a key by the file's hash.
		String key = new String(parts.get("key"), StandardCharsets.UTF_8);
		File f = file(key);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		// Qiniu's default answer also carries the file's hash; only the key is returned here, and
		// a crc32 part, if sent, is not checked.
		json(ex, 200, new JSONObject().put("key", key));
	}

	// ------------------------------------------------------------------ port 443

	/** Qiniu's zone query (/v2/query?ak=..&bucket=..): every upload host is ours, on port 80. */
	private void zone(HttpExchange ex) throws IOException {
		try {
			String query = String.valueOf(ex.getRequestURI().getQuery());
			if (!ex.getRequestURI().getPath().equals("/v2/query") || !query.contains("ak=" + AK) || !query.contains("bucket=" + BUCKET)) {
				json(ex, 404, new JSONObject().put("error", "no such bucket"));
				return;
			}
			JSONObject up = new JSONObject();
			// Qiniu's answer also lists io hosts and backup upload hosts; here only main upload
			// hosts are given, all of them this one host.
			for (String tag : new String[] {"acc", "src", "old_acc", "old_src"}) {
				up.put(tag, new JSONObject().put("main", new JSONArray().put(UP_HOST)));
			}
			json(ex, 200, new JSONObject().put("ttl", 86400).put("up", up));
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	// ------------------------------------------------------------------ helpers

	private static String b64(byte[] data) {
		return Base64.getUrlEncoder().encodeToString(data);
	}

	private static String sign(String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(SK.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return b64(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	private static void json(HttpExchange ex, int status, JSONObject json) throws IOException {
		send(ex, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("X-Reqid", Long.toHexString(System.nanoTime()));
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}
}
