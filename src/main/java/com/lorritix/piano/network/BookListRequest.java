/*
 * Loads a page of piano score books, merges each book's status with what the local BookCache holds
 * for this machine, and posts a BookListResult to the handler with what = 2. requestBookList signs
 * the query and can show a loading dialog. The showLoading flag it stores tells the callbacks
 * whether to cancel that dialog. onSuccess parses categories, an optional top book and the data
 * list, then turns a server status "0" into "1" or "2" when the cache holds a matching entry,
 * comparing versions.
 */
package com.lorritix.piano.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lorritix.piano.app.PianoApp;
import com.lorritix.piano.model.BookInfo;
import com.lorritix.piano.model.BookListResult;
import com.lorritix.piano.data.BookCache;
import com.lorritix.piano.view.LoadingDialog;
import com.lorritix.piano.http.HttpRequest;
import com.lorritix.piano.http.ResponseListener;
import com.lorritix.piano.util.SignUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全部系统乐谱列表
 * 
 */
public class BookListRequest extends HttpRequest implements ResponseListener {
	private Context context;
	private Handler handler;
	private LoadingDialog loadingDialog;
	private static final String TAG = BookListRequest.class.getSimpleName();
	/**
	 * Kept from the latest requestBookList call; a second call before the first response arrives
	 * overwrites it for both callbacks.
	 */
	private boolean showLoading =false;
	public BookListRequest(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		setResponseListener(this);
		loadingDialog = new LoadingDialog();
	}

	/**
	 * 获取歌谱列表
	 * 
	 * @param group
	 *            分组筛选条件
	 * @param pageIndex
	 *            第几页
	 * @param pageSize
	 *            每页显示多少条
	 * @param showLoading
	 *            是否显示加载框
	 */
	public void requestBookList(String group, int pageIndex, int pageSize,
			boolean showLoading) {
		this.showLoading = showLoading;
		Map<String, String> params = new HashMap<String, String>();
		long time = Calendar.getInstance().getTimeInMillis() / 1000;
		params.put("group", group);
		params.put("pageindex", pageIndex + "");
		params.put("pagesize", pageSize + "");
		params.put("fun", "GetPianoBookList");
		// Machine id comes from the app-wide PianoApp field, not from a parameter.
		params.put("mechineid", PianoApp.machineId);
		params.put("time", time + "");
		params.put("sign", SignUtils.sign(params));
		if (this.showLoading) {
			loadingDialog.show(context);
		}

		sendRequest("https://api.musicservice.example/v1/Book/GetPianoBookList", params, this);
	}

	@Override
	public void onFailure(Object o, int i) {
		// Network failure cancels the dialog and shows a toast, but posts nothing to the handler.
		if (this.showLoading) {
			loadingDialog.dialog.cancel();
		}
		Toast.makeText(context, "网络不正常", Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onSuccess(Object o, JSONObject obj) {
		if (this.showLoading) {
			loadingDialog.dialog.cancel();
		}
		// Filled in step by step; any JSONException below replaces it with null, and the handler
		// then gets a null obj.
		BookListResult bookListResult = new BookListResult();
		List<Map<String, String>> categoryList = new ArrayList<Map<String, String>>();
		BookInfo topbook = new BookInfo();
		List<BookInfo> bookList = new ArrayList<BookInfo>();
		// Opened for each response and closed in the finally block, whether parsing succeeds or
		// throws.
		BookCache cache = new BookCache();
		try {

			// The category field is a JSON array sent as a string. It is parsed before the state
			// check, so categories are set even when the state is not "0", and an empty string
			// leaves the category list unset.
			String strCategoryJson = obj.getString("category");
			if (!strCategoryJson.equals("")) {
				JSONArray jsonArrayCategory = new JSONArray(
						strCategoryJson);
				for (int j = 0; j < jsonArrayCategory.length(); j++) {
					JSONObject objCategory = jsonArrayCategory
							.getJSONObject(j);
					Map<String, String> map = new HashMap<String, String>();
					map.put("CategoryID", objCategory.getString("CategoryID"));
					map.put("CategoryName",
							objCategory.getString("CategoryName"));
					categoryList.add(map);
				}
				bookListResult.setCategoryList(categoryList);
			}
			String state = obj.getString("state");
			if ("0".equals(state)) {
				// Both the literal text "null" and an empty string mean no top book; an empty
				// BookInfo is then still passed to setTopBook.
				if (!"null".equals(obj.getString("topbook"))
						&& !"".equals(obj.getString("topbook"))) {
					JSONObject topbookObj = obj.getJSONObject("topbook");
					topbook.machineId = PianoApp.machineId;
					topbook.hardLevel = topbookObj.getString("HardLevel");
					topbook.bookName = topbookObj.getString("BookName");
					topbook.version = topbookObj.getString("BookVers");
					topbook.newVersion = topbookObj.getString("BookVers");
					topbook.isNew = topbookObj.getString("IsNew");
					topbook.bookAuthor = topbookObj.getString("BookAuthor");
					topbook.md5 = topbookObj.getString("MD5");
					topbook.isTop = topbookObj.getString("IsTop");
					topbook.updateTime = topbookObj.getString("UpdateTime");
					topbook.group = topbookObj.getString("Group");
					topbook.status = topbookObj.getString("Status");
					topbook.bookId = topbookObj.getString("BookID");
					topbook.bookDesc = topbookObj.getString("BookDesc");
					topbook.categoryId = topbookObj.getString("CategoryID");
					topbook.sortId = topbookObj.getInt("SortID");
					topbook.bookImg = topbookObj.getString("BookImg");
					topbook.hasVideo = topbookObj.getString("HasVedio");
					topbook.size = topbookObj.getString("Size");
					// Looks up this book id in the cache for this machine; only the first match
					// decides the status.
					List<BookInfo> lookBookList = cache.queryBooks(
							PianoApp.machineId, 2,topbook.bookId);
					if (lookBookList != null
							&& lookBookList.size() > 0) {
						
						BookInfo lookbookInfo = lookBookList.get(0);
						// Only a server status of "0" can change. Example: server "0" with version
						// "3" and cached status "1" with version "3" gives "1", while a cached
						// version "2" gives "2". Any cached status other than "1" leaves "0" as it
						// is.
						if ("0".equals(topbook.status)
								&& !"0".equals(lookbookInfo.status)) {
							if ("1".equals(lookbookInfo.status)) {
								if (lookbookInfo.version
										.equals(topbook.version)) {
									topbook.status = "1";
								} else {
									topbook.status = "2";
								}
							}
						}
					}
				}
				bookListResult.setTopBook(topbook);
				JSONArray bookArray = obj.getJSONArray("data");
				for (int i = 0; i < bookArray.length(); i++) {
					JSONObject bookObj = bookArray.getJSONObject(i);
					BookInfo info = new BookInfo();
					info.machineId = PianoApp.machineId;
					info.hardLevel = bookObj.getString("HardLevel");
					info.bookName = bookObj.getString("BookName");
					info.version = bookObj.getString("BookVers");
					info.newVersion = bookObj.getString("BookVers");
					info.isNew = bookObj.getString("IsNew");
					info.bookAuthor = bookObj.getString("BookAuthor");
					info.md5 = bookObj.getString("MD5");
					info.isTop = bookObj.getString("IsTop");
					info.updateTime = bookObj.getString("UpdateTime");
					info.group = bookObj.getString("Group");
					info.status = bookObj.getString("Status");
					info.bookId = bookObj.getString("BookID");
					info.bookDesc = bookObj.getString("BookDesc");
					info.categoryId = bookObj.getString("CategoryID");
					info.sortId = bookObj.getInt("SortID");
					info.bookImg = bookObj.getString("BookImg");
					info.hasVideo = bookObj.getString("HasVedio");
					info.size = bookObj.getString("Size");
					bookList.add(info);
				}
				
				// An empty book id here fetches every cached entry for this machine with the same
				// second argument, instead of one.
				List<BookInfo> lookbookList = cache.queryBooks(
						PianoApp.machineId, 2, "");
				int lookBookListSize = lookbookList.size();
				int bookListSize = bookList.size();

				// Each cached entry is matched by id against every parsed book whose server status
				// is "0". A match with cached status "0" or "1" ends the inner loop, and only "1"
				// rewrites the status. Any other cached status keeps scanning, so a later cached
				// entry with the same id can still rewrite that book.
				for (int i = 0; i < lookBookListSize; i++) {
					BookInfo lookbookInfo = lookbookList.get(i);
					for (int j = 0; j < bookListSize; j++) {
						BookInfo bookInfo = bookList.get(j);
						if (lookbookInfo.bookId.equals(bookInfo.bookId)
								&& "0".equals(bookInfo.status)) {
							if ("0".equals(lookbookInfo.status)) {
								break;
							}
							if ("1".equals(lookbookInfo.status)) {
								if (lookbookInfo.version.equals(bookInfo.version)) {
									bookInfo.status = "1";
								} else {
									bookInfo.status = "2";
								}
								break;
							}
						}
					}
				}
				// Set only when the state is "0"; otherwise the result carries at most the
				// category list.
				bookListResult.setBookList(bookList);
			}
		} catch (JSONException e) {
			bookListResult = null;
			e.printStackTrace();
		} finally {
			cache.close();
		}
		// Posted for every parsed response, including the null result after a JSONException.
		Message msg = new Message();
		msg.what = 2;
		msg.obj = bookListResult;
		handler.sendMessage(msg);
	}
}
