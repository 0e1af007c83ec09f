/*
 * Runs a checkout screen that takes a PayModel from the launching intent, lets the user pick
 * Alipay or WeChat, and reports the outcome through PayManager's result handler. Pressing pay
 * posts a pre-order request. Its callback goes through orderHandler, which either starts the
 * Alipay SDK on a worker thread or passes the returned info to the payment web page for WeChat.
 * Payment outcomes are checked through queryPayStatus, whose callbacks go through queryHandler to
 * report success or failure. The fields payModel, payType, awaitingReturn and userConfirmedPaid
 * carry state between click handlers, web callbacks, onResume and the two handlers.
 */
package com.fentadex.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.fentadex.sdk.PayManager;
import com.fentadex.sdk.a.DialogUtil;
import com.fentadex.sdk.a.LoadingHelper;
import com.fentadex.sdk.b.AlipayResult;
import com.fentadex.sdk.b.PayModel;
import com.fentadex.sdk.c.AppUtil;
import com.fentadex.sdk.c.HttpUtil2;
import com.fentadex.sdk.c.PayConfig;
import com.fentadex.sdk.c.RequestBuilder;
import com.fentadex.sdk.c.StringUtil;
import com.fentadex.sdk.c.WindowUtil;
import com.fentadex.sdk.d.PayResultCode;
import com.fentadex.sdk.d.PayType;
import com.fentadex.sdk.e.HttpCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EPayActivity extends Activity implements View.OnClickListener {

	private TextView subjectView;
	private TextView priceView;
	private TextView btnPriceView;
	private LinearLayout alipayItem, weixinItem;
	@Deprecated
	private LinearLayout eLayout;
	private LinearLayout goPayButton;
	private ImageView alipaySelect;
	private ImageView weixinSelect;
	private TextView reduceView;
	private TextView contractInfoView;
	private ImageView rewardItem;
	private TextView wechatStopView;
	private TextView alipayStopView;
	private WebView webView;
	private PayModel payModel;
	/**
	 * Set when WeChat is launched from the web page. onResume clears it and asks the user to
	 * confirm, so the dialog appears once per return.
	 */
	private boolean awaitingReturn = false;
	/**
	 * Null means no method is chosen, and go_pay then only shows a toast. queryPayStatus also
	 * reads it to fill the message's what.
	 */
	private PayType payType = null;
	private LoadingHelper loadingHelper = new LoadingHelper();

	/**
	 * Fills the subject, prices and promo label from payModel and PayConfig. It writes to the
	 * bound views, so it must run after bindViews.
	 */
	private void updateViews() {
		WindowUtil.setTransparentStatusBar(this);

		String name;
		if (StringUtil.isEmpty("")) {
			name = payModel.getSubject() + "-" + payModel.getBody();
		} else {
			name = payModel.getSubject() + "-:" + payModel.getBody();
		}

		subjectView.setText(name);
		// The price is divided by 100.0, so a price of 1999 displays as 19.99 and 100 as 1.0.
		priceView.setText(payModel.getPrice() / 100.0 + "");
		btnPriceView.setText(payModel.getPrice() / 100.0 + "");

		reduceView.setText("优惠1.2元");

		// The promo text is fixed; only its visibility depends on config.
		if (PayConfig.isDiscountEnabled()) {
			reduceView.setVisibility(View.VISIBLE);
		} else {
			reduceView.setVisibility(View.GONE);
		}

		// When contractInfo is empty, the view keeps the text from the layout.
		if (StringUtil.isNotEmpty(PayConfig.contractInfo)) {
			contractInfoView.setText(PayConfig.contractInfo);
		}

	}

	/**
	 * The channel is set on payModel before the request is built, so the pre-order body carries
	 * the chosen type. Every callback posts to orderHandler with what as the type code and arg1 as
	 * 1 for success, -1 for plain failure, or 0 for a system failure whose message becomes the
	 * toast. Posting moves the handling onto the UI thread, where toasts and the web view can be
	 * used.
	 */
	private void createOrder(final PayType payType) {

		try {
			payModel.setChannel(payType.getCode());
			String api = "https://checkout.example/api/v1/pay/pre";
			HttpUtil2.post(api, RequestBuilder.buildPreOrder(payModel, payType), new HttpCallback() {
				@Override
				public void onSuccess(JSONObject response) {
					Message msg = orderHandler.obtainMessage();
					msg.what = payType.getCode();
					msg.arg1 = 1;
					msg.obj = response;
					orderHandler.sendMessage(msg);
				}

				@Override
				public void onFailure(Exception e) {
					Message msg = orderHandler.obtainMessage();
					msg.what = payType.getCode();
					msg.arg1 = -1;
					msg.obj = new JSONObject();
					orderHandler.sendMessage(msg);
				}

				@Override
				public void onFailure(Exception e, boolean isSystemException) {
					Message msg = orderHandler.obtainMessage();
					if (isSystemException) {
						msg.arg1 = 0;
						msg.obj = e.getMessage();
					} else {
						msg.arg1 = -1;
						msg.obj = new JSONObject();
					}
					msg.what = payType.getCode();
					orderHandler.sendMessage(msg);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads pay.jsp from the configured base URL with a Referer equal to that base URL. Every load
	 * this client makes sends the same header.
	 */
	private void initWebView() {
		webView = (WebView) findViewById(R.id.e_webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		WebChromeClient wcc = new WebChromeClient();
		webView.setWebChromeClient(wcc);

		WebViewClient wvc = new WebViewClient() {

			// 页面加载完成时回调的方法
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				String _url = url.replace("http://", "").replace("https://", "").replace("www.", "");

				// When a finished page is one of the WeChat pay pages, the view goes back to
				// pay.jsp.
				if (_url.startsWith("billing.example/pay/wx/") || _url.startsWith("checkout.example/pay/wx/")) {
					Map extraHeaders = new HashMap();
					extraHeaders.put("Referer", PayConfig.getBaseUrl());
					view.loadUrl(PayConfig.getBaseUrl() + "/pay.jsp", extraHeaders);
				}

			}

			// 接收到安全连接错误时回调的方法：证书无效的支付页面不加载
			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler sslHandler, SslError error) {
				sslHandler.cancel();
			}

			// 当加载的网页需要重定向时调用的方法
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// WeChat pay links go to the installed WeChat app through ACTION_VIEW. Every other
				// URL is reloaded in this view with the Referer header. Returning true stops the
				// default load, so each URL loads once.
				if (url.startsWith("weixin://wap/pay?")) {
					if (AppUtil.isAppInstalled(EPayActivity.this, "com.tencent.mm")) {
						Intent webIntent = new Intent();
						webIntent.setAction(Intent.ACTION_VIEW);
						webIntent.setData(Uri.parse(url));
						startActivity(webIntent);
						awaitingReturn = true;
					} else {
						Toast.makeText(EPayActivity.this, "您未安装微信", Toast.LENGTH_LONG).show();
					}
				} else {
					Map extraHeaders = new HashMap();
					extraHeaders.put("Referer", PayConfig.getBaseUrl());
					view.loadUrl(url, extraHeaders);
				}

				return true;
			}
		};
		webView.setWebViewClient(wvc);
		Map extraHeaders = new HashMap();
		extraHeaders.put("Referer", PayConfig.getBaseUrl());
		webView.loadUrl(PayConfig.getBaseUrl() + "/pay.jsp", extraHeaders);

	}

	/**
	 * Records the user's answer in the confirm dialog. queryHandler reads it when the server
	 * reports unpaid (status 4).
	 */
	boolean userConfirmedPaid = false;

	/**
	 * Both buttons show loading and query the server; they differ only in the flag they set. The
	 * reason string is passed on to queryPayStatus.
	 */
	private void showPaymentConfirm(final String reason) {
		DialogUtil.showConfirmDialog("支付结果确认",
				"请确认，是否支付完成？", "未支付",
				"支付完成", false, false, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						userConfirmedPaid = true;
						loadingHelper.show(EPayActivity.this, "请稍等...");
						queryPayStatus(reason);
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						userConfirmedPaid = false;
						loadingHelper.show(EPayActivity.this, "请稍等...");
						queryPayStatus(reason);
					}
				}, EPayActivity.this);
	}

	/**
	 * With no channel config, both rows are clickable and Alipay is preselected. Otherwise the
	 * rows get no click listener here, and disabled methods show their stop label. The last
	 * enabled check wins: with both enabled payType ends as WX, and with neither it stays null.
	 */
	private void initPayTypeSelection() {

		if (StringUtil.isEmpty(PayConfig.channels)) {
			weixinItem.setOnClickListener(this);
			alipayItem.setOnClickListener(this);
			payType = PayType.ALIPAY;
		} else {

			if (PayConfig.isPayTypeEnabled(PayType.ALIPAY)) {
				alipaySelect.setImageResource(R.drawable.selected);
				payType = PayType.ALIPAY;
			} else {
				alipayStopView.setVisibility(View.VISIBLE);
				alipaySelect.setVisibility(View.GONE);
			}

			if (PayConfig.isPayTypeEnabled(PayType.WX)) {
				weixinSelect.setImageResource(R.drawable.selected);
				payType = PayType.WX;
			} else {
				wechatStopView.setVisibility(View.VISIBLE);
				weixinSelect.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Only back and go-pay get listeners here; the method rows get theirs in initPayTypeSelection.
	 */
	private void bindViews() {
		subjectView = (TextView) findViewById(R.id.e_subject);
		priceView = (TextView) findViewById(R.id.e_price);
		btnPriceView = (TextView) findViewById(R.id.btn_price);


		alipayItem = (LinearLayout) findViewById(R.id.item_alipay);
		weixinItem = (LinearLayout) findViewById(R.id.item_weixin);
		eLayout = (LinearLayout) findViewById(R.id.e_layout);

		goPayButton = (LinearLayout) findViewById(R.id.go_pay);

		alipaySelect = (ImageView) findViewById(R.id.alipay_select);
		weixinSelect = (ImageView) findViewById(R.id.wexin_select);

		reduceView = (TextView) findViewById(R.id.textReduce);

		contractInfoView = (TextView) findViewById(R.id.contract_info);

		rewardItem = (ImageView) findViewById(R.id.reward_item);
		wechatStopView = (TextView) findViewById(R.id.wechat_stop);
		alipayStopView = (TextView) findViewById(R.id.alipay_stop);


		findViewById(R.id.e_back_bt).setOnClickListener(this);
		goPayButton.setOnClickListener(this);


	}

	private void notifySuccess() {
		//向应用发送反馈
		PayManager.getInstance(EPayActivity.this).getResultHandler().reportResult(EPayActivity.this, payModel.getPayId(),
				payModel.getAppId(), payModel.getUserId(),
				PayResultCode.SUCCESS_CODE,
				payModel.getNotifyUrl(), payModel.getPrice());
	}

	/**
	 * A payId that is null, 0 or 1 is replaced by 888 before reporting, while a payId of 52 is
	 * reported as 52.
	 */
	private void notifyFailure() {
		long id = 0;
		if (payModel.getPayId() != null && payModel.getPayId() > 1) {
			id = payModel.getPayId();
		} else {
			id = 888;
		}
		PayManager.getInstance(EPayActivity.this).getResultHandler().reportResult(EPayActivity.this, id,
				payModel.getAppId(), payModel.getUserId(),
				PayResultCode.FAIL_CODE,
				payModel.getNotifyUrl(), payModel.getPrice());
	}

	/**
	 * Handles pre-order results on the thread that created the activity, and dismisses the loading
	 * dialog for every outcome.
	 */
	public Handler orderHandler = new Handler() {

		@Override
		public void handleMessage(Message msgH) {
			loadingHelper.dismiss();
			int paytype = msgH.what;
			int status = msgH.arg1;
			if (status == 0) {
				//支付创建错误
				showToast(msgH.obj.toString());
			} else if (status == -1) {
				showToast("订单创建失败！");
			} else {
				JSONObject response = (JSONObject) msgH.obj;
				try {
					// The response must hold data.payId and data.info. A missing key throws into
					// the catch, which logs the raw response and shows the failure toast. payId is
					// stored before info is checked, so a later query can use it even when info is
					// empty.
					Long payid = response.getJSONObject("data").getLong("payId");
					payModel.setPayId(payid);
					final String payInfo = response.getJSONObject("data").getString("info");
					if (StringUtil.isEmpty(payInfo)) {
						showToast("订单创建失败！");
					} else {
						if (paytype == PayType.ALIPAY.getCode()) {
							// PayTask.payV2 blocks until Alipay returns, so it runs on a new
							// thread. The result map goes to queryHandler with arg1 -2 and is read
							// on the UI thread.
							Runnable payRunnable = new Runnable() {

								@Override
								public void run() {
									PayTask alipay = new PayTask(EPayActivity.this);
									Map<String, String> result = alipay.payV2(payInfo,
											true);

									Message msg = new Message();
									msg.what = PayType.ALIPAY.getCode();
									msg.obj = result;
									msg.arg1 = -2;
									queryHandler.sendMessage(msg);
								}
							};

							Thread payThread = new Thread(payRunnable);
							payThread.start();
						} else if (paytype == PayType.WX.getCode()) {
							// If the view is still on a WeChat pay page, pay.jsp is reloaded
							// first. Then payInfo is passed to the page's window.loadUrl script
							// function.
							String _url = webView.getUrl().replace("http://", "").replace("https://", "")
									.replace("www.", "");
							if (_url.startsWith("billing.example/pay/wx/") || _url.startsWith("checkout.example/pay/wx/")) {
								Map extraHeaders = new HashMap();
								extraHeaders.put("Referer", PayConfig.getBaseUrl());
								webView.loadUrl(PayConfig.getBaseUrl() + "/pay.jsp", extraHeaders);
							}

							webView.loadUrl("javascript:window.loadUrl('" + payInfo + "')");
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
					//记录后台获取失败原因
					Log.e("response info:", response.toString());
					showToast("订单创建失败！");
				}
			}


		}
	};

	/**
	 * Message codes: arg1 -2 with Alipay's code carries the SDK result map, 3 means paid, and 4
	 * means not paid. Anything else shows a system-error toast.
	 */
	private Handler queryHandler = new Handler() {

		@Override
		public void handleMessage(Message msgH) {
			loadingHelper.dismiss();
			int paytype = msgH.what;
			int status = msgH.arg1;


			if (paytype == PayType.ALIPAY.getCode() && status == -2) {
				// 查询支付结果返回码
				try {
					@SuppressWarnings("unchecked")
					AlipayResult alipayResult = new AlipayResult((Map<String, String>) msgH.obj);
					// Only "9000" leads to the server query. Any other status, or an exception
					// while parsing, opens the confirm dialog so the user states the outcome.
					String resultStatus = alipayResult.getResultStatus();
					// resultStatus 为“9000”则代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						//支付成功，调用请求后台查询支付结果接口
						queryPayStatus("query again");
					} else {
						//支付失败，请用户确认支付结果
						showPaymentConfirm("支付失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
					showPaymentConfirm("支付失败");
				}

			} else if (status == 3) {
				//向应用发送反馈
				notifySuccess();

			} else if (status == 4) {
				// If the user said they paid but the server says unpaid, failure is reported only
				// when what is -1, which is set when there is no payId or no payType; otherwise
				// nothing is reported. If the user did not confirm payment, failure is always
				// reported.
				if (userConfirmedPaid) {
					if (paytype == -1) {
						//调用支付失败的接口回调
						notifyFailure();

					}
				} else {
					//支付失败
					notifyFailure();
				}
			} else {
				showToast("系统错误，请稍后再试");
			}
		}
	};

	// 查询支付结果
	public void queryPayStatus(final String from) {
		// One message is obtained up front and filled by whichever callback fires. Its what stays
		// 0 unless set below, so the paid case carries no type.
		final Message msg = queryHandler.obtainMessage();
		try {
			// Without a payId of at least 1 there is nothing to query. It reports not paid at once
			// with what -1, which makes queryHandler report failure whatever the user answered.
			if (payModel.getPayId() == null || payModel.getPayId() < 1) {
				msg.arg1 = 4;
				msg.what = -1;
				queryHandler.sendMessage(msg);
				return;
			}

			String api = "https://checkout.example/api/v1/pay/query";
			HttpUtil2.post(api, RequestBuilder.buildQuery(payModel), new HttpCallback() {
				@Override
				public void onSuccess(JSONObject response) {
					boolean isOkay = false;
					try {
						// A missing or non-boolean data field counts as unpaid.
						isOkay = response.getBoolean("data");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (isOkay) {
						//支付成功了
						msg.arg1 = 3;
					} else {
						msg.what = payType == null ? -1 : payType.getCode();
						msg.arg1 = 4;
					}
					queryHandler.sendMessage(msg);
				}

				@Override
				public void onFailure(Exception e) {
					// This failure callback maps to -1, which shows the system-error toast. The
					// two-argument form below maps to 4 and is treated as not paid.
					msg.arg1 = -1;
					queryHandler.sendMessage(msg);
				}

				@Override
				public void onFailure(Exception e, boolean isSystemException) {
					msg.arg1 = 4;
					queryHandler.sendMessage(msg);
				}
			});
		} catch (Exception e) {
			msg.arg1 = -1;
			queryHandler.sendMessage(msg);
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not close the screen directly. It clears the confirmation flag and runs a
		// query, so an unpaid order is reported as a failure.
		userConfirmedPaid = false;
		loadingHelper.show(this, "请稍等...");
		queryPayStatus("onBackPressed");
	}

	@Override
	public void onClick(View v) {
		// Switching method only moves the check marks and rewrites the same price, which does not
		// depend on the method.
		if (v.getId() == R.id.item_alipay) {
			this.payType = PayType.ALIPAY;
			alipaySelect.setImageResource(R.drawable.selected);
			weixinSelect.setImageResource(R.drawable.noselect);
			priceView.setText(payModel.getPrice() / 100.0 + "");
			btnPriceView.setText(payModel.getPrice() / 100.0 + "");
		} else if (v.getId() == R.id.item_weixin) {
			this.payType = PayType.WX;
			alipaySelect.setImageResource(R.drawable.noselect);
			weixinSelect.setImageResource(R.drawable.selected);
			priceView.setText(payModel.getPrice() / 100.0 + "");
			btnPriceView.setText(payModel.getPrice() / 100.0 + "");
		} else if (v.getId() == R.id.e_back_bt) {
			// As with the back key, the query's result is reported and that finishes the screen.
			userConfirmedPaid = false;
			loadingHelper.show(this, "请稍等...");
			queryPayStatus("onBackPressed");
		} else if (v.getId() == R.id.go_pay) {


			// The order is created with the current payType. The loading dialog stays up until
			// orderHandler dismisses it.
			if (payType == null) {
				showToast("请先选择支付方式");
			} else {
				switch (payType) {
					case ALIPAY:
						loadingHelper.show(this, "请稍等...");
						createOrder(PayType.ALIPAY);
						break;
					case WX:
						loadingHelper.show(this, "请稍等...");
						createOrder(PayType.WX);
						break;
					default:
						showToast("系统出错了~~");
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.epay_activity);
		// The intent must carry a serializable payModel with a price of at least 1; otherwise the
		// screen shows a toast and finishes. Views are bound before selection and text are set,
		// and the web view comes last. Exceptions during setup are only printed, and the screen
		// stays open.
		payModel = (PayModel) getIntent().getSerializableExtra("payModel");
		// 检测参数正确性
		if (payModel != null && payModel.getPrice() != null && payModel.getPrice().intValue() >= 1) {
			try {
				//绑定视图
				bindViews();

				//渠道选择的处理
				initPayTypeSelection();

				//显示订单信息
				updateViews();

				//初始化支付界面网页
				initWebView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(this, "支付参数校校验失败:参数不完整", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On returning from WeChat, the user is asked to confirm, and the answer leads to a server
		// query.
		if (awaitingReturn) {
			awaitingReturn = false;
			showPaymentConfirm("未支付");
		}
	}

}
