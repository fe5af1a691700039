/*
 * Stand-in for the map server, which can't be had here. It answers the map URL (string
 * pref_url_map_remote_path, on this machine) with a blank map of Alberta's box in the mapsforge
 * binary map format, version 3: a header, one zoom interval and a tile index of empty tiles.
 */
package servers;

import com.sun.net.httpserver.HttpServer;

import org.mapsforge.core.util.MercatorProjection;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class MapServer {
	public static final int PORT = 8632;
	public static final String PATH = "/alberta.map";
	private static final double MIN_LAT = 48.9, MIN_LON = -120.1, MAX_LAT = 60.1, MAX_LON = -109.9;
	private static final byte BASE_ZOOM = 7, MIN_ZOOM = 0, MAX_ZOOM = 21;
	private static HttpServer server;

	private MapServer() {
	}

	public static synchronized void start() throws IOException {
		if (server == null) {
			server = ListingServer.serve(PORT, PATH, blankMap());
		}
	}

	static byte[] blankMap() throws IOException {
		long tilesX = MercatorProjection.longitudeToTileX(MAX_LON, BASE_ZOOM) - MercatorProjection.longitudeToTileX(MIN_LON, BASE_ZOOM) + 1;
		long tilesY = MercatorProjection.latitudeToTileY(MIN_LAT, BASE_ZOOM) - MercatorProjection.latitudeToTileY(MAX_LAT, BASE_ZOOM) + 1;
		// Each tile's 5-byte entry points past the index: every tile is empty.
		long subFileSize = tilesX * tilesY * 5;

		ByteArrayOutputStream rest = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(rest);
		header.writeInt(3);
		long sizeAt = header.size();
		header.writeLong(0);
		header.writeLong(System.currentTimeMillis());
		header.writeInt((int) (MIN_LAT * 1000000));
		header.writeInt((int) (MIN_LON * 1000000));
		header.writeInt((int) (MAX_LAT * 1000000));
		header.writeInt((int) (MAX_LON * 1000000));
		header.writeShort(256);
		byte[] projection = "Mercator".getBytes(StandardCharsets.UTF_8);
		header.writeByte(projection.length);
		header.write(projection);
		header.writeByte(0);
		header.writeShort(0);
		header.writeShort(0);
		header.writeByte(1);
		header.writeByte(BASE_ZOOM);
		header.writeByte(MIN_ZOOM);
		header.writeByte(MAX_ZOOM);
		long startAt = header.size();
		header.writeLong(0);
		header.writeLong(subFileSize);

		byte[] magic = "mapsforge binary OSM".getBytes(StandardCharsets.US_ASCII);
		long subFileStart = magic.length + 4 + rest.size();
		byte[] fields = rest.toByteArray();
		ByteBuffer.wrap(fields).putLong((int) sizeAt, subFileStart + subFileSize).putLong((int) startAt, subFileStart);

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.write(magic);
		out.writeInt(fields.length);
		out.write(fields);
		for (long tile = 0; tile < tilesX * tilesY; tile++) {
			for (int shift = 32; shift >= 0; shift -= 8) {
				out.writeByte((int) (subFileSize >> shift));
			}
		}
		return file.toByteArray();
	}
}
