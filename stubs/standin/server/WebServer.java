/*
 * Stand-in for the app's web server (AppConfig.serverString and NetsConstant.HostName), which can't be had
 * here: a small working replacement on a loopback address, on the JDK's HTTP server. The path prefixes app/,
 * daza_app/, demo_app/, example_app/ and mobile_app/ are one backend. It keeps accounts, sessions (the
 * PHPSESSID cookie that login.php and reg_third.php set), posts with their uploads, comments, likes,
 * favourites, reports, tracks and short videos in memory, stores the uploaded files under a data directory
 * and serves them back, and answers in the shapes the app's callers read. Start data (topics, ads, articles,
 * weather by city, the newest firmware) comes from /standin/server/data.json on the class path.
 * Run alone: java standin.server.WebServer [host [port [dataDir]]]
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Parses every request on the five prefixes into a Req, which merges query, urlencoded or
 * multipart fields into one map and keeps uploaded files apart. It then handles the request while
 * holding the server's monitor, so the in-memory lists, the session map and the shared seq counter
 * change for one request at a time. route dispatches on path and action to the helpers, and any
 * path it does not match is read as a file from the data directory. Most replies are JSON of the
 * form {error, message}, built with o, ok and err. An exception becomes a 500 that carries its
 * text.
 */
public class WebServer {
	static final Pattern PATH = Pattern.compile("/(app|daza_app|demo_app|example_app|mobile_app)/(.*)");
	static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
	static final Pattern SESSION = Pattern.compile("PHPSESSID=([^;\\s]+)");
	static final String[] PROFILE = { "email", "city", "birthday", "nickname", "job", "realname", "company", "hometown", "car", "intro" };
	static final int PAGE = 10;

	final HttpServer http;
	final String host;
	final File dir;
	final JsonObject start;
	final Map<String, JsonObject> users = new LinkedHashMap<>();
	final Map<String, String> sessions = new HashMap<>();
	final List<JsonObject> posts = new ArrayList<>(), comments = new ArrayList<>(), favs = new ArrayList<>(), tracks = new ArrayList<>(), reports = new ArrayList<>();
	final Set<String> likes = new HashSet<>();
	int seq;

	/** One uploaded file of a multipart request. */
	static class Part {
		String type;
		byte[] data;
	}

	/** The request being answered: query and form fields in one map, uploaded files, the session's user. */
	class Req {
		final HttpExchange ex;
		final Map<String, String> p = new HashMap<>();
		final Map<String, Part> files = new LinkedHashMap<>();
		final String host;
		String sid;
		JsonObject user;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			host = ex.getRequestHeaders().getFirst("Host");
			form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (type.startsWith("multipart/form-data"))
				multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
			else if (type.contains("x-www-form-urlencoded"))
				form(new String(body, UTF_8));
			List<String> cookies = ex.getRequestHeaders().get("Cookie");
			Matcher m = SESSION.matcher(cookies == null ? "" : String.join(";", cookies));
			sid = m.find() ? m.group(1) : null;
		}

		void form(String s) {
			if (s == null || s.isEmpty())
				return;
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
			}
		}

		void multipart(byte[] b, String boundary) {
			byte[] dash = ("--" + boundary).getBytes(UTF_8), next = ("\r\n--" + boundary).getBytes(UTF_8);
			int at = find(b, dash, 0);
			while (b[at + dash.length] != '-') {
				int head = at + dash.length + 2, end = find(b, "\r\n\r\n".getBytes(UTF_8), head);
				String headers = new String(b, head, end - head, UTF_8);
				int stop = find(b, next, end + 4);
				Matcher m = NAME.matcher(headers);
				m.find();
				byte[] data = Arrays.copyOfRange(b, end + 4, stop);
				if (m.group(3) == null)
					p.put(m.group(1), new String(data, UTF_8));
				else {
					Part part = new Part();
					Matcher t = Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(headers);
					t.find();
					part.type = t.group(1).trim();
					part.data = data;
					files.put(m.group(1), part);
				}
				at = stop + 2;
			}
		}

		String s(String k) {
			return p.getOrDefault(k, "");
		}
	}

	private WebServer(String host, int port, File dataDir) throws IOException {
		dir = dataDir;
		try (Reader r = new InputStreamReader(WebServer.class.getResourceAsStream("/standin/server/data.json"), UTF_8)) {
			start = JsonParser.parseReader(r).getAsJsonObject();
		}
		for (JsonElement e : start.getAsJsonArray("ads"))
			draw("ad/" + s(e, "image"), s(e, "colour"));
		for (JsonElement e : start.getAsJsonArray("articles"))
			draw("admin/article/images/" + s(e, "img"), s(e, "colour"));
		JsonObject fw = start.getAsJsonObject("firmware");
		write("bin/" + s(fw, "file"), s(fw, "content").getBytes(UTF_8));
		http = HttpServer.create(new InetSocketAddress(host, port), 0);
		this.host = host;
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public static WebServer start(String host, int port, File dataDir) throws IOException {
		return new WebServer(host, port, dataDir == null ? new File("target/standin-server") : dataDir);
	}

	/** "host:port", the value the app's address settings are built on. */
	public String getBaseHost() {
		return host + ":" + http.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException {
		WebServer w = start(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8080,
				args.length > 2 ? new File(args[2]) : null);
		System.out.println("Web server stand-in on http://" + w.getBaseHost() + "/ (files in " + w.dir.getAbsolutePath() + ")");
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			Matcher m = PATH.matcher(ex.getRequestURI().getPath());
			if (!m.matches()) {
				send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
				return;
			}
			Req q = new Req(ex);
			synchronized (this) {
				q.user = users.get(sessions.get(q.sid));
				route(q, m.group(2));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	void route(Req q, String path) throws IOException {
		JsonObject u = q.user, post;
		switch (path) {
		case "php/reg.php":
			if (byPhone(q.s("phone")) != null)
				reply(q, err("This phone number is already registered"));
			else
				reply(q, ok(me(newUser(String.valueOf(++seq), q, "0"), q, false)));
			return;
		case "php/login.php":
			u = byPhone(q.s("phone"));
			if (u == null || !s(u, "password").equals(q.s("password"))) {
				reply(q, err("Wrong phone number or password"));
				return;
			}
			u.addProperty("login_count", String.valueOf(Integer.parseInt(s(u, "login_count")) + 1));
			u.addProperty("last_login", now());
			u.addProperty("os", q.s("os"));
			reply(q, ok(me(login(q, u), q, false)));
			return;
		case "php/user/checkUserPhone.php":
			reply(q, users.containsKey("platform_wechat_" + q.s("uid")) ? o("error", 0) : err("This WeChat account is not registered"));
			return;
		case "php/reg_third.php":
			u = users.get("platform_wechat_" + q.s("uid"));
			if (u == null)
				u = newUser("platform_wechat_" + q.s("uid"), q, "1");
			u.addProperty("login_count", String.valueOf(Integer.parseInt(s(u, "login_count")) + 1));
			u.addProperty("last_login", now());
			reply(q, ok(me(login(q, u), q, true)));
			return;
		case "php/changePwd.php":
			if (q.p.containsKey("getPassword") && (u = byPhone(q.s("phone"))) == null)
				reply(q, err("This phone number is not registered"));
			else if (!q.p.containsKey("getPassword") && !s(u, "password").equals(q.s("oldPwd")))
				reply(q, err("Wrong old password"));
			else {
				u.addProperty("password", q.s("password"));
				reply(q, ok("Password changed"));
			}
			return;
		case "php/edit_profile.php":
			for (String k : PROFILE)
				if (q.p.containsKey(k))
					u.addProperty(k, q.s(k));
			Part avatar = q.files.get("profile");
			if (avatar != null) {
				String name = s(u, "user_id") + "_" + (++seq) + ext(avatar);
				write("profile/" + name, avatar.data);
				u.addProperty("profile", name);
			}
			reply(q, ok(me(u, q, false)));
			return;
		case "php/user/getUserInfo.php":
			if ("viewed".equals(q.s("action")) && (post = post(q.s("share_id"))) != null) {
				post.addProperty("read_count", post.get("read_count").getAsInt() + 1);
				reply(q, o("error", 0));
			} else
				reply(q, ok(me(users.get(q.s("user_id")), q, false)));
			return;
		case "php/community/share.php":
			int id = ++seq, n = 0;
			List<String> media = new ArrayList<>();
			for (Part f : q.files.values()) {
				if (f.type.startsWith("video")) {
					write("upload/movie/" + id + ext(f), f.data);
					write("upload/movie/" + id + ".m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:60\n#EXTINF:60,\n" + id + ext(f) + "\n#EXT-X-ENDLIST\n").getBytes(UTF_8));
					draw("upload/movie/" + id + ".jpg", "#404040");
					media.add("movie/" + id + ".m3u8");
				} else {
					write("upload/" + id + "_" + (++n) + ext(f), f.data);
					media.add(id + "_" + n + ext(f));
				}
			}
			posts.add(0, o("id", id, "owner", s(u, "user_id"), "user_id", s(u, "user_id"), "create_date", now(), "text_content", q.s("share_text"),
					"media", String.join("|", media), "gps_x", q.s("gps_x"), "gps_y", q.s("gps_y"), "tag_id", num(q.s("tag")), "read_count", 0,
					"community", num(q.s("community"))));
			reply(q, ok(o("id", id)));
			return;
		case "php/community/index.php":
			community(q, u);
			return;
		case "php/feedback.php":
			reports.add(o("user_id", u == null ? "" : s(u, "user_id"), "type", q.s("type"), "txt", q.s("txt"), "date", now()));
			reply(q, o("error", 0));
			return;
		case "php/fav/favorites.php":
			favourites(q, u);
			return;
		case "php/community/road.php":
			road(q, u);
			return;
		case "php/weather/Weather.php":
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Profiles>");
			for (Map.Entry<String, JsonElement> e : start.getAsJsonObject("weather").entrySet()) {
				String c = e.getKey().toLowerCase(), asked = q.s("city").toLowerCase();
				if (!asked.isEmpty() && (asked.contains(c) || c.contains(asked))) {
					x.append("<Weather><city>").append(xml(e.getKey())).append("</city>");
					for (String k : new String[] { "status1", "temperature1", "temperature2" })
						x.append('<').append(k).append('>').append(xml(s(e.getValue(), k))).append("</").append(k).append('>');
					x.append("</Weather>");
					break;
				}
			}
			send(q.ex, 200, "text/xml; charset=UTF-8", x.append("</Profiles>\n").toString().getBytes(UTF_8));
			return;
		case "php/ad/getAdList.php":
			reply(q, ok(o("image_path", url(q, "ad/"), "list", start.get("ads"))));
			return;
		case "php/article/getArticleList.php":
			reply(q, ok(o("list", start.get("articles"))));
			return;
		case "php/bin/checkUpgrade.php":
			JsonObject fw = start.getAsJsonObject("firmware");
			reply(q, ok(o("newestVersion", s(fw, "newestVersion"), "filename", "http://" + q.host + "/mobile_app/bin/" + s(fw, "file"))));
			return;
		case "php/ShortVideo/ShortVideo.php":
			Part movie = q.files.get("movie1");
			int v = ++seq;
			write("short/" + v + ext(movie), movie.data);
			draw("short/" + v + ".jpg", "#404040");
			reply(q, ok(o("playUrl", url(q, "short/" + v + ext(movie)), "path", url(q, "short/"), "preview", v + ".jpg")));
			return;
		default:
			File f = new File(dir, path);
			if (!f.isFile())
				send(q.ex, 404, "text/plain", "Not found".getBytes(UTF_8));
			else
				send(q.ex, 200, type(path), Files.readAllBytes(f.toPath()));
		}
	}

	/** community/index.php: the post lists, comments, likes and the user's own posts. */
	void community(Req q, JsonObject u) throws IOException {
		JsonObject post;
		int page = Math.max(1, num(q.s("page"))) - 1;
		switch (q.s("action")) {
		case "getAlbum":
			if (q.p.containsKey("tag_id")) {
				reply(q, ok(o("tag_id", q.s("tag_id"), "image_path", url(q, "upload/"),
						"data", list(q, find(p -> isPost(p) && s(p, "tag_id").equals(q.s("tag_id"))), page * PAGE, PAGE))));
				return;
			}
			JsonArray topics = new JsonArray();
			for (JsonElement t : start.getAsJsonArray("tags"))
				topics.add(o("tag", t, "data", list(q, find(p -> isPost(p) && s(p, "tag_id").equals(s(t, "id"))), 0, 2)));
			reply(q, ok(o("image_path", url(q, "upload/"), "list", topics)));
			return;
		case "newest":
			JsonArray pages = new JsonArray();
			pages.add(list(q, find(WebServer::isPost), page * PAGE, PAGE));
			reply(q, ok(o("image_path", url(q, "upload/"), "list", pages)));
			return;
		case "around":
			List<JsonObject> near = near(find(WebServer::isPost), q.s("lat"), q.s("long"));
			reply(q, ok(o("image_path", url(q, "upload/"), "list",
					o("pic", list(q, filter(near, p -> !s(p, "media").startsWith("movie")), page * PAGE, PAGE),
							"vid", list(q, filter(near, p -> s(p, "media").startsWith("movie")), page * PAGE, PAGE)))));
			return;
		case "getComments":
			JsonArray said = new JsonArray();
			for (JsonObject c : comments)
				if (s(c, "share_id").equals(q.s("share_id")))
					said.add(o("sender_id", s(c, "sender_id"), "send_date", s(c, "send_date"), "comment_text", s(c, "comment_text")));
			reply(q, ok(said));
			return;
		case "getItemDataById":
			post = post(q.s("item_id"));
			reply(q, ok(o("supported", supporters(post), "favorited", fav(u, post) == null ? 0 : 1)));
			return;
		case "comment":
			comments.add(o("share_id", q.s("replyToId"), "sender_id", s(u, "user_id"), "send_date", now(), "comment_text", q.s("txt")));
			reply(q, o("error", 0));
			return;
		case "doSupport":
			post = post(q.s("share_id"));
			if (!likes.add(s(post, "id") + "|" + s(u, "user_id")))
				reply(q, o("error", 1, "message", o("description", "Commented!")));
			else
				reply(q, ok(o("supported", supporters(post))));
			return;
		case "getMyArticleList":
			reply(q, ok(o("image_path", url(q, "upload/"), "data", list(q, find(p -> s(p, "owner").equals(s(u, "user_id"))), 0, posts.size()))));
			return;
		case "deleteArticle":
			posts.removeIf(p -> s(p, "id").equals(q.s("id")) && s(p, "owner").equals(s(u, "user_id")));
			reply(q, o("error", 0));
		}
	}

	/** fav/favorites.php: add, delete (by favourite id or by post id) and the list. */
	void favourites(Req q, JsonObject u) throws IOException {
		JsonObject post;
		switch (q.s("action")) {
		case "add":
			favs.add(o("id", ++seq, "user_id", s(u, "user_id"), "item_id", q.s("item_id"), "create_date", now()));
			reply(q, ok(o("id", seq)));
			return;
		case "delete":
			favs.removeIf(f -> s(f, "user_id").equals(s(u, "user_id")) && (s(f, "id").equals(q.s("id")) || s(f, "item_id").equals(q.s("id"))));
			reply(q, o("error", 0));
			return;
		case "getList":
			JsonArray list = new JsonArray();
			for (JsonObject f : favs)
				if (s(f, "user_id").equals(s(u, "user_id")) && (post = post(s(f, "item_id"))) != null) {
					JsonObject j = item(q, post);
					j.addProperty("id", s(f, "id"));
					j.addProperty("item_id", s(post, "id"));
					j.addProperty("preview", url(q, "upload/") + s(post, "media").split("\\|")[0]);
					list.add(j);
				}
			reply(q, ok(list));
		}
	}

	/** community/road.php: tracks (page numbers from 0) and road reports (posts of community 0). */
	void road(Req q, JsonObject u) throws IOException {
		int page = Math.max(0, num(q.s("page")));
		switch (q.s("action")) {
		case "getRoadCondition":
			List<JsonObject> near = near(find(p -> "0".equals(s(p, "community"))), q.s("gps_x"), q.s("gps_y"));
			reply(q, ok(o("image_path", url(q, "upload/"), "data", list(q, near, 0, 2 * PAGE))));
			return;
		case "getAroundTrack":
			List<JsonObject> others = filter(tracks, t -> u == null || !s(t, "user_id").equals(s(u, "user_id")));
			reply(q, ok(o("data", tracks(q, near(others, q.s("gps_x"), q.s("gps_y")), page))));
			return;
		}
		if (u == null) {
			reply(q, err("Please log in"));
			return;
		}
		switch (q.s("action")) {
		case "postTrack":
			int id = ++seq;
			write("track/" + id + ".txt", q.s("path_data").getBytes(UTF_8));
			tracks.add(0, o("id", id, "user_id", s(u, "user_id"), "upload_date", String.valueOf(new Date().getTime() / 1000),
					"gps_x", q.s("gps_x"), "gps_y", q.s("gps_y")));
			reply(q, ok(o("id", id)));
			return;
		case "getMyTrack":
			reply(q, ok(o("user_info", o("nickname", s(u, "nickname"), "profile", avatar(q, u)),
					"data", tracks(q, filter(tracks, t -> s(t, "user_id").equals(s(u, "user_id"))), page))));
		}
	}

	JsonArray tracks(Req q, List<JsonObject> from, int page) {
		JsonArray a = new JsonArray();
		for (JsonObject t : from.subList(Math.min(from.size(), page * PAGE), Math.min(from.size(), (page + 1) * PAGE))) {
			JsonObject owner = users.get(s(t, "user_id"));
			a.add(o("id", t.get("id"), "user_id", s(t, "user_id"), "upload_date", s(t, "upload_date"),
					"path", url(q, "track/" + s(t, "id") + ".txt"), "gps_x", dbl(s(t, "gps_x")), "gps_y", dbl(s(t, "gps_y")),
					"nickname", s(owner, "nickname"), "profile", avatar(q, owner)));
		}
		return a;
	}

	/** One page of posts, in the shape every list reads. */
	JsonArray list(Req q, List<JsonObject> from, int skip, int count) {
		JsonArray a = new JsonArray();
		for (JsonObject p : from.subList(Math.min(from.size(), skip), Math.min(from.size(), skip + count)))
			a.add(item(q, p));
		return a;
	}

	JsonObject item(Req q, JsonObject p) {
		JsonObject j = p.deepCopy(), owner = users.get(s(p, "owner"));
		j.addProperty("phone", s(owner, "phone"));
		j.addProperty("nickname", s(owner, "nickname"));
		j.addProperty("profile", avatar(q, owner));
		j.addProperty("supported_count", supporters(p));
		j.addProperty("supported", supporters(p));
		j.addProperty("favorited", fav(q.user, p) == null ? 0 : 1);
		return j;
	}

	static boolean isPost(JsonObject p) {
		return "1".equals(s(p, "community"));
	}

	List<JsonObject> find(Predicate<JsonObject> test) {
		return filter(posts, test);
	}

	static List<JsonObject> filter(List<JsonObject> from, Predicate<JsonObject> test) {
		List<JsonObject> l = new ArrayList<>(from);
		l.removeIf(test.negate());
		return l;
	}

	/** Sorted by distance from lat,lng (stable, so newest first among equals). */
	static List<JsonObject> near(List<JsonObject> from, String lat, String lng) {
		double la = dbl(lat), ln = dbl(lng), c = Math.cos(Math.toRadians(la));
		from.sort(Comparator.comparingDouble(p -> Math.hypot(dbl(s(p, "gps_x")) - la, (dbl(s(p, "gps_y")) - ln) * c)));
		return from;
	}

	JsonObject post(String id) {
		for (JsonObject p : posts)
			if (s(p, "id").equals(id))
				return p;
		return null;
	}

	int supporters(JsonObject post) {
		int n = 0;
		for (String l : likes)
			if (l.startsWith(s(post, "id") + "|"))
				n++;
		return n;
	}

	JsonObject fav(JsonObject u, JsonObject post) {
		for (JsonObject f : favs)
			if (u != null && s(f, "user_id").equals(s(u, "user_id")) && s(f, "item_id").equals(s(post, "id")))
				return f;
		return null;
	}

	JsonObject byPhone(String phone) {
		for (JsonObject u : users.values())
			if (s(u, "phone").equals(phone))
				return u;
		return null;
	}

	JsonObject newUser(String id, Req q, String from) {
		JsonObject u = o("user_id", id, "phone", q.s("phone"), "password", q.s("password"), "email", q.s("email"), "sex", q.s("sex"),
				"city", q.s("city"), "lang", q.s("language"), "reg_date", now(), "nickname", q.p.getOrDefault("nickname", q.s("phone")),
				"job", "", "realname", "", "company", "", "hometown", "", "car", "", "intro", "", "birthday", "", "profile", "", "dvr", "",
				"last_login", "", "login_count", "0", "reg_from", from, "os", q.s("os"));
		users.put(id, u);
		return u;
	}

	JsonObject login(Req q, JsonObject u) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, s(u, "user_id"));
		q.ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
		return u;
	}

	/** The user record as login.php answers it. */
	JsonObject me(JsonObject u, Req q, boolean password) {
		JsonObject j = u.deepCopy();
		if (!password)
			j.remove("password");
		j.addProperty("image_path", url(q, "profile/"));
		return j;
	}

	String avatar(Req q, JsonObject u) {
		return s(u, "profile").isEmpty() ? "" : url(q, "profile/" + s(u, "profile"));
	}

	static String url(Req q, String file) {
		return "http://" + q.host + "/daza_app/" + file;
	}

	void write(String file, byte[] data) throws IOException {
		File f = new File(dir, file);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
	}

	/** A plain one-colour placeholder picture: start data, and video previews (a real frame would need a video decoder). */
	void draw(String file, String colour) throws IOException {
		File f = new File(dir, file);
		f.getParentFile().mkdirs();
		BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		int[] px = new int[320 * 180];
		Arrays.fill(px, Integer.parseInt(colour.substring(1), 16));
		img.setRGB(0, 0, 320, 180, px, 0, 320);
		ImageIO.write(img, file.endsWith(".png") ? "png" : "jpg", f);
	}

	/** The app uploads image/jpeg and video/quicktime. */
	static String ext(Part f) {
		return f.type.startsWith("video") ? ".mov" : ".jpg";
	}

	static String type(String file) {
		switch (file.substring(file.lastIndexOf('.') + 1)) {
		case "jpg":
			return "image/jpeg";
		case "png":
			return "image/png";
		case "m3u8":
			return "application/vnd.apple.mpegurl";
		case "mov":
			return "video/quicktime";
		default:
			return "application/octet-stream";
		}
	}

	static void reply(Req q, JsonObject j) throws IOException {
		send(q.ex, 200, "application/json; charset=UTF-8", j.toString().getBytes(UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
	}

	static JsonObject ok(Object message) {
		return o("error", 0, "message", message);
	}

	static JsonObject err(String message) {
		return o("error", 1, "message", message);
	}

	static JsonObject o(Object... kv) {
		JsonObject j = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			j.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1]
					: kv[i + 1] instanceof Number ? new JsonPrimitive((Number) kv[i + 1]) : new JsonPrimitive(String.valueOf(kv[i + 1])));
		return j;
	}

	static String s(JsonElement j, String k) {
		JsonElement e = j.getAsJsonObject().get(k);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	static int num(String s) {
		try {
			return (int) Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static double dbl(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static int find(byte[] b, byte[] what, int from) {
		outer: for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
			for (int k = 0; k < what.length; k++)
				if (b[i + k] != what[k])
					continue outer;
			return i;
		}
		return -1;
	}
}
