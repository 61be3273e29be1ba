/*
 * Stand-in for the notice and content server that ZMobileService talks to; not that server. It
 * serves the files of a data folder:
 *   POST /comp-notice_find-001?maxId=N          the notices in notices/ (file name: the notice's id)
 *                                               with an id above N, newest first, as a JSON array
 *   POST /FrontSlide.do?method=getClientContentJson  content.json
 *   GET  any other path                         the file at that path under the folder, else 404
 * Run: java stubs/server/stub/NoticeServer.java [-Dstub.port=8086] [-Dstub.data=stubs/server/data]
 * The default port matches the string default_domain.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NoticeServer {

	/** "METHOD path?query" of each request, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;
	private final File data;

	public NoticeServer(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		exchange.getRequestBody().readAllBytes();
		byte[] body;
		if (path.equals("/comp-notice_find-001")) {
			body = notices(query == null ? 0 : Long.parseLong(query.replaceFirst(".*maxId=([0-9]+).*", "$1")));
		} else if (path.equals("/FrontSlide.do") && "method=getClientContentJson".equals(query)) {
			body = Files.readAllBytes(new File(data, "content.json").toPath());
		} else {
			File file = new File(data, path);
			body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}

	private byte[] notices(long maxId) throws IOException {
		List<Long> ids = new ArrayList<Long>();
		File[] files = new File(data, "notices").listFiles();
		for (File file : files == null ? new File[0] : files) {
			String name = file.getName();
			if (name.matches("[0-9]+\\.json") && Long.parseLong(name.replace(".json", "")) > maxId) {
				ids.add(Long.parseLong(name.replace(".json", "")));
			}
		}
		Collections.sort(ids, Collections.reverseOrder());
		StringBuilder array = new StringBuilder("[");
		for (Long id : ids) {
			array.append(array.length() == 1 ? "" : ",").append(Files.readString(new File(data, "notices/" + id + ".json").toPath()));
		}
		return array.append("]").toString().getBytes(StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		NoticeServer server = new NoticeServer(Integer.getInteger("stub.port", 8086), new File(System.getProperty("stub.data", "stubs/server/data")));
		System.out.println("Notice server stand-in on http://localhost:" + server.port());
	}
}
