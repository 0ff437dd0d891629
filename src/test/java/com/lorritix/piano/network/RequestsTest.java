/*
 * Robolectric tests that drive each request class the way a screen does and check what reaches the
 * Handler or the ResponseListener. They run against MusicService, which is started once on the
 * port named by the https.proxyPort property and then shared by every test, with its data kept in
 * memory. setUp builds an Activity, a main-looper Handler that copies every Message into messages,
 * and the signed-in user's preferences. Results come from background threads, so await polls a
 * condition while running the main looper and fails after ten seconds.
 */
package com.lorritix.piano.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.lorritix.piano.app.PianoApp;
import com.lorritix.piano.chat.Login;
import com.lorritix.piano.data.BookCache;
import com.lorritix.piano.http.HttpRequest;
import com.lorritix.piano.http.ResponseListener;
import com.lorritix.piano.model.BookInfo;
import com.lorritix.piano.model.BookListResult;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import musicservice.MusicService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Each request called as a screen calls it, against the music service stand-in on the proxy port.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class RequestsTest {

	private static final String PHONE = "13800000001";
	/**
	 * Static so that setUp starts the service only for the first test; later tests reuse its port
	 * and the orders, codes and profile changes made before them.
	 */
	private static ServerSocket server;
	private Activity activity;
	private SharedPreferences prefs;
	private final List<Message> messages = new ArrayList<Message>();
	private Handler handler;
	/**
	 * Set by listener to the JSONObject of onSuccess or the Integer code of onFailure; null means
	 * no answer yet.
	 */
	private Object answer;
	private final ResponseListener listener = new ResponseListener() {
		@Override
		public void onSuccess(Object tag, JSONObject obj) {
			answer = obj;
		}

		@Override
		public void onFailure(Object tag, int code) {
			answer = code;
		}
	};

	@Before
	public void setUp() throws Exception {
		if (server == null) {
			// Integer.getInteger gives null when the property is unset, and unboxing that for
			// start then throws.
			server = MusicService.start(Integer.getInteger("https.proxyPort"));
		}
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copied because the original Message is recycled once handleMessage returns.
				messages.add(Message.obtain(msg));
			}
		};
		// the signed-in user, as the sign-in screen keeps it
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// commit writes synchronously, so the values are in place before any request reads them.
		prefs.edit().putString("accountId", "1001").putString("token", "tk1001")
				.putString("nickName", "小琴").putString("avatar", "a.png").commit();
	}

	private void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("no answer in time", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// Runs what HttpRequest and the request classes posted to the main looper; Robolectric
			// does not run those tasks on its own here.
			ShadowLooper.idleMainLooper();
		}
	}

	private Message message() throws InterruptedException {
		await(() -> !messages.isEmpty());
		// Messages are taken in arrival order, so each call consumes exactly one.
		return messages.remove(0);
	}

	private <T extends HttpRequest> T listened(T request) {
		// Cleared first so that await waits for this request's answer and not an earlier one.
		answer = null;
		request.setResponseListener(listener);
		return request;
	}

	private Object answer() throws InterruptedException {
		await(() -> answer != null);
		return answer;
	}

	private JSONObject json() throws InterruptedException {
		return (JSONObject) answer();
	}

	private Message buy() throws InterruptedException {
		// Buys book 12 as account 1001; the tests expect an unpaid order whose id is the data
		// entry of the Message's map.
		new BuyGoodsRequest(activity, handler, "1001", "tk1001", "12").buyBook();
		return message();
	}

	private String orderId() throws InterruptedException {
		return ((Map<String, String>) buy().obj).get("data");
	}

	@Test
	public void appStartsWithMachineId() {
		assertSame(RuntimeEnvironment.getApplication(), PianoApp.getInstance());
		// Equal to the stored value only if PianoApp fell back to the saved UUID, that is, if
		// ANDROID_ID was null in this environment.
		assertEquals(prefs.getString("machineId", null), PianoApp.machineId);
		assertNotNull(PianoApp.machineId);
	}

	@Test
	public void phoneCodeIsSent() throws Exception {
		new AccountPhoneCodeRequest(activity, handler, 7).requestPhoneCode(PHONE, "1");
		Message msg = message();
		// what carries the 7 given to the constructor, and obj is expected to be the raw JSON text
		// of the answer.
		assertEquals(7, msg.what);
		assertEquals("0", new JSONObject((String) msg.obj).getString("state"));
		// OUTBOX holds the last code sent to each phone; the code for this one must have six
		// characters.
		assertEquals(6, MusicService.OUTBOX.get(PHONE).length());
	}

	@Test
	public void recommendedAppsOfPageTwo() throws Exception {
		new AppRecommendListRequest(activity, handler).requestAppList(2, 2);
		Message msg = message();
		// Page 2 with two per page skips the first two apps, so the list holds the third and
		// fourth: ID 3, then Title 应用4.
		assertEquals(36, msg.what);
		List<Map<String, String>> apps = (List<Map<String, String>>) msg.obj;
		assertEquals(2, apps.size());
		assertEquals("3", apps.get(0).get("ID"));
		assertEquals("应用4", apps.get(1).get("Title"));

		listened(new AppRecommendRequest()).requestAppList(1, 10);
		// With page 1 and ten per page, all five of the service's apps are expected on one page.
		assertEquals(5, json().getJSONArray("data").length());
	}

	@Test
	public void bookListOfGroup() throws Exception {
		new BookListRequest(activity, handler).requestBookList("1", 1, 10, true);
		Message msg = message();
		assertEquals(2, msg.what);
		BookListResult result = (BookListResult) msg.obj;
		assertEquals("古典", result.getCategoryList().get(0).get("CategoryName"));
		assertEquals("小星星", result.getTopBook().bookName);
		// Group 1 is expected to hold three books, and the int field sortId must come out as 2 for
		// the second.
		assertEquals(3, result.getBookList().size());
		assertEquals(2, result.getBookList().get(1).sortId);
	}

	@Test
	public void buyingLeavesTheOrderUnpaid() throws Exception {
		Message msg = buy();
		assertEquals(19, msg.what);
		Map<String, String> result = (Map<String, String>) msg.obj;
		// State 2 with an unpaid message: the order is made but not paid, and data holds its
		// numeric id.
		assertEquals("2", result.get("state"));
		assertTrue(result.get("message").contains("未支付"));
		assertTrue(result.get("data").matches("\\d+"));
	}

	@Test
	public void chatAccountSignsIn() throws Exception {
		// Runs twice, without and then with autoLogin; the second pass registers an account that
		// already has a chat user, and the same user name and an eight-digit password are expected
		// both times.
		for (boolean autoLogin : new boolean[] { false, true }) {
			ChatRegisterRequest request = new ChatRegisterRequest(activity, handler);
			request.setAutoLogin(autoLogin);
			// Listening on Login's shared instance catches its answer, since registering is
			// expected to end in Login's request.
			listened(Login.getInstance());
			request.registerUser("1001", "tk1001");
			assertEquals("0", json().getString("state"));
			assertEquals("piano1001", Login.getInstance().getUserName());
			assertTrue(Login.getInstance().getPassword().matches("\\d{8}"));
		}
		// Login.saveFriend stores the nick name under friend_nick_ plus the chat account, so the
		// signed-in user's 小琴 is expected under piano1001.
		assertEquals("小琴", prefs.getString("friend_nick_piano1001", null));
	}

	@Test
	public void payingAnOrderIsRefused() throws Exception {
		String orderId = orderId();
		// The order from buy stays unpaid, and paying it is expected to be refused with state 2.
		listened(new OrderRequest()).payOrder(orderId, "很好", "1");
		assertEquals("2", json().getString("state"));
	}

	@Test
	public void orderDetailShowsUnpaid() throws Exception {
		String orderId = orderId();
		listened(new OrderRequest()).requestOrderDetail(orderId, "1");
		JSONObject data = json().getJSONObject("data");
		assertEquals("12", data.getString("BookID"));
		// The detail names the bought book 12 and reports the order as unpaid.
		assertEquals("未支付", data.getString("State"));
	}

	@Test
	public void passwordIsResetWithTheSentCode() throws Exception {
		String phone = "13800000002";
		new AccountPhoneCodeRequest(activity, handler, 7).requestPhoneCode(phone, "2");
		message();
		PasswordResetRequest request = new PasswordResetRequest(activity, handler, 8);
		// Phone 13800000002 belongs to account 1002; the code just sent to it, taken from OUTBOX,
		// must let the reset through with state 0.
		request.resetPassword(activity, phone, "new-pass", MusicService.OUTBOX.get(phone));
		assertEquals("0", new JSONObject((String) message().obj).getString("state"));
		// A code that was not sent is expected to be refused with state 1.
		request.resetPassword(activity, phone, "other", "000000");
		assertEquals("1", new JSONObject((String) message().obj).getString("state"));
	}

	@Test
	public void updatedProfileIsShown() throws Exception {
		// The service keeps this change for the tests that run after it, since it is started only
		// once.
		listened(new UserInfoRequest()).updateUserInfo("1002", "乐乐", "李乐", "13800000002", "1",
				"lele@example.com", "广州", "tk1002", PianoApp.machineId);
		assertEquals("0", json().getString("state"));
		listened(new UserInfoRequest()).showUserInfo("1002", "tk1002", PianoApp.machineId);
		JSONObject profile = json().getJSONObject("data");
		assertEquals("乐乐", profile.getString("NickName"));
		assertEquals("广州", profile.getString("Address"));
	}

	@Test
	public void teacherRequestIsKept() throws Exception {
		listened(new UserInfoRequest()).findTeacher(PianoApp.machineId, "1001", "tk1001", PHONE,
				"王琴", "北京", "周末", "1", "200", "0", "3", "1", "1");
		JSONObject result = json();
		assertEquals("0", result.getString("state"));
		// data is expected to be a number, the count of kept teacher requests.
		assertTrue(result.getString("data").matches("\\d+"));
	}

	@Test
	public void phoneCodeIsSentAndChecked() throws Exception {
		String phone = "13900000009";
		listened(new VerificationCodeRequest()).requestPhoneCode("1001", "tk1001", phone,
				PianoApp.machineId);
		assertEquals("0", json().getString("state"));
		listened(new VerificationCodeRequest()).checkPhoneCode(phone,
				MusicService.OUTBOX.get(phone), PianoApp.machineId);
		assertEquals("0", json().getString("state"));
		listened(new VerificationCodeRequest()).checkPhoneCode(phone, "x", PianoApp.machineId);
		assertEquals("1", json().getString("state"));
	}

	@Test
	public void videosOfABookByFileType() throws Exception {
		// Book 11, page 1 of ten per page, file type 2: two videos are expected, both of that
		// type.
		listened(new VideoListRequest()).requestVideoList("11", 1, 10, 2);
		JSONArray videos = json().getJSONArray("data");
		assertEquals(2, videos.length());
		assertEquals("2", videos.getJSONObject(1).getString("FileType"));
	}

	// the book cache merge, refused answers and failures

	private void keep(SQLiteDatabase db, String bookId, String status, String version) {
		// Only these columns are filled and the others stay null; type 2 and this app's machineId
		// decide which lookups find the row.
		ContentValues row = new ContentValues();
		row.put("machineId", PianoApp.machineId);
		row.put("type", 2);
		row.put("bookId", bookId);
		row.put("status", status);
		row.put("version", version);
		db.insert("books", null, row);
	}

	@Test
	public void bookListMergesKeptBooks() throws Exception {
		BookCache cache = new BookCache();
		SQLiteDatabase db = cache.getWritableDatabase();
		// Kept rows: books 11 and 12 at version 1.0 with status 1, and book 13 at version 2.0 with
		// status 0.
		keep(db, "11", "1", "1.0");
		keep(db, "12", "1", "1.0");
		keep(db, "13", "0", "2.0");
		// Closed before the request runs, so the rows are written to books.db first.
		cache.close();
		new BookListRequest(activity, handler).requestBookList("1", 1, 10, false);
		BookListResult result = (BookListResult) message().obj;
		assertEquals("1", result.getTopBook().status);
		List<BookInfo> books = result.getBookList();
		assertEquals("1", books.get(0).status);
		// Book 12 was kept with the same values as book 11, yet it is expected to get status 2
		// while book 11 keeps status 1.
		assertEquals("2", books.get(1).status);
		assertEquals("0", books.get(2).status);
	}

	@Test
	public void refusedAnswers() throws Exception {
		// "123" is not a valid phone number; the refusal is expected only as a toast, with no
		// Message sent.
		new AccountPhoneCodeRequest(activity, handler, 7).requestPhoneCode("123", "1");
		// The toast appears only after the answer comes back, so the test has to wait for it.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
		assertTrue(messages.isEmpty());

		new ChatRegisterRequest(activity, handler).registerUser("1001", "wrong");
		// A wrong token is expected to reach the handler with what set to 1002.
		assertEquals(1002, message().what);
	}

	@Test
	public void networkFailure() throws Exception {
		// Binding and then closing a socket yields a port with nothing listening, so connecting
		// through it fails.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		String old = System.getProperty("https.proxyPort");
		System.setProperty("https.proxyPort", closed.getLocalPort() + "");
		try {
			new AccountPhoneCodeRequest(activity, handler, 7).requestPhoneCode(PHONE, "1");
			Message msg = message();
			assertEquals(7, msg.what);
			// On a network failure the handler gets the constructor's what with a null obj, and a
			// toast is shown.
			assertNull(msg.obj);
			assertEquals("网络不正常", ShadowToast.getTextOfLatestToast());
		} finally {
			// Restored so that later tests reach the service again.
			System.setProperty("https.proxyPort", old);
		}
	}

	@Test
	public void unreadableAnswersReachOnFailure() throws Exception {
		// Plain HTTP server: /text answers 200 with the non-JSON body oops, and every other path
		// answers 500.
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			boolean text = exchange.getRequestURI().getPath().equals("/text");
			exchange.sendResponseHeaders(text ? 200 : 500, 4);
			exchange.getResponseBody().write("oops".getBytes());
			exchange.close();
		});
		other.start();
		String old = System.getProperty("http.proxyPort");
		// Makes this server the HTTP proxy port, so the requests below are sent to it rather than
		// to the named host.
		System.setProperty("http.proxyPort", other.getAddress().getPort() + "");
		try {
			listened(new HttpRequest()).sendRequest("http://api.musicservice.example/text",
					new HashMap<String, String>(), null);
			// Status 200 with a body that is not JSON fails while parsing, so onFailure gets 200.
			assertEquals(200, answer());
			listened(new HttpRequest()).sendRequest("http://api.musicservice.example/error",
					new HashMap<String, String>(), null);
			// Status 500 fails before the body is read, and onFailure gets 500.
			assertEquals(500, answer());
		} finally {
			System.setProperty("http.proxyPort", old);
			other.stop(0);
		}
	}
}
