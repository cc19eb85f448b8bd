// Stands in for the platform server: the HTTP API under public0240 and the avatar files, state in memory.
package host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class PlatformServer {
	static class User { String userCode, userName, userPhone, userPwd, userAddr, sex, sign, headPic, crystal; }
	static class Plan { String code, name; int price; String description, picUrl; }
	static class State { int inTDS; Integer outTDS; String line, work, status; int totalWater; String userMode, nextUserMode; int[] lxData; }
	static class Device { String deviceCode, deviceName, masterUserCode; List<String> users; State state; }
	static class Trade { String tradeTime; Double tradeMoney; String tradeNo, name; }
	static class Seed { List<User> users; List<Plan> plans; List<Device> devices; Map<String, List<Trade>> trades; }

	private static final List<String> CALLS = List.of("login", "registerUser", "resetPassword", "getPlanList", "getUserInfo", "setUserInfo", "uploadHeadPic",
			"transferCrystal", "getTradeRecordList", "findDevice", "setDeviceControl", "getDeviceList", "buyPlan");
	private static final String CTX = "/smarthome.IMCPlatform/", PIC = "uploads/headpic/";
	private final Gson gson = new GsonBuilder().serializeNulls().create();
	private final Map<String, byte[]> pics = new HashMap<>();
	/** Calls a test names here answer 404, as a failing server would. */
	public final Set<String> down = new HashSet<>();
	private final Seed db;
	private final HttpServer http;
	private int seq;

	private PlatformServer(int port) throws IOException {
		db = gson.fromJson(new InputStreamReader(PlatformServer.class.getResourceAsStream("/seed.json"), UTF_8), Seed.class);
		for (User u : db.users)
			if (u.headPic != null) pics.put(u.headPic.substring(PIC.length()), png(u.userCode.hashCode()));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext(CTX, this::handle);
		http.start();
	}

	public static PlatformServer start(int port) throws IOException {
		return new PlatformServer(port);
	}

	public String root() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/smarthome.IMCPlatform";
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		PlatformServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		UdpPeer.start(7777);
		System.out.println(s.root());
	}

	private static byte[] png(int rgb) throws IOException {
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 256; i++) img.setRGB(i % 16, i / 16, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(CTX.length());
		byte[] out = null;
		String type = "application/json;charset=UTF-8";
		if (path.startsWith(PIC)) {
			out = pics.get(path.substring(PIC.length()));
			type = "image/png";
		} else if (path.startsWith("public0240/") && path.endsWith(".action")) {
			Map<String, String> q = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), q);
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] body = ex.getRequestBody().readAllBytes();
			if (ct != null && ct.startsWith("multipart/form-data")) multipart(body, ct, q, files);
			Object r = call(path.substring(11, path.length() - 7), q, files);
			if (r != null) out = gson.toJson(r).getBytes(UTF_8);
		}
		if (out == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		}
		ex.close();
	}

	private static void form(String raw, Map<String, String> q) {
		if (raw == null) return;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}

	private static void multipart(byte[] body, String ct, Map<String, String> q, Map<String, byte[]> files) {
		String b = ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) continue;
			String head = part.substring(0, h);
			Matcher m = name.matcher(head);
			if (!m.find()) continue;
			byte[] v = part.substring(h + 4, Math.max(h + 4, part.length() - 2)).getBytes(ISO_8859_1);
			if (head.contains("filename=")) files.put(m.group(1), v);
			else q.put(m.group(1), new String(v, UTF_8));
		}
	}

	private static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	private static Map<String, Object> ok() {
		return m("success", "true");
	}

	private static Map<String, Object> fail(String msg) {
		return m("success", "false", "message", msg);
	}

	private static Map<String, Object> bool(boolean ok, String msg) {
		return m("success", ok, "message", msg);
	}

	private User user(String field, String v) {
		for (User u : db.users) if ((field.equals("code") ? u.userCode : u.userPhone).equals(v)) return u;
		return null;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String text(String s) {
		return s == null || s.equals("null") ? "" : s;
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) sb.append(String.format("%02x", x & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private void trade(User u, int money, String name) {
		Trade t = new Trade();
		t.tradeTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		t.tradeMoney = (double) money;
		t.tradeNo = "T" + System.currentTimeMillis() + (++seq);
		t.name = name;
		db.trades.computeIfAbsent(u.userCode, k -> new ArrayList<>()).add(t);
	}

	private Object call(String name, Map<String, String> q, Map<String, byte[]> files) {
		if (!CALLS.contains(name) || down.contains(name)) return null;
		String phone = q.getOrDefault("userPhone", "");
		User x = user("phone", phone);
		switch (name) {
		case "login":
			if (x == null || !x.userPwd.equals(q.get("userPwd"))) return fail("手机号或密码错误");
			return m("success", "true", "data", m("userName", x.userName, "userCode", x.userCode, "userAddr", x.userAddr, "token", UUID.randomUUID().toString()));
		case "registerUser":
			if (x != null) return fail("该手机号已注册");
			x = new User();
			x.userCode = String.format("U%03d", db.users.size() + 1);
			x.userName = q.getOrDefault("userName", "");
			x.userPhone = phone;
			x.userPwd = q.getOrDefault("userPwd", "");
			x.userAddr = q.getOrDefault("userAddr", "");
			x.sex = x.sign = "";
			x.crystal = "0";
			db.users.add(x);
			return ok();
		case "resetPassword":
			if (x == null) return fail("用户不存在");
			x.userPwd = q.getOrDefault("userPwd", "");
			return ok();
		case "getPlanList":
			return m("success", true, "data", db.plans);
		}
		User u = user("code", q.getOrDefault("userCode", ""));
		if (u == null) {
			boolean b = name.equals("transferCrystal") || name.equals("buyPlan");
			return b ? bool(false, "用户不存在") : fail("用户不存在");
		}
		int bal = Integer.parseInt(u.crystal);
		Device d = null;
		for (Device e : db.devices) if (e.deviceCode.equals(q.get("deviceCode")) && e.users.contains(u.userCode)) d = e;
		switch (name) {
		case "getUserInfo":
			return m("success", "true", "data", m("userName", u.userName, "userCode", u.userCode, "userAddr", u.userAddr, "sex", u.sex, "sign", u.sign, "headPic", u.headPic, "crystal", u.crystal));
		case "setUserInfo":
			u.userName = text(q.get("userName"));
			u.userAddr = text(q.get("userAddr"));
			u.sex = text(q.get("sex"));
			u.sign = text(q.get("sign"));
			return ok();
		case "uploadHeadPic":
			String fn = q.getOrDefault("fileuploadFileName", "");
			if (!files.containsKey("fileupload") || fn.isEmpty()) return fail("文件为空");
			pics.put(fn, files.get("fileupload"));
			u.headPic = PIC + fn;
			return ok();
		case "transferCrystal":
			if (!md5(u.userPwd).equals(q.get("password"))) return bool(false, "密码错误");
			User f = user("phone", q.getOrDefault("friendPhoneNumber", ""));
			if (f == null) return bool(false, "用户不存在");
			int a = num(q.get("amount"));
			if (a <= 0) return bool(false, "数量无效");
			if (a > bal) return bool(false, "余额不足");
			u.crystal = String.valueOf(bal - a);
			f.crystal = String.valueOf(Integer.parseInt(f.crystal) + a);
			trade(u, -a, "转账给" + f.userPhone);
			trade(f, a, "来自" + u.userPhone + "的转账");
			return bool(true, "转账成功");
		case "getTradeRecordList":
			List<Trade> all = new ArrayList<>(db.trades.getOrDefault(u.userCode, new ArrayList<>()));
			Collections.reverse(all);
			int from = Math.min(all.size(), Math.max(0, (num(q.get("pageNum")) - 1) * 10));
			return m("success", "true", "data", all.subList(from, Math.min(all.size(), from + 10)));
		case "findDevice":
			return d == null ? fail("设备不存在") : m("success", "true", "data", d.state);
		case "setDeviceControl":
			if (d == null) return fail("设备不存在");
			if (!d.masterUserCode.equals(u.userCode)) return fail("权限不足");
			String t = q.getOrDefault("type", "");
			if (!t.equals("1") && !t.equals("0")) return fail("参数错误");
			d.state.work = t.equals("1") ? "0" : "2";
			return ok();
		case "getDeviceList":
			List<Object> list = new ArrayList<>();
			for (Device e : db.devices)
				if (e.users.contains(u.userCode)) list.add(m("deviceCode", e.deviceCode, "deviceName", e.deviceName, "masterUserCode", e.masterUserCode));
			return m("success", "true", "data", list);
		case "buyPlan":
			for (Plan p : db.plans) {
				if (!p.code.equals(q.get("planCode"))) continue;
				if (p.price > bal) return bool(false, "余额不足");
				u.crystal = String.valueOf(bal - p.price);
				trade(u, -p.price, "购买" + p.name);
				return bool(true, "购买成功");
			}
			return bool(false, "套餐不存在");
		}
		return null;
	}
}
