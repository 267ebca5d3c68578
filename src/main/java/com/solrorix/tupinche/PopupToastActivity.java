/*
 * Shows a popup image whose URL comes from the intent extras, and lets the user either share a web
 * page link to WeChat or close the popup. onCreate reads the extras, loads the image, wires the
 * share and close buttons, and then creates the WeChat API handle that sendWxWebpage uses later.
 * That handle therefore exists before any share click. The type extra goes into a static field, so
 * other code can read it through getType after the popup has opened.
 */
package com.solrorix.tupinche;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import collaboration.infrastructure.ui.BaseActivity;
import collaboration.infrastructure.ui.images.BOImageLoader;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

public class PopupToastActivity extends BaseActivity {

	private final static String Description = "兔拼车是一款都市白领拼车APP，专注于帮助车主和乘客更好的一同出行。";
	private Activity _activity;
	private ImageView _image;
	private ImageView _delete;
	private Button share_btn;
	/**
	 * Static, so it holds the type of the most recently created popup and outlives this instance;
	 * getType returns null until some popup has been created.
	 */
	private static String type;

	// 朋友分享
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup);

		_activity = this;
		_image = (ImageView) findViewById(R.id.image);
		share_btn = (Button) findViewById(R.id.share_btn);
		_delete = (ImageView) findViewById(R.id.close);
		final Bundle bundle = getIntent().getExtras();
		String url = bundle.getString("url");
		type = bundle.getString("type");
		bundle.getBoolean("isEnable");
		final String gotoUrl = bundle.getString("gotoUrl");
		Log.e("--url---", "---" + url + "---" + gotoUrl);
		// With no image URL the view keeps whatever its layout gives it.
		if (!TextUtils.isEmpty(url)) {
			BOImageLoader.getInstance().DisplayImage(url, _image);
		}
		share_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// gotoUrl is captured from the extras when the screen is created; the shared page
				// links to it and carries the fixed Description text.
				sendWxWebpage(Description, gotoUrl);
			}
		});

		_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Has to run here, because sendWxWebpage dereferences api as soon as the share button is
		// tapped.
		shareToFriend();
	}

	public void shareToFriend() {
		api = WXAPIFactory.createWXAPI(_activity,
				"YOUR_WECHAT_APP_ID", true);
	}

	public void sendWxWebpage(String description, String actionUrl) {
		final int WX_THUMB_SIZE = 150;
		// 向微信注册应用
		api.registerApp("YOUR_WECHAT_APP_ID");

		// 初始化一个WXWebpageObject对象
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = actionUrl;

		// 用WXWebpageObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = "";
		msg.description = description;
		try {

			// The thumbnail is the launcher icon scaled to 150x150. The unscaled bitmap is
			// recycled right after scaling, since only the scaled copy is sent. If decoding or
			// scaling throws, the stack trace is printed and the message still goes out, without
			// thumbData.
			Bitmap thumb = BitmapFactory.decodeResource(_activity.getResources(), R.drawable.ic_launcher);
			Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, WX_THUMB_SIZE, WX_THUMB_SIZE, true);
			thumb.recycle();
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true); // 设置缩略图
			  
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage"); // transaction字段用于唯一标识一个请求
		req.message = msg;
		req.scene = 1;
		// 调用api接口发送数据到微信
		api.sendReq(req);
	}

	private String buildTransaction(final String type) {
		// The id is the type followed by the current millisecond count, so "webpage" gives
		// "webpage" plus those digits. A null type yields the digits alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	public static String getType() {
		return type;
	}
	
}
