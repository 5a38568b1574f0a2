/*
 * STAND-IN for Google's geocoding web API (https://maps.googleapis.com/maps/api/geocode/json) and
 * for the web page that holds the privacy policy, neither of which can be reached here.
 * An HTTPS server on 127.0.0.1:443 answers ?address= with the places of the data file whose
 * address holds every word asked for, and ?latlng= with the place nearest the point, as JSON
 * (results[].formatted_address, status); it serves the privacy page at /privacy.html.
 * Run: java stubs/GeocodeServer.java KEYSTORE.p12 PASSWORD PLACES.tsv PRIVACY.html
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GeocodeServer
{
	record Place(double lat, double lng, String address) {}

	static final List<Place> places = new ArrayList<>();

	public static void main(String[] args) throws Exception
	{
		char[] pass = args[1].toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0]))
		{
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		for (String line : Files.readAllLines(Path.of(args[2])))
		{
			String[] f = line.split("\t");
			if (line.startsWith("#") || f.length < 3)
				continue;
			places.add(new Place(Double.parseDouble(f[0]), Double.parseDouble(f[1]), f[2]));
		}
		byte[] privacy = Files.readAllBytes(Path.of(args[3]));

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		// Query parameters other than address and latlng are ignored here, so a missing or wrong
		// key still gets results, unlike Google's service, which answers REQUEST_DENIED without a
		// valid key.
		server.createContext("/maps/api/geocode/json", ex -> reply(ex, "application/json", geocode(ex.getRequestURI().getRawQuery())));
		server.createContext("/privacy.html", ex -> reply(ex, "text/html", privacy));
		server.start();
		System.out.println("geocoding stand-in on https://127.0.0.1:443 with " + places.size() + " places");
	}

	static void reply(HttpExchange ex, String type, byte[] body) throws java.io.IOException
	{
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	static byte[] geocode(String query)
	{
		List<Place> found = new ArrayList<>();
		String status = "INVALID_REQUEST";
		for (String param : query == null ? new String[0] : query.split("&"))
		{
			String[] kv = param.split("=", 2);
			String value = kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
			if (kv[0].equals("address"))
				found = forward(value);
			else if (kv[0].equals("latlng"))
				found = reverse(value);
			else
				continue;
			status = found.isEmpty() ? "ZERO_RESULTS" : "OK";
		}
		StringBuilder sb = new StringBuilder("{\"results\":[");
		for (int i = 0; i < found.size(); i++)
		{
			Place p = found.get(i);
			// Each result holds only formatted_address and geometry.location, where Google's
			// results also carry fields such as address_components, place_id and types.
			sb.append(i > 0 ? "," : "").append("{\"formatted_address\":\"").append(p.address().replace("\"", "\\\""))
				.append("\",\"geometry\":{\"location\":{\"lat\":").append(p.lat()).append(",\"lng\":").append(p.lng()).append("}}}");
		}
		sb.append("],\"status\":\"").append(status).append("\"}");
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/** The places whose address holds every word of the query. */
	static List<Place> forward(String address)
	{
		List<Place> found = new ArrayList<>();
		String[] words = address.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
		for (Place p : places)
		{
			String[] have = p.address().toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
			boolean all = words.length > 0;
			for (String w : words)
				if (!w.isEmpty() && !List.of(have).contains(w))
					all = false;
			if (all)
				found.add(p);
		}
		return found;
	}

	/** The place nearest the point "lat,lng". */
	static List<Place> reverse(String latlng)
	{
		String[] f = latlng.split(",");
		double lat = Double.parseDouble(f[0].trim()), lng = Double.parseDouble(f[1].trim());
		Place best = null;
		double bestD = Double.MAX_VALUE;
		for (Place p : places)
		{
			double dLat = Math.toRadians(p.lat() - lat), dLng = Math.toRadians(p.lng() - lng);
			double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat())) * Math.pow(Math.sin(dLng / 2), 2);
			if (a < bestD)
			{
				bestD = a;
				best = p;
			}
		}
		List<Place> found = new ArrayList<>();
		if (best != null)
			found.add(best);
		return found;
	}
}
