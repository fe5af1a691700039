/*
 * Stand-in for the campground listing server, which can't be had here. It answers the listing
 * URL (string pref_url_listing_remote_path, on this machine) with a SQLite file built from
 * listing.sql beside it. It runs where android.database.sqlite works: under Robolectric.
 */
package servers;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class ListingServer {
	public static final int PORT = 8631;
	public static final String PATH = "/campgrounds.db";
	private static HttpServer server;

	private ListingServer() {
	}

	public static synchronized void start() throws IOException {
		if (server == null) {
			server = serve(PORT, PATH, listing());
		}
	}

	/**
	 * Serves body at path on the loopback port; MapServer shares it.
	 */
	static HttpServer serve(int port, String path, final byte[] body) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
		return http;
	}

	/**
	 * Runs each statement of listing.sql into a new SQLite file and returns its bytes.
	 */
	static byte[] listing() throws IOException {
		String script;
		try (InputStream in = ListingServer.class.getResourceAsStream("listing.sql")) {
			script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		File file = File.createTempFile("listing", ".db");
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String statement : script.replaceAll("(?m)^--.*$", "").split(";")) {
			if (!statement.trim().isEmpty()) {
				db.execSQL(statement);
			}
		}
		db.close();
		byte[] bytes = Files.readAllBytes(file.toPath());
		file.delete();
		return bytes;
	}
}
