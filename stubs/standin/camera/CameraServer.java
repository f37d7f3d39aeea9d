/*
 * Stand-in for the dash camera (a Wi-Fi car DVR): a plain device stand-in that lets the app's code run against it
 * over loopback, keeping its own state (recording, lock, mode, settings, clock, card files). No Android classes.
 * - HTTP (default port 80): "/?custom=1&cmd=NNNN[&par=P|&str=S]" gives the XML reply
 *   <Function><Cmd>NNNN</Cmd><Status>0</Status>...</Function>; /CARDV/MOVIE/, /CARDV/MOVIE/RO/, /CARDV/PHOTO/
 *   listings (one <b>NAME</b>, one size "N.NN MB" and one date "yyyy/MM/dd HH:mm:ss" per file); downloads with
 *   Content-Length and Range ("bytes=N-");
 *   "?del=1" deletes; "?custom=1&cmd=4001" / "4002" on a file give a JPEG thumbnail.
 * - MJPEG live view (default port 8192): multipart/x-mixed-replace JPEG frames drawn here (a frame counter).
 * - announce(phoneHost, phonePort): connects from the camera's own address to the phone's port 3333 (the app's
 *   listener in VLCApplication sets DVR_IP from it and answers "1"), as a camera does when it joins the phone;
 *   cmd 3030 (join a network) announces itself to the asking host this way.
 * The camera's own status port 3333 (pushes of <Status>1/2/14</Status>) is not served: on this one machine the
 * phone's listener already holds port 3333 on every address, so the two cannot both be bound.
 * Clips and photos it starts with are small files it makes itself under the given directory (the SD card).
 */
package standin.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class CameraServer {
	public static final int PHONE_PORT = 3333;
	static final String[][] DEFAULTS = { { "2002", "0" }, { "2003", "1" }, { "2006", "0" }, { "2007", "1" },
			{ "2008", "1" }, { "2011", "2" }, { "2022", "0" } };
	static final int[] SEGMENTS = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };

	public final String host;
	public final File dir, movie, locked, photo;
	/** Settings by command (2002 resolution, 2003 loop, 2006 motion, 2007 audio, 2008 date stamp, 2011 G-sensor, 2022 parking). */
	public final Map<String, String> settings = new LinkedHashMap<String, String>();
	public volatile boolean recording, lock;
	public volatile int mode = 1, viewMode;
	public volatile String version = "Z900_V1.0.0", password, network, firmware;
	private long recStart, clockOffset;
	private String recName;
	private LocalDateTime recAt;
	private int counter;
	private final AtomicLong frames = new AtomicLong();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin-camera");
		t.setDaemon(true);
		return t;
	});
	private HttpServer http, mjpeg;

	private CameraServer(String host, File dir) {
		this.host = host;
		this.dir = dir;
		movie = new File(dir, "CARDV/MOVIE");
		locked = new File(movie, "RO");
		photo = new File(dir, "CARDV/PHOTO");
		reset();
	}

	/** Starts the camera on host (e.g. 127.0.0.2), with a fresh card in dir holding a few clips and photos; it records from power-up as a dash camera does. */
	public static CameraServer start(String host, int httpPort, int mjpegPort, File dir) throws IOException {
		CameraServer c = new CameraServer(host, dir);
		c.format();
		LocalDateTime t = c.now().minusHours(4);
		for (int i = 0; i < 3; i++)
			c.clip(c.movie, t = t.plusMinutes(40), 64 * 1024);
		c.clip(c.locked, t = t.plusMinutes(40), 64 * 1024);
		for (int i = 0; i < 3; i++)
			c.photo(t = t.plusMinutes(10));
		c.record(true);
		c.http = HttpServer.create(new InetSocketAddress(host, httpPort), 50);
		c.http.createContext("/", c::handle);
		c.http.setExecutor(c.pool);
		c.mjpeg = HttpServer.create(new InetSocketAddress(host, mjpegPort), 10);
		c.mjpeg.createContext("/", c::stream);
		c.mjpeg.setExecutor(c.pool);
		c.http.start();
		c.mjpeg.start();
		return c;
	}

	/** Connects from the camera's own address to the phone's listener and reads its "1"; true when answered. */
	public boolean announce(String phoneHost, int phonePort) {
		try (Socket s = new Socket()) {
			s.bind(new InetSocketAddress(host, 0));
			s.connect(new InetSocketAddress(phoneHost, phonePort), 5000);
			s.setSoTimeout(5000);
			return s.getInputStream().read() == '1';
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isRecording() {
		return recording;
	}

	/** The G-sensor's event: the clip being recorded is locked and goes to MOVIE/RO when it ends. */
	public void lock() {
		lock = recording;
	}

	/** File names in "MOVIE", "MOVIE/RO" or "PHOTO", sorted. */
	public List<String> files(String folder) {
		return names(new File(dir, "CARDV/" + folder));
	}

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.2";
		CameraServer c = start(host, args.length > 1 ? Integer.parseInt(args[1]) : 80,
				args.length > 2 ? Integer.parseInt(args[2]) : 8192,
				new File(args.length > 3 ? args[3] : "target/standin-camera"));
		System.out.println("camera on http://" + host + ":" + c.http.getAddress().getPort() + " and MJPEG port "
				+ c.mjpeg.getAddress().getPort() + ", card " + c.dir);
		if (args.length > 4)
			System.out.println("announced to " + args[4] + ": " + c.announce(args[4], PHONE_PORT));
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange x) throws IOException {
		try {
			String path = URLDecoder.decode(x.getRequestURI().getRawPath(), "UTF-8");
			Map<String, String> q = new HashMap<String, String>();
			String raw = x.getRequestURI().getRawQuery();
			for (String p : raw == null ? new String[0] : raw.split("&")) {
				int i = p.indexOf('=');
				q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
			}
			String cmd = "1".equals(q.get("custom")) ? q.get("cmd") : null;
			File f = new File(dir, path);
			if ("1".equals(q.get("del"))) {
				send(x, 200, "text/xml", reply("4003", f.delete() ? 0 : -1, "").getBytes(StandardCharsets.UTF_8));
			} else if ("4001".equals(cmd) || "4002".equals(cmd)) {
				if (!f.isFile())
					send(x, 404, "text/plain", new byte[0]);
				else
					send(x, 200, "image/jpeg", thumbnail(f, "4001".equals(cmd) ? 160 : 640));
			} else if (cmd != null) {
				send(x, 200, "text/xml", command(cmd, q, x).getBytes(StandardCharsets.UTF_8));
				if ("3030".equals(cmd)) {
					final String phone = x.getRemoteAddress().getAddress().getHostAddress();
					pool.execute(() -> {
						sleep(500);
						announce(phone, PHONE_PORT);
					});
				}
			} else if (f.isDirectory()) {
				send(x, 200, "text/html", listing(path.endsWith("/") ? path : path + "/", f).getBytes(StandardCharsets.UTF_8));
			} else if (f.isFile()) {
				byte[] all = Files.readAllBytes(f.toPath());
				String range = x.getRequestHeaders().getFirst("Range"); // "bytes=N-": from N to the end
				int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
				if (range != null)
					x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
				send(x, range == null ? 200 : 206, f.getName().endsWith(".JPG") ? "image/jpeg" : "video/quicktime",
						java.util.Arrays.copyOfRange(all, from, all.length));
			} else {
				send(x, 404, "text/plain", new byte[0]);
			}
		} finally {
			x.close();
		}
	}

	private synchronized String command(String cmd, Map<String, String> q, HttpExchange x) throws IOException {
		String par = q.get("par"), extra = "";
		int status = 0;
		switch (cmd) {
		case "1001": // take a photo
			String name = photo(now()).getName();
			extra = "<File>\n<NAME>" + name + "</NAME>\n<FPATH>A:\\CARDV\\PHOTO\\" + name + "</FPATH>\n</File>\n";
			break;
		case "2001": // 1 start, 0 stop recording
			record("1".equals(par));
			break;
		case "2016": // seconds recorded so far (the second in progress counts), 0 when not recording
			extra = value(recording ? (System.currentTimeMillis() - recStart) / 1000 + 1 : 0);
			break;
		case "2023": // lock state of the current clip
			extra = value(lock ? 1 : 0);
			break;
		case "3001": // 0 photo, 1 movie mode; photo mode ends the recording
			mode = Integer.parseInt(par);
			if (mode == 0)
				record(false);
			break;
		case "3004":
			password = q.get("passcode");
			break;
		case "3005":
			clock(now().with(LocalDate.parse(q.get("str"))));
			break;
		case "3006":
			clock(now().with(LocalTime.parse(q.get("str"))));
			break;
		case "3010": // format the card
			format();
			break;
		case "3011": // factory reset
			reset();
			break;
		case "3012":
			extra = "<String>" + version + "</String>\n";
			break;
		case "3014": // every setting as a Cmd/Status pair
			for (Map.Entry<String, String> e : settings.entrySet())
				extra += "<Cmd>" + e.getKey() + "</Cmd>\n<Status>" + e.getValue() + "</Status>\n";
			break;
		case "3027": // firmware upload, multipart field fileupload1
			status = upload(x) ? 0 : -1;
			break;
		case "3028":
			viewMode = Integer.parseInt(par);
			break;
		case "3029": // start the upgrade with the uploaded firmware
			status = firmware != null && new File(dir, firmware).isFile() ? 0 : -1;
			break;
		case "3030": // join the phone's network (str ssid, pwd), then announce (see handle)
			network = q.get("str");
			break;
		default: // the settings of DEFAULTS
			settings.put(cmd, par);
		}
		return reply(cmd, status, extra);
	}

	private static String reply(String cmd, int status, String extra) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<Function>\n<Cmd>" + cmd + "</Cmd>\n<Status>" + status
				+ "</Status>\n" + extra + "</Function>\n";
	}

	private static String value(long v) {
		return "<Value>" + v + "</Value>\n";
	}

	private String listing(String href, File d) {
		StringBuilder b = new StringBuilder("<html><head><title>Index of ").append(href).append("</title></head><body><table>\n");
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
		for (String n : names(d)) {
			File file = new File(d, n);
			b.append("<tr><td><a href=\"").append(href).append(n).append("\"><b>").append(n)
					.append("</b></a></td><td align=right> ")
					.append(String.format(Locale.ROOT, "%.2f MB", file.length() / 1048576.0)).append("</td><td>")
					.append(f.format(LocalDateTime.ofInstant(new java.util.Date(file.lastModified()).toInstant(), ZoneId.systemDefault())))
					.append("</td></tr>\n");
		}
		return b.append("</table></body></html>\n").toString();
	}

	private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream o = x.getResponseBody()) {
				o.write(body);
			}
	}

	/** Saves the multipart part named fileupload1 at the card's root under its file name. */
	private boolean upload(HttpExchange x) throws IOException {
		String type = x.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
		String body;
		try (InputStream in = x.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int h = part.indexOf("\r\n\r\n"), n = part.indexOf("filename=\"");
			if (!part.contains("name=\"fileupload1\""))
				continue;
			String file = new File(part.substring(n + 10, part.indexOf('"', n + 10))).getName();
			String data = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			Files.write(new File(dir, file).toPath(), data.getBytes(StandardCharsets.ISO_8859_1));
			firmware = file;
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- MJPEG

	private void stream(HttpExchange x) throws IOException {
		x.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
		x.sendResponseHeaders(200, 0);
		try (OutputStream o = x.getResponseBody()) {
			while (true) {
				byte[] j = jpeg(1280, 720, frames.incrementAndGet());
				o.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + j.length + "\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII));
				o.write(j);
				o.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				o.flush();
				sleep(200);
			}
		} catch (IOException e) {
			// the viewer went away
		}
	}

	// ---------------------------------------------------------------- card and state

	private synchronized void reset() {
		settings.clear();
		for (String[] d : DEFAULTS)
			settings.put(d[0], d[1]);
		mode = 1;
		viewMode = 0;
		password = "12345678";
	}

	private synchronized void format() {
		for (File d : new File[] { locked, movie, photo, dir }) {
			d.mkdirs();
			for (File f : d.listFiles())
				if (f.isFile())
					f.delete();
		}
	}

	private synchronized void record(boolean on) throws IOException {
		if (on && !recording) {
			recStart = System.currentTimeMillis();
			recName = name(recAt = now(), "A.MOV");
		} else if (!on && recording) {
			long seconds = (System.currentTimeMillis() - recStart) / 1000;
			File f = new File(lock ? locked : movie, recName);
			write(f, mov((int) Math.min(1024 * 1024, 16 * 1024 * (seconds + 1))), recAt);
			lock = false;
		}
		recording = on;
	}

	/** The camera's own clock (set by 3005 / 3006). */
	public LocalDateTime now() {
		return LocalDateTime.now().plusSeconds(clockOffset);
	}

	private void clock(LocalDateTime t) {
		clockOffset = java.time.Duration.between(LocalDateTime.now(), t).getSeconds();
	}

	private String name(LocalDateTime t, String end) {
		counter = counter % 999 + 1;
		return t.format(DateTimeFormatter.ofPattern("yyyy_MMdd_HHmmss")) + String.format(Locale.ROOT, "_%03d", counter) + end;
	}

	private File clip(File d, LocalDateTime t, int size) throws IOException {
		File f = new File(d, name(t, "A.MOV"));
		write(f, mov(size), t);
		return f;
	}

	private File photo(LocalDateTime t) throws IOException {
		File f = new File(photo, name(t, ".JPG"));
		write(f, jpeg(1280, 720, counter), t);
		return f;
	}

	private static void write(File f, byte[] data, LocalDateTime t) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		f.setLastModified(t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
	}

	/** A QuickTime file type box and an mdat box of zeros: a short MOV-named byte file, not a playable film. */
	private static byte[] mov(int size) {
		byte[] b = new byte[size];
		byte[] head = "\0\0\0\024ftypqt  \0\0\0\0qt  ".getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(head, 0, b, 0, head.length);
		int m = b.length - 20;
		byte[] mdat = { (byte) (m >>> 24), (byte) (m >>> 16), (byte) (m >>> 8), (byte) m, 'm', 'd', 'a', 't' };
		System.arraycopy(mdat, 0, b, 20, 8);
		return b;
	}

	private static List<String> names(File d) {
		List<String> l = new ArrayList<String>();
		for (File f : d.listFiles())
			if (f.isFile())
				l.add(f.getName());
		Collections.sort(l);
		return l;
	}

	private static byte[] thumbnail(File f, int w) throws IOException {
		int h = w * 9 / 16;
		if (!f.getName().endsWith(".JPG")) {
			String digits = f.getName().replaceAll("\\D", "");
			return jpeg(w, h, Long.parseLong(digits.substring(Math.max(0, digits.length() - 3))));
		}
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.drawImage(ImageIO.read(f), 0, 0, w, h, null);
		g.dispose();
		return encode(im);
	}

	/** A picture of the number n in seven-segment digits on a colour chosen by n (no fonts needed). */
	static byte[] jpeg(int w, int h, long n) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(Color.getHSBColor((n % 12) / 12f, 0.5f, 0.5f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.WHITE);
		String s = Long.toString(n);
		int u = h / 12, t = Math.max(1, u / 4);
		for (int i = 0; i < s.length(); i++) {
			int x = u + i * 3 * u, y = u, seg = SEGMENTS[s.charAt(i) - '0'];
			int[][] r = { { x, y, 2 * u, t }, { x + 2 * u - t, y, t, 2 * u }, { x + 2 * u - t, y + 2 * u, t, 2 * u },
					{ x, y + 4 * u - t, 2 * u, t }, { x, y + 2 * u, t, 2 * u }, { x, y, t, 2 * u }, { x, y + 2 * u - t / 2, 2 * u, t } };
			for (int k = 0; k < 7; k++)
				if ((seg >> k & 1) != 0)
					g.fillRect(r[k][0], r[k][1], r[k][2], r[k][3]);
		}
		g.dispose();
		return encode(im);
	}

	private static byte[] encode(BufferedImage im) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "jpg", o);
		return o.toByteArray();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
