/*
 * Stand-in for the Google Drive API v3, which cannot be reached from here: an HTTP server on
 * 127.0.0.1 with an in-memory tree of files, serving what GDrive sends through the Drive client:
 * files.list with a query of mimeType, parents, name and trashed (answering, as Drive does when no
 * fields are asked, only kind, id, name and mimeType of each file), folder creation, and the resumable media
 * upload (POST of the metadata, then PUT of the bytes). Every request needs "Authorization: Bearer".
 */
package telnovo.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DriveStandIn {
	public static final String FOLDER = "application/vnd.google-apps.folder";

	private final HttpServer server;
	private final Map<String, JSONObject> files = new LinkedHashMap<>();
	private final Map<String, byte[]> contents = new LinkedHashMap<>();
	private final Map<String, JSONObject> uploads = new LinkedHashMap<>();
	private int ids = 0;

	public DriveStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getRootUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** Puts a file in the tree as the stand-in's own API, e.g. a trashed one; returns its id. */
	public synchronized String put(String name, String mimeType, String parentId, boolean trashed) {
		JSONObject f = new JSONObject().put("name", name).put("mimeType", mimeType).put("trashed", trashed);
		if (parentId != null)
			f.put("parents", new JSONArray().put(parentId));
		return add(f);
	}

	public synchronized List<JSONObject> getFiles() {
		return new ArrayList<>(files.values());
	}

	public synchronized byte[] getContent(String id) {
		return contents.get(id);
	}

	private String add(JSONObject f) {
		String id = "id" + (++ids);
		f.put("id", id).put("kind", "drive#file");
		if (!f.has("trashed"))
			f.put("trashed", false);
		files.put(id, f);
		return id;
	}

	private synchronized void handle(HttpExchange x) throws IOException {
		try {
			String auth = x.getRequestHeaders().getFirst("Authorization");
			// Any non-empty Bearer token is accepted here, whereas Drive rejects tokens it cannot
			// validate.
			if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= "Bearer ".length()) {
				send(x, 401, new JSONObject().put("error", new JSONObject().put("code", 401).put("message", "Request is missing required authentication credential.")));
				return;
			}
			InputStream in = x.getRequestBody();
			if ("gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding")))
				in = new GZIPInputStream(in);
			byte[] body = in.readAllBytes();
			String path = x.getRequestURI().getPath();
			Map<String, String> query = query(x.getRequestURI().getRawQuery());
			String method = x.getRequestMethod();

			if (path.equals("/drive/v3/files") && method.equals("GET")) {
				JSONArray found = new JSONArray();
				for (JSONObject f : files.values())
					if (matches(f, query.getOrDefault("q", "")))
						found.put(new JSONObject(f, "kind", "id", "name", "mimeType"));
				send(x, 200, new JSONObject().put("kind", "drive#fileList").put("files", found));
			} else if (path.equals("/drive/v3/files") && method.equals("POST")) {
				JSONObject f = new JSONObject(new String(body, StandardCharsets.UTF_8));
				add(f);
				// The whole stored object is returned, including parents and trashed, where Drive
				// by default answers only kind, id, name and mimeType.
				send(x, 200, f);
			} else if (path.equals("/upload/drive/v3/files") && method.equals("POST") && "resumable".equals(query.get("uploadType"))) {
				String uploadId = "up" + (uploads.size() + 1);
				JSONObject meta = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
				String type = x.getRequestHeaders().getFirst("X-Upload-Content-Type");
				if (!meta.has("mimeType") && type != null)
					meta.put("mimeType", type);
				uploads.put(uploadId, meta);
				x.getResponseHeaders().add("Location", getRootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
				x.sendResponseHeaders(200, -1);
			} else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
				JSONObject f = uploads.remove(query.get("upload_id"));
				String id = add(f);
				// One PUT always completes the upload with its whole body. Content-Range is
				// ignored, so a partial chunk finishes the file instead of getting Drive's 308
				// reply.
				contents.put(id, body);
				send(x, 200, f);
			} else {
				send(x, 404, new JSONObject().put("error", new JSONObject().put("code", 404).put("message", method + " " + path + " not found")));
			}
		} catch (RuntimeException e) {
			send(x, 400, new JSONObject().put("error", new JSONObject().put("code", 400).put("message", String.valueOf(e.getMessage()))));
		} finally {
			x.close();
		}
	}

	private static void send(HttpExchange x, int status, JSONObject json) throws IOException {
		byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
		x.sendResponseHeaders(status, b.length);
		x.getResponseBody().write(b);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> result = new LinkedHashMap<>();
		if (raw != null)
			for (String p : raw.split("&")) {
				int eq = p.indexOf('=');
				if (eq > 0)
					result.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return result;
	}

	/**
	 * A query of terms joined by "and": mimeType = '...', name = '...' (names compare without
	 * regard to case), trashed = true|false and '<id>' in parents; quotes and backslashes in a value come escaped with a backslash.
	 */
	private static boolean matches(JSONObject f, String q) {
		int[] pos = { 0 };
		boolean result = true;
		while (pos[0] < q.length()) {
			skipSpaces(q, pos);
			if (q.charAt(pos[0]) == '\'') {
				String id = literal(q, pos);
				expect(q, pos, "in parents");
				JSONArray parents = f.optJSONArray("parents");
				result &= parents != null && parents.toList().contains(id);
			} else {
				int start = pos[0];
				while (pos[0] < q.length() && Character.isLetter(q.charAt(pos[0])))
					pos[0]++;
				String field = q.substring(start, pos[0]);
				expect(q, pos, "=");
				skipSpaces(q, pos);
				String value;
				if (q.charAt(pos[0]) == '\'') {
					value = literal(q, pos);
				} else {
					start = pos[0];
					while (pos[0] < q.length() && Character.isLetter(q.charAt(pos[0])))
						pos[0]++;
					value = q.substring(start, pos[0]);
				}
				if (field.equals("trashed"))
					result &= f.optBoolean("trashed") == Boolean.parseBoolean(value);
				else if (field.equals("name"))
					result &= value.equalsIgnoreCase(f.optString("name"));
				else if (field.equals("mimeType"))
					result &= value.equals(f.optString("mimeType"));
				else
					throw new IllegalArgumentException("Invalid Value: " + field);
			}
			skipSpaces(q, pos);
			if (pos[0] < q.length())
				expect(q, pos, "and");
		}
		return result;
	}

	private static void skipSpaces(String q, int[] pos) {
		while (pos[0] < q.length() && q.charAt(pos[0]) == ' ')
			pos[0]++;
	}

	private static void expect(String q, int[] pos, String word) {
		skipSpaces(q, pos);
		if (!q.startsWith(word, pos[0]))
			throw new IllegalArgumentException("Invalid Value: " + q);
		pos[0] += word.length();
	}

	private static String literal(String q, int[] pos) {
		StringBuilder sb = new StringBuilder();
		pos[0]++; // the opening quote
		while (q.charAt(pos[0]) != '\'') {
			if (q.charAt(pos[0]) == '\\')
				pos[0]++;
			sb.append(q.charAt(pos[0]++));
		}
		pos[0]++;
		return sb.toString();
	}
}
