/*
 * Buys a score book for a signed-in account; the constructor fixes the account id, token and book
 * id. buyBook sends the signed purchase request while a loading dialog shows. onSuccess posts the
 * state, message and data strings to the handler as a map with what = 19, or a null map when any
 * of the three fields is missing.
 */
package com.lorritix.piano.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lorritix.piano.view.LoadingDialog;
import com.lorritix.piano.http.HttpRequest;
import com.lorritix.piano.http.ResponseListener;
import com.lorritix.piano.util.SignUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 购买商品
 * 
 */
public class BuyGoodsRequest extends HttpRequest implements ResponseListener {

	private Context context;
	private Handler handler;
	/**
	 * Rebuilt on each response; the posted message holds this same map object.
	 */
	private HashMap<String, String> resultMap;
	private String accountId;
	private String token;
	private String bookId;
	private String url;
	private String funName;
	private LoadingDialog loadingDialog;

	public BuyGoodsRequest(Context context, Handler handler, String accountId,
			String token, String bookId) {
		this.context = context;
		this.handler = handler;
		this.accountId = accountId;
		this.token = token;
		this.bookId = bookId;
		setResponseListener(this);
		loadingDialog = new LoadingDialog();
	}

	/**
	 * 购买歌谱
	 */
	public void buyBook() {

		Map<String, String> params = new HashMap<String, String>();
		long time = Calendar.getInstance().getTimeInMillis() / 1000;

		url = "https://api.musicservice.example/v1/Active/BuyGoods";
		funName = "BuyGoods";
		params.put("accountid", accountId);
		params.put("token", token);
		// Sent as empty strings; only bookid identifies what is bought.
		params.put("goodsid", "");
		params.put("bookid", bookId);
		params.put("telphone", "");
		params.put("fun", funName);
		params.put("time", time + "");
		params.put("sign", SignUtils.sign(params));
		loadingDialog.show(context);
		sendRequest(url, params, this);
	}

	@Override
	public void onFailure(Object o, int i) {
		// On network failure only a toast appears; the handler is not notified.
		loadingDialog.dialog.cancel();
		Toast.makeText(context, "网络不正常", Toast.LENGTH_SHORT).show();

	}

	@Override
	public void onSuccess(Object o, JSONObject object) {
		loadingDialog.dialog.cancel();
		try {
			resultMap = new HashMap<String, String>();
			resultMap.put("state", object.getString("state"));
			resultMap.put("message", object.getString("message"));
			// getString returns the text of the data value, so a nested object or array arrives as
			// its JSON string.
			resultMap.put("data", object.getString("data"));
		} catch (JSONException e) {
			resultMap = null;
			e.printStackTrace();
		}

		Message msg = Message.obtain();
		msg.what = 19;
		msg.obj = resultMap;
		handler.sendMessage(msg);
	}
}
