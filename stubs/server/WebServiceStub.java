// Stands in for the app's web service, the server at Constants.WEB_SERVICE_URL that
// com.app.nowandroidapplive.ws.WebServiceHandler (and the registration screen's Register post)
// talks to. It listens on 127.0.0.1 only and keeps everything in memory.
//
// Writes are JSON bodies POSTed to Register, UpdateLocation, PostMessage, PostBlockedWords,
// PostWhitedWords, PostChanneledWords and PostNotificationOnOff; Upload takes raw bytes
// (?ext=jpg) and answers the stored file's URL, served back under /files/. Reads are GETs:
// GetPendingMs?parameters=CreatedDate,lat,long,DeviceId, GetUserChannels?DeviceId= and
// GetUserKeyWords?DeviceId=, each answering a JSON string literal that holds a JSON array.
// Calls are told apart by the last path segment, so any base path works.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebServiceStub {

	/** A radius of this many miles or more means everywhere. */
	public static final int EVERYWHERE = 5000;

	private static final DateTimeFormatter IN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
			.withZone(ZoneOffset.UTC);

	/** What the server knows of one device (by its ANDROID_ID). */
	public static class Device {
		public String gcmRegId = "", userName = "", profilePic = "", version = "", platform = "";
		public double latitude, longitude;
		public int radius = EVERYWHERE;
		public String blockedWords = "", whiteWords = "", channelWords = "";
		public boolean blockOn, whiteOn, channelOn;
	}

	/** One posted message; created is in milliseconds since the epoch (UTC). */
	public static class Msg {
		public String id, deviceId, userName, profilePic, tag, text, channel, imgUrl, thumbnail;
		public double latitude, longitude;
		public boolean isPrivate, loc;
		public long created;
	}

	private final HttpServer http;
	private final Map<String, Device> devices = new HashMap<>();
	private final List<Msg> messages = new ArrayList<>();
	private final Map<String, byte[]> files = new HashMap<>();

	private WebServiceStub(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on the port (0 for a free one). */
	public static WebServiceStub start(int port) throws IOException {
		return new WebServiceStub(port);
	}

	public static void main(String[] args) throws IOException {
		WebServiceStub stub = start(Integer.parseInt(args[0]));
		System.out.println("Web service stub at " + stub.url());
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The base URL for Constants.WEB_SERVICE_URL, ending with "/". */
	public String url() {
		return "http://127.0.0.1:" + port() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	/** The device's stored state, or null if it never called. */
	public synchronized Device device(String deviceId) {
		return devices.get(deviceId);
	}

	public synchronized List<Msg> messages() {
		return new ArrayList<>(messages);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				String name = path.substring("/files/".length());
				byte[] data = files.get(name);
				String type = URLConnection.guessContentTypeFromName(name);
				if (data == null)
					reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				else
					reply(ex, 200, type == null ? "application/octet-stream" : type, data);
				return;
			}
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			String reply;
			switch (path.substring(path.lastIndexOf('/') + 1)) {
			case "Register": reply = register(json(body)); break;
			case "UpdateLocation": reply = updateLocation(json(body)); break;
			case "PostMessage": reply = postMessage(json(body)); break;
			case "PostBlockedWords":
			case "PostWhitedWords":
			case "PostChanneledWords": reply = postWords(path, json(body)); break;
			case "PostNotificationOnOff": reply = postOnOff(json(body)); break;
			case "Upload": reply = upload(q.get("ext"), body); break;
			case "GetPendingMs": reply = pending(q.get("parameters")); break;
			case "GetUserChannels": reply = wordsOf(q.get("DeviceId"), "Channel"); break;
			case "GetUserKeyWords": reply = wordsOf(q.get("DeviceId"), "Keyword"); break;
			default:
				reply(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			reply(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			reply(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String register(JSONObject j) throws Exception {
		Device d = deviceFor(j.getString("DeviceId"));
		d.version = j.optString("Version", "");
		d.platform = j.optString("Platform", "");
		d.latitude = j.optDouble("Latitude", 0);
		d.longitude = j.optDouble("Longitude", 0);
		d.radius = j.optInt("LocationOrder", EVERYWHERE);
		d.gcmRegId = j.optString("GCMRegID", "");
		d.userName = j.optString("UserName", "");
		d.profilePic = j.optString("ProfilePic", "");
		return "\"Registered successfully\"";
	}

	private String updateLocation(JSONObject j) throws Exception {
		Device d = deviceFor(j.getString("DeviceId"));
		d.gcmRegId = j.optString("GCMRegID", d.gcmRegId);
		d.latitude = j.optDouble("Latitude", d.latitude);
		d.longitude = j.optDouble("Longitude", d.longitude);
		d.radius = j.optInt("LocationOrder", d.radius);
		return "\"Location updated successfully\"";
	}

	private String postMessage(JSONObject j) throws Exception {
		Msg m = new Msg();
		m.deviceId = j.getString("DeviceId");
		Device poster = devices.get(m.deviceId);
		m.userName = poster == null ? "" : poster.userName;
		m.profilePic = poster == null ? "" : poster.profilePic;
		m.tag = j.optString("Tittle", "");
		m.text = j.optString("AlrtMessage", "");
		m.channel = j.optString("Channel", "");
		m.imgUrl = j.optString("ImgUrl", "");
		m.thumbnail = j.optString("thumbnail", "");
		m.latitude = j.optDouble("Lat", 0);
		m.longitude = j.optDouble("Long", 0);
		m.isPrivate = on(j.optString("isprivate", ""));
		m.loc = on(j.optString("loc", ""));
		m.created = System.currentTimeMillis();
		m.id = String.valueOf(messages.size() + 1);
		messages.add(m);
		return "\"Message posted successfully\"";
	}

	private String postWords(String path, JSONObject j) throws Exception {
		Device d = deviceFor(j.getString("DeviceId"));
		String words = j.optString("Words", "");
		boolean active = on(j.optString("IsActive", ""));
		if (path.endsWith("PostBlockedWords")) {
			d.blockedWords = words;
			d.blockOn = active;
		} else if (path.endsWith("PostWhitedWords")) {
			d.whiteWords = words;
			d.whiteOn = active;
		} else {
			d.channelWords = words;
			d.channelOn = active;
		}
		return "\"Words saved successfully\"";
	}

	private String postOnOff(JSONObject j) throws Exception {
		Device d = deviceFor(j.getString("DeviceId"));
		boolean active = on(j.optString("IsActive", ""));
		switch (j.getString("ListName")) {
		case "BlockList": d.blockOn = active; break;
		case "WhiteList": d.whiteOn = active; break;
		case "ChannelList": d.channelOn = active; break;
		default: throw new IllegalArgumentException("Unknown list " + j.getString("ListName"));
		}
		return "\"Saved successfully\"";
	}

	private String upload(String ext, byte[] data) {
		ext = ext == null ? "" : ext.replaceAll("[^A-Za-z0-9]", "");
		String name = "f" + (files.size() + 1) + (ext.isEmpty() ? "" : "." + ext);
		files.put(name, data);
		// Built by hand: a JSON encoder could escape the slashes, which the callers keep.
		return "\"" + url() + "files/" + name + "\"";
	}

	/** Messages created after the given time that the device should see from the given place. */
	private String pending(String parameters) throws Exception {
		String[] p = parameters.split(",", -1);
		String date = p[0].trim();
		long since = date.isEmpty() ? Long.MIN_VALUE
				: LocalDateTime.parse(date, IN).toInstant(ZoneOffset.UTC).toEpochMilli();
		double lat = Double.parseDouble(p[1].trim());
		double lng = Double.parseDouble(p[2].trim());
		Device d = devices.get(p[3].trim());
		if (d == null)
			d = new Device();
		JSONArray items = new JSONArray();
		for (Msg m : messages) {
			if (m.created <= since)
				continue;
			if (d.radius < EVERYWHERE && miles(lat, lng, m.latitude, m.longitude) > d.radius)
				continue;
			if (d.blockOn && holdsWord(d.blockedWords, m))
				continue;
			if (d.whiteOn && !holdsWord(d.whiteWords, m))
				continue;
			if (d.channelOn && !m.channel.isEmpty() && !listed(d.channelWords, m.channel))
				continue;
			JSONObject o = new JSONObject();
			o.put("AlrtMsgId", m.id);
			o.put("AlrtMessage", m.text);
			o.put("Tittle", m.tag);
			o.put("Channel", m.channel);
			o.put("ImgUrl", m.imgUrl);
			o.put("Lat", String.valueOf(m.latitude));
			o.put("Long", String.valueOf(m.longitude));
			o.put("CreatedOn", OUT.format(Instant.ofEpochMilli(m.created)));
			o.put("UserName", m.userName);
			o.put("UsrProfilePic", m.profilePic);
			o.put("isprivate", m.isPrivate ? "True" : "False");
			o.put("thumbnail", m.thumbnail);
			o.put("loc", m.loc ? "True" : "False");
			items.put(o);
		}
		return JSONObject.quote(items.toString());
	}

	/** [{key: words}] for a known device, [] otherwise, as a JSON string literal. */
	private String wordsOf(String deviceId, String key) throws Exception {
		Device d = devices.get(deviceId);
		JSONArray items = new JSONArray();
		if (d != null)
			items.put(new JSONObject().put(key, key.equals("Channel") ? d.channelWords : d.blockedWords));
		return JSONObject.quote(items.toString());
	}

	private Device deviceFor(String deviceId) {
		return devices.computeIfAbsent(deviceId, k -> new Device());
	}

	/** True if the tag or text holds any of the comma-separated words, ignoring case. */
	private static boolean holdsWord(String words, Msg m) {
		String tag = m.tag.toLowerCase(), text = m.text.toLowerCase();
		for (String w : words.split(",")) {
			w = w.trim().toLowerCase();
			if (!w.isEmpty() && (tag.contains(w) || text.contains(w)))
				return true;
		}
		return false;
	}

	private static boolean listed(String words, String channel) {
		for (String w : words.split(","))
			if (w.trim().equalsIgnoreCase(channel.trim()))
				return true;
		return false;
	}

	/** Haversine distance in miles. */
	private static double miles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The app sends flags as "true"/"false" (or "True"/"False", "1"/"0"). */
	private static boolean on(String flag) {
		return flag.equalsIgnoreCase("true") || flag.equals("1");
	}

	private static JSONObject json(byte[] body) throws Exception {
		return new JSONObject(new String(body, StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		return q;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
