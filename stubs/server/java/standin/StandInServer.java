// Stand-in server for the vendor's files and the translator (the Microsoft Translator v2 HTTP
// API that com.pelrofen.util.BingAPI and TextToSpeechInterface call). It listens on
// port 80 of the address (127.0.0.2) that stubs/server/hosts maps the app's server names to (JVM setting
// -Djdk.net.hosts.file=stubs/server/hosts). Requests are told apart by their Host header:
// - the translator host: the token service (/sts/v1.0/issueToken), Translate handing on to
//   apertium, Speak handing on to espeak-ng;
// - any other host: GET/HEAD /<path> served from <filesDir>/<host>/<path>, with Range requests
//   ("bytes=N-") answered 206.
// Nothing listens on 443, so the HTTPS licence and purchase hosts are always refused.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

	public static final int PORT = 80;
	static final String TRANSLATOR_HOST = "api.microsofttranslator.com";
	static final String TOKEN_PATH = "/sts/v1.0/issueToken";
	static final String SERIALIZATION_NS = "http://schemas.microsoft.com/2003/10/Serialization/";

	private final File filesDir;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/** Tokens handed out; kept across restarts in one JVM, as BingAPI keeps its token. */
	private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
	private Set<String> apertiumPairs;

	private StandInServer(File filesDir) throws IOException {
		this.filesDir = filesDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(TRANSLATOR_HOST), PORT), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor);
	}

	/** Starts the server on port 80 of the address that the hosts file gives the app's servers. */
	public static StandInServer start(File filesDir) throws IOException {
		StandInServer s = new StandInServer(filesDir);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** java standin.StandInServer [filesDir]: starts the server and runs until killed. */
	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "stubs/server/files");
		start(dir);
		System.out.println("stand-in server on " + InetAddress.getByName(TRANSLATOR_HOST).getHostAddress() + ":" + PORT + ", files from " + dir.getAbsolutePath());
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = ex.getRequestURI().getRawPath();
			if (host.equals(TRANSLATOR_HOST) && path.equalsIgnoreCase(TOKEN_PATH))
				token(ex);
			else if (host.equals(TRANSLATOR_HOST) && path.equalsIgnoreCase("/v2/Http.svc/Translate"))
				translate(ex);
			else if (host.equals(TRANSLATOR_HOST) && path.equalsIgnoreCase("/v2/Http.svc/Speak"))
				speak(ex);
			else
				file(ex, host, URLDecoder.decode(path.replace("+", "%2B"), "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	// ---- the vendor's files ----

	private void file(HttpExchange ex, String host, String path) throws IOException {
		String method = ex.getRequestMethod();
		if (!method.equals("GET") && !method.equals("HEAD")) {
			send(ex, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
			return;
		}
		File f = new File(new File(filesDir, host), path);
		if (host.isEmpty() || host.contains("/") || (host + path).contains("..") || !f.isFile()) {
			send(ex, 404, "text/html", ("<html><body><h1>404 Not Found</h1>" + host + path + "</body></html>").getBytes(StandardCharsets.UTF_8));
			return;
		}
		long length = f.length(), start = 0;
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", contentType(f.getName()));
		h.set("Accept-Ranges", "bytes");
		h.set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
				java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(f.lastModified()), java.time.ZoneOffset.UTC)));
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.trim().matches("(?i)bytes=\\d+-\\d*")) {
			String[] se = range.trim().substring(6).split("-", -1);
			start = Long.parseLong(se[0]);
			long end = se[1].isEmpty() ? length - 1 : Math.min(Long.parseLong(se[1]), length - 1);
			if (start >= length || end < start) {
				h.set("Content-Range", "bytes */" + length);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			h.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
			length = end + 1 - start;
			code = 206;
		}
		if (method.equals("HEAD")) {
			h.set("Content-Length", Long.toString(length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, length == 0 ? -1 : length);
		try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
			in.seek(start);
			byte[] buf = new byte[64 * 1024];
			for (long left = length; left > 0; ) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0)
					break;
				out.write(buf, 0, n);
				left -= n;
			}
		}
	}

	static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		switch (ext) {
		case "xml": return "text/xml; charset=utf-8";
		case "json": return "application/json; charset=utf-8";
		case "html": case "htm": return "text/html; charset=utf-8";
		case "txt": return "text/plain; charset=utf-8";
		case "css": return "text/css";
		case "js": return "application/javascript";
		case "zip": return "application/zip";
		case "png": return "image/png";
		case "jpg": case "jpeg": return "image/jpeg";
		case "gif": return "image/gif";
		case "wav": return "audio/wav";
		case "mp3": return "audio/mpeg";
		default: return "application/octet-stream";
		}
	}

	// ---- the translator ----

	/** POST /sts/v1.0/issueToken with an Ocp-Apim-Subscription-Key header: a new token as plain text. */
	private void token(HttpExchange ex) throws IOException {
		String key = ex.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
		if (!ex.getRequestMethod().equals("POST") || key == null || key.isEmpty()) {
			send(ex, 401, "application/json", ("{\"error\":{\"code\":\"401\",\"message\":\"Access denied due to "
					+ "missing subscription key. Make sure to include subscription key when making requests to an API.\"}}")
					.getBytes(StandardCharsets.UTF_8));
			return;
		}
		ex.getRequestBody().readAllBytes();
		String token = UUID.randomUUID().toString().replace("-", "");
		TOKENS.add(token);
		send(ex, 200, "text/plain", token.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Whether the request carries a login as the real service takes it: an appId parameter (which
	 * BingAPI.translate always sends) or "Authorization: Bearer <token>" with a token handed out
	 * here (which BingAPI.getTTStream always sends). Without one it answers 400, which BingAPI
	 * reads as a key error.
	 */
	private boolean authorized(HttpExchange ex, Map<String, String> q, String method) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String appId = q.getOrDefault("appid", "");
		if (appId.startsWith("Bearer "))
			auth = appId;
		else if (!appId.isEmpty())
			return true;
		if (auth != null && auth.startsWith("Bearer ") && TOKENS.contains(auth.substring(7).trim()))
			return true;
		error(ex, 400, method, "appId", auth == null ? "Invalid appId" : "The incoming token is invalid or has expired.");
		return false;
	}

	private void translate(HttpExchange ex) throws Exception {
		Map<String, String> q = query(ex);
		if (!authorized(ex, q, "Translate()"))
			return;
		String text = q.getOrDefault("text", ""), from = q.getOrDefault("from", ""), to = q.getOrDefault("to", "");
		String translated;
		if (from.equalsIgnoreCase(to))
			translated = text;
		else {
			String pair = iso3(from) + "-" + iso3(to);
			if (!apertiumPairs().contains(pair)) {
				error(ex, 500, "Translate()", "to", "The language pair '" + from + "-" + to + "' is not supported.");
				return;
			}
			translated = new String(run(text, "apertium", "-u", pair), StandardCharsets.UTF_8).trim();
		}
		send(ex, 200, "application/xml; charset=utf-8", ("<string xmlns=\"" + SERIALIZATION_NS + "\">"
				+ escape(translated) + "</string>").getBytes(StandardCharsets.UTF_8));
	}

	private void speak(HttpExchange ex) throws Exception {
		Map<String, String> q = query(ex);
		if (!authorized(ex, q, "Speak()"))
			return;
		String text = q.getOrDefault("text", "");
		String lang = q.getOrDefault("language", "").toLowerCase(Locale.ROOT);
		// espeak-ng's Mandarin voice answers to zh-*; Hong Kong speech is Cantonese
		String voice = lang.equals("zh-hk") ? "yue" : lang;
		File wav = Files.createTempFile("standin-speak", ".wav").toFile();
		try {
			Process p = new ProcessBuilder("espeak-ng", "-v", voice, "--stdin", "-w", wav.getPath())
					.redirectErrorStream(true).start();
			p.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
			p.getOutputStream().close();
			p.getInputStream().readAllBytes();
			if (lang.isEmpty() || p.waitFor() != 0 || wav.length() == 0) {
				error(ex, 400, "Speak()", "language", "'" + lang + "' is not a supported language.");
				return;
			}
			send(ex, 200, "audio/wav", Files.readAllBytes(wav.toPath()));
		} finally {
			wav.delete();
		}
	}

	/** The error page the service answers with: an HTML body, which BingAPI reads as an inner error. */
	private static void error(HttpExchange ex, int code, String method, String param, String message) throws IOException {
		send(ex, code, "text/html; charset=utf-8", ("<html><body><h1>Argument Exception</h1><p>Method: " + method
				+ "</p><p>Parameter: " + param + "</p><p>Message: " + escape(message) + "</p></body></html>")
				.getBytes(StandardCharsets.UTF_8));
	}

	/** The app's language code (en, es, zh-CHS ...) as apertium's three-letter name. */
	private static String iso3(String code) {
		String base = code.split("-")[0];
		try {
			return new Locale(base).getISO3Language();
		} catch (Exception e) {
			return base;
		}
	}

	/** The pairs `apertium -l` lists, read once. */
	private synchronized Set<String> apertiumPairs() throws Exception {
		if (apertiumPairs == null) {
			apertiumPairs = new HashSet<>();
			for (String line : new String(run("", "apertium", "-l"), StandardCharsets.UTF_8).split("\n"))
				if (!line.isBlank())
					apertiumPairs.add(line.trim());
		}
		return apertiumPairs;
	}

	private static byte[] run(String input, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
		p.getOutputStream().close();
		byte[] out = p.getInputStream().readAllBytes();
		if (p.waitFor() != 0)
			throw new IOException(String.join(" ", cmd) + " exited with " + p.exitValue());
		return out;
	}

	private static Map<String, String> query(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String kv : raw.split("&")) {
				if (kv.isEmpty())
					continue;
				int i = kv.indexOf('=');
				String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
				q.put(k.toLowerCase(Locale.ROOT), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return q;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
	}
}
