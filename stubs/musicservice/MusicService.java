package musicservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the piano app's music service (https://api.musicservice.example/), which can't be
 * had here. A JDK-only HTTPS server that the app reaches through its HTTPS proxy (https.proxyHost,
 * https.proxyPort): the proxy tunnels each CONNECT to it, and it shows the certificate for
 * api.musicservice.example in musicservice.p12 beside it (password "musicservice"), which the app
 * trusts as its trust store. It checks each request's sign, keeps its data in memory, prints each
 * SMS code it sends (its outbox), and answers {"state", "message", "data"}. Purchases go through a
 * billing stand-in that never pays. Start from the project's folder:
 * java stubs/musicservice/MusicService.java PORT
 */
public class MusicService {

	/** the app's keys, as in AppConfig */
	static final String SIGN_KEY = "YOUR_SIGN_KEY", DES_KEY = "YOUR_DES_KEY";
	static final SecureRandom RANDOM = new SecureRandom();

	/** phone -> last SMS code sent */
	public static final Map<String, String> OUTBOX = new HashMap<>();
	static final Map<String, String> CHAT_USERS = new HashMap<>();
	static final List<Map<String, Object>> ACCOUNTS = new ArrayList<>(), CATEGORIES = new ArrayList<>(),
			BOOKS = new ArrayList<>(), APPS = new ArrayList<>(), VIDEOS = new ArrayList<>(),
			ORDERS = new ArrayList<>(), TEACHER_REQUESTS = new ArrayList<>();

	static {
		ACCOUNTS.add(map("AccountID", "1001", "Token", "tk1001", "Password", "123456", "PhoneNo", "13800000001",
				"NickName", "小琴", "RealName", "王琴", "Gender", "0", "Email", "qin@example.com", "Address", "北京",
				"Avatar", "http://api.musicservice.example/img/u1001.png"));
		ACCOUNTS.add(map("AccountID", "1002", "Token", "tk1002", "Password", "654321", "PhoneNo", "13800000002",
				"NickName", "阿乐", "RealName", "李乐", "Gender", "1", "Email", "le@example.com", "Address", "上海",
				"Avatar", "http://api.musicservice.example/img/u1002.png"));
		CATEGORIES.add(map("CategoryID", "1", "CategoryName", "古典"));
		CATEGORIES.add(map("CategoryID", "2", "CategoryName", "流行"));
		book("11", "小星星", "1", "1", "1", "1.0", "0");
		book("12", "欢乐颂", "1", "1", "0", "1.1", "0");
		book("13", "致爱丽丝", "1", "1", "0", "2.0", "0");
		book("21", "童话", "2", "2", "0", "1.0", "1");
		book("22", "后来", "2", "2", "0", "1.2", "0");
		for (int i = 1; i <= 5; i++) {
			APPS.add(map("ID", "" + i, "Title", "应用" + i, "LogoUrl", "http://api.musicservice.example/img/app" + i
					+ ".png", "AppLink", "http://api.musicservice.example/app/" + i));
		}
		for (int i = 1; i <= 4; i++) {
			VIDEOS.add(map("ID", "" + i, "BookID", i < 4 ? "11" : "12", "FileType", "" + (i % 2 + 1), "Title",
					"示范" + i, "Url", "http://api.musicservice.example/video/" + i + ".mp4"));
		}
	}

	static void book(String id, String name, String group, String category, String top, String version,
			String status) {
		BOOKS.add(map("BookID", id, "BookName", name, "BookVers", version, "IsNew", "0", "BookAuthor", "佚名",
				"MD5", md5(id + version), "IsTop", top, "UpdateTime", "2026-01-" + id, "Group", group,
				"Status", status, "BookDesc", name + "钢琴谱", "CategoryID", category, "SortID", BOOKS.size() + 1,
				"BookImg", "http://api.musicservice.example/img/b" + id + ".png", "HasVedio", "1",
				"Size", "204800", "HardLevel", group));
	}

	/** Starts the service on a free port and the proxy that tunnels to it on the given one. */
	public static ServerSocket start(int port) throws Exception {
		char[] password = "musicservice".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/musicservice/musicservice.p12")) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", MusicService::handle);
		server.start();
		ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(() -> {
			while (true) {
				try {
					Socket client = proxy.accept();
					new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
				} catch (Exception e) {
					return;
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
		return proxy;
	}

	/** Answers a CONNECT and then passes the bytes both ways between the app and the service. */
	static void tunnel(Socket client, int servicePort) {
		try (Socket app = client; Socket service = new Socket("127.0.0.1", servicePort)) {
			InputStream in = app.getInputStream();
			StringBuilder head = new StringBuilder();
			while (!head.toString().endsWith("\r\n\r\n")) {
				int c = in.read();
				if (c < 0) {
					return;
				}
				head.append((char) c);
			}
			OutputStream out = app.getOutputStream();
			if (!head.toString().startsWith("CONNECT ")) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes());
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
			new Thread(() -> copy(in, service)).start();
			copy(service.getInputStream(), app);
		} catch (Exception e) {
			// the app or the service closed the tunnel
		}
	}

	static void copy(InputStream from, Socket to) {
		try {
			from.transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (Exception e) {
			// the tunnel is closed
		}
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
		System.out.println("music service stand-in: HTTPS proxy 127.0.0.1:" + args[0]);
	}

	static void handle(HttpExchange exchange) {
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> params = new TreeMap<>();
			for (String pair : body.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2) {
					params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
				}
			}
			Object answer;
			synchronized (MusicService.class) {
				answer = route(exchange.getRequestURI().toString().replaceAll("/+", "/"), params);
			}
			byte[] bytes = answer == null ? new byte[0] : json(answer).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	static Map<String, Object> route(String path, Map<String, String> p) throws Exception {
		String sign = p.remove("sign");
		if (!sign(p).equals(sign)) {
			return refuse("签名错误");
		}
		if (path.equals("/v1/Account/PhoneCode")) {
			return sendCode(p.get("phoneno"));
		} else if (path.equals("/v1/User/CheckPhoneCode")) {
			return codeMatches(p) ? answer("0", "验证码正确", "") : refuse("验证码错误");
		} else if (path.equals("/v1/Account/RestPassword_Phone")) {
			Map<String, Object> account = find(ACCOUNTS, "PhoneNo", p.get("phoneno"));
			if (!codeMatches(p)) {
				return refuse("验证码错误");
			} else if (account == null) {
				return refuse("手机号未注册");
			}
			account.put("Password", des(Cipher.DECRYPT_MODE, p.get("newpwd")));
			OUTBOX.remove(p.get("phoneno"));
			return answer("0", "密码已重置", "");
		} else if (path.equals("/v1/Syshelp/GetAppRecommendList")) {
			return answer("0", "成功", page(APPS, p));
		} else if (path.equals("/v1/Book/GetPianoBookList")) {
			String group = p.getOrDefault("group", "");
			List<Map<String, Object>> books = filter(BOOKS, b -> group.isEmpty() || group.equals(b.get("Group")));
			Map<String, Object> answer = answer("0", "成功", page(books, p));
			answer.put("category", CATEGORIES);
			answer.put("topbook", find(books, "IsTop", "1"));
			return answer;
		} else if (path.equals("/v1/RecordVideo/IndexList")) {
			String type = p.get("filetype");
			return answer("0", "成功", page(filter(VIDEOS, v -> v.get("BookID").equals(p.get("queryby"))
					&& (type == null || type.equals(v.get("FileType")))), p));
		} else if (path.equals("/v1/HX/Login")) {
			String pwd = CHAT_USERS.get(p.get("username"));
			return pwd != null && pwd.equals(p.get("password")) ? answer("0", "登录成功", "")
					: refuse("用户名或密码错误");
		}
		Map<String, Object> account = ACCOUNTS.stream().filter(a -> a.get("AccountID").equals(p.get("accountid"))
				&& a.get("Token").equals(p.get("token"))).findFirst().orElse(null);
		if (account == null) {
			return path.startsWith("/v1/") ? refuse("登录已失效，请重新登录") : null;
		} else if (path.equals("/v1/User/PhoneCode")) {
			return sendCode(p.get("phoneno"));
		} else if (path.equals("/v1/User/ShowUserInfo")) {
			Map<String, Object> profile = new LinkedHashMap<>(account);
			profile.remove("Token");
			profile.remove("Password");
			return answer("0", "成功", profile);
		} else if (path.equals("/v1/User/UpdateUserInfo")) {
			for (String key : new String[] { "NickName", "RealName", "PhoneNo", "Gender", "Email", "Address" }) {
				if (p.containsKey(key.toLowerCase())) {
					account.put(key, p.get(key.toLowerCase()));
				}
			}
			return answer("0", "修改成功", "");
		} else if (path.equals("/v1/BT/FindTeacher")) {
			TEACHER_REQUESTS.add(new LinkedHashMap<>(p));
			return answer("0", "已提交", "" + TEACHER_REQUESTS.size());
		} else if (path.equals("/v1/HX/Regist")) {
			String user = "piano" + account.get("AccountID");
			String pwd = CHAT_USERS.computeIfAbsent(user, u -> "" + (10000000 + RANDOM.nextInt(90000000)));
			return answer("0", "成功", map("Account", user, "Pwd", des(Cipher.ENCRYPT_MODE, pwd)));
		} else if (path.equals("/v1/Active/BuyGoods")) {
			if (find(BOOKS, "BookID", p.get("bookid")) == null) {
				return refuse("商品不存在");
			}
			Map<String, Object> order = map("OrderID", "" + (90001 + ORDERS.size()), "AccountID",
					account.get("AccountID"), "BookID", p.get("bookid"), "Paid", "0");
			ORDERS.add(order);
			return charge(order) ? answer("0", "购买成功", order.get("OrderID"))
					: answer("2", "余额不足，订单未支付", order.get("OrderID"));
		}
		Map<String, Object> order = ORDERS.stream().filter(o -> o.get("OrderID").equals(p.get("orderid"))
				&& o.get("AccountID").equals(account.get("AccountID"))).findFirst().orElse(null);
		if (order == null) {
			return path.startsWith("/v1/GB/") ? refuse("订单不存在") : null;
		} else if (path.equals("/v1/GB/PayOrder")) {
			return charge(order) ? answer("0", "支付成功", order.get("OrderID"))
					: answer("2", "余额不足，支付失败", order.get("OrderID"));
		} else if (path.equals("/v1/GB/OrderDetail")) {
			Map<String, Object> detail = new LinkedHashMap<>(order);
			detail.put("State", "1".equals(order.get("Paid")) ? "已支付" : "未支付");
			return answer("0", "成功", detail);
		}
		return null;
	}

	/** Billing stand-in: no payment can be made here, so every order stays unpaid. */
	static boolean charge(Map<String, Object> order) {
		return false;
	}

	static Map<String, Object> sendCode(String phone) {
		if (phone == null || !phone.matches("\\d{11}")) {
			return refuse("手机号格式不正确");
		}
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		OUTBOX.put(phone, code);
		System.out.println("SMS to " + phone + ": " + code);
		return answer("0", "验证码已发送", "");
	}

	static boolean codeMatches(Map<String, String> p) {
		String code = OUTBOX.get(p.get("phoneno"));
		return code != null && code.equals(p.get("code"));
	}

	static List<Map<String, Object>> page(List<Map<String, Object>> list, Map<String, String> p) {
		int size = Integer.parseInt(p.getOrDefault("pagesize", "10"));
		int from = Math.min(list.size(), (Integer.parseInt(p.getOrDefault("pageindex", "1")) - 1) * size);
		return list.subList(from, Math.min(list.size(), from + size));
	}

	static List<Map<String, Object>> filter(List<Map<String, Object>> list, Predicate<Map<String, Object>> keep) {
		return list.stream().filter(keep).collect(Collectors.toList());
	}

	static Map<String, Object> find(List<Map<String, Object>> list, String key, String value) {
		return list.stream().filter(m -> m.get(key).equals(value)).findFirst().orElse(null);
	}

	static Map<String, Object> answer(String state, String message, Object data) {
		return map("state", state, "message", message, "data", data);
	}

	static Map<String, Object> refuse(String message) {
		return answer("1", message, "");
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			map.put((String) kv[i], kv[i + 1]);
		}
		return map;
	}

	/** the sign as the app makes it: params sorted by key, k=v joined by &, the key appended, MD5 hex */
	static String sign(Map<String, String> sorted) {
		return md5(sorted.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue())
				.collect(Collectors.joining("&")) + SIGN_KEY);
	}

	static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** the app's password encoding: DES with its key, Base64 */
	static String des(int mode, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8))));
		return mode == Cipher.ENCRYPT_MODE
				? Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)))
				: new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	static String json(Object value) {
		if (value == null || value instanceof Number) {
			return String.valueOf(value);
		} else if (value instanceof Map) {
			return ((Map<?, ?>) value).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
					.collect(Collectors.joining(",", "{", "}"));
		} else if (value instanceof List) {
			return ((List<?>) value).stream().map(MusicService::json).collect(Collectors.joining(",", "[", "]"));
		}
		StringBuilder text = new StringBuilder("\"");
		for (char c : value.toString().toCharArray()) {
			text.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : "" + c);
		}
		return text.append('"').toString();
	}
}
