package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's server and the purchase verify server (servers are not rebuilt): a small
 * HTTP server on 127.0.0.1 (port 0: any free port). It stores uploaded photos (POST /MCity2/game/Upload.php), serves the
 * rank of the players in a text file, "id name score" a line, three a page (GET
 * /MCity2/rank/Rank.php?page=N), and refuses every purchase (POST /main/Verify.php).
 */
public class GameServer {
	private static final int PAGE_SIZE = 3;
	private final HttpServer mServer;
	private final File mPhotoDir;
	private final List<String[]> mPlayers = new ArrayList<String[]>();
	private int mLastPhotoId = 0;

	public GameServer(File players, File photoDir, int port) throws IOException {
		for (String line : Files.readAllLines(players.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				mPlayers.add(line.trim().split("\\s+"));
			}
		}
		mPlayers.sort((a, b) -> Integer.parseInt(b[2]) - Integer.parseInt(a[2]));
		mPhotoDir = photoDir;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/MCity2/game/Upload.php", this::upload);
		mServer.createContext("/MCity2/rank/Rank.php", this::rank);
		mServer.createContext("/main/Verify.php", exchange -> answer(exchange, "{\"verified\":false}"));
		mServer.start();
	}

	/** The address the settings point at: "http://127.0.0.1:port". */
	public String getAddress() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void upload(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<String, String>();
		for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
			int nameAt = part.indexOf("name=\"");
			int dataAt = part.indexOf("\r\n\r\n");
			if (nameAt >= 0 && dataAt > nameAt) {
				String data = part.substring(dataAt + 4);
				fields.put(part.substring(nameAt + 6, part.indexOf('"', nameAt + 6)),
						data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data);
			}
		}
		String file = fields.get("file");
		if (file == null || file.isEmpty()) {
			answer(exchange, "1|0");
			return;
		}
		int photoId;
		synchronized (this) {
			photoId = ++mLastPhotoId;
		}
		mPhotoDir.mkdirs();
		Files.write(new File(mPhotoDir, photoId + ".jpg").toPath(), file.getBytes(StandardCharsets.ISO_8859_1));
		System.out.println("GameServer: photo " + photoId + " of uid " + fields.get("uid") + ", sid " + fields.get("sid")
				+ ", " + file.length() + " bytes");
		answer(exchange, "0|" + photoId);
	}

	private void rank(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		int page = query != null && query.startsWith("page=") ? Integer.parseInt(query.substring(5)) : 1;
		int first = (page - 1) * PAGE_SIZE;
		StringBuilder html = new StringBuilder("<html><body><h1>Rank</h1><ol start=\"" + (first + 1) + "\">");
		for (int i = first; i < Math.min(first + PAGE_SIZE, mPlayers.size()); i++) {
			String[] p = mPlayers.get(i);
			html.append("<li><a href=\"javascript:firendVisitor.visit(").append(p[0]).append(", '").append(p[1])
					.append("')\">").append(p[1]).append("</a> ").append(p[2]).append("</li>");
		}
		html.append("</ol>");
		if (first + PAGE_SIZE < mPlayers.size()) {
			html.append("<a href=\"Rank.php?page=").append(page + 1).append("\">Next</a> ");
		}
		answer(exchange, html.append("<a href=\"http://www.example.com/\">More games</a></body></html>").toString());
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
