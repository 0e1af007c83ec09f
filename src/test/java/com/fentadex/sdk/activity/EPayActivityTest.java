package com.fentadex.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.fentadex.sdk.b.PayModel;
import com.fentadex.sdk.c.PayConfig;
import com.fentadex.sdk.d.PayResultCode;
import com.tormevex.stub.StubServer;
import com.tormevex.video.Host;
import com.tormevex.video.StubServerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EPayActivityTest extends StubServerTest {
	/**
	 * The activity reports the result here; assertReported waits for a hit on it.
	 */
	private static final String NOTIFY = "https://checkout.example/notify";

	@Before
	public void noChannelRestriction() {
		// Every test starts with no channel restriction and no contract text unless it sets them
		// itself.
		PayConfig.channels = "";
		PayConfig.contractInfo = null;
	}

	@After
	public void unpaid() {
		// Puts the PayTask stub back to the answer the unpaid tests rely on; a test wanting
		// another sets its own first.
		PayTask.answerForTest("6001");
	}

	private static ActivityController<EPayActivity> open(String subject, Integer price) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EPayActivity.class);
		// The price is in hundredths: 600 shows as "6.0".
		intent.putExtra("payModel", new PayModel(subject, "60 gems", price, "app-1", "user-1", NOTIFY));
		return Robolectric.buildActivity(EPayActivity.class, intent).setup();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Waits for the confirm dialog and answers it with the button of that text. */
	private static void answer(String text) {
		// The dialog comes after background work, so this waits until it shows with that button
		// before clicking.
		Host.await("confirm dialog", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing() && button(ShadowDialog.getLatestDialog(), text) != null);
		button(ShadowDialog.getLatestDialog(), text).performClick();
	}

	private static Button button(Dialog dialog, String text) {
		View content = dialog.findViewById(android.R.id.content);
		// Only direct children of the first view under the content are searched; a button deeper
		// down is not found.
		ViewGroup layout = content == null ? null : (ViewGroup) ((ViewGroup) content).getChildAt(0);
		for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof Button && text.equals(((Button) child).getText().toString())) {
				return (Button) child;
			}
		}
		return null;
	}

	private static void assertReported(EPayActivity activity, int code) {
		// A finished activity alone isn't enough; the notify call must have reached the server
		// too.
		Host.await("report", () -> activity.isFinishing() && !server.hits("checkout.example/notify").isEmpty());
		// 0 here means the result had no code extra.
		assertEquals(code, shadowOf(activity).getResultIntent().getIntExtra("code", 0));
		// Only SUCCESS_CODE gives RESULT_OK; every other code gives RESULT_CANCELED.
		assertEquals(code == PayResultCode.SUCCESS_CODE ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
				shadowOf(activity).getResultCode());
	}

	@Test
	public void screenShowsTheOrderAndTheChannels() {
		PayConfig.contractInfo = "contract";
		EPayActivity activity = open("Gems", 600).get();
		assertEquals("Gems-60 gems", ((TextView) activity.findViewById(R.id.e_subject)).getText().toString());
		assertEquals("6.0", ((TextView) activity.findViewById(R.id.e_price)).getText().toString());
		assertEquals("6.0", ((TextView) activity.findViewById(R.id.btn_price)).getText().toString());
		assertEquals("contract", ((TextView) activity.findViewById(R.id.contract_info)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.textReduce).getVisibility());
		assertTrue(activity.findViewById(R.id.item_weixin).hasOnClickListeners());

		// Channel "1" switches WeChat off: its stop mark shows and its select mark is gone.
		PayConfig.channels = "1";
		activity = open("Gems", 600).get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.wechat_stop).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.wexin_select).getVisibility());

		// A price of 0 fails the parameter check, so the activity finishes at once with a toast.
		assertTrue(open("Gems", 0).get().isFinishing());
		assertEquals("支付参数校校验失败:参数不完整", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alipayUnpaidIsConfirmedQueriedAndReportedAsFailed() {
		EPayActivity activity = open("Gems", 600).get();
		click(activity, R.id.go_pay);
		answer("未支付");
		assertReported(activity, PayResultCode.FAIL_CODE);
		// Exactly one order request and one status query, with no repeats.
		assertEquals(1, server.hits("checkout.example/api/v1/pay/pre").size());
		assertEquals(1, server.hits("checkout.example/api/v1/pay/query").size());
	}

	@Test
	public void alipayPaidIsReportedAsSuccess() {
		// The server marks new orders paid and PayTask answers "9000", so both sides agree on
		// success.
		server.markNewOrdersPaid();
		PayTask.answerForTest("9000");
		EPayActivity activity = open("Gems", 600).get();
		click(activity, R.id.go_pay);
		assertReported(activity, PayResultCode.SUCCESS_CODE);
	}

	@Test
	public void wechatLoadsThePayInfoAndOpensWeChat() {
		ActivityController<EPayActivity> controller = open("Gems", 600);
		EPayActivity activity = controller.get();
		click(activity, R.id.item_weixin);
		click(activity, R.id.go_pay);
		WebView webView = activity.findViewById(R.id.e_webview);
		ShadowWebView shadow = shadowOf(webView);
		// The pay page loads through javascript, so the check waits for that call to the WeChat
		// pay path.
		Host.await("pay info", () -> shadow.getLastLoadedUrl().startsWith("javascript:window.loadUrl('https://checkout.example/pay/wx/"));

		// Without WeChat installed, a weixin link shows a toast and starts nothing.
		shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1");
		assertEquals("您未安装微信", ShadowToast.getTextOfLatestToast());
		boolean[] proceeded = { false };
		boolean[] cancelled = { false };
		// An SSL error must end in cancel, even if a dialog asks and its positive button is
		// pressed.
		shadow.getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
			public void proceed() { proceeded[0] = true; }
			public void cancel() { cancelled[0] = true; }
		}, null);
		// the user would tap "continue" if asked
		if (ShadowAlertDialog.getLatestAlertDialog() != null) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		assertTrue(cancelled[0]);
		assertFalse(proceeded[0]);
		shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://checkout.example/pay/wx/next");
		// Other checkout links are loaded with the checkout origin as Referer.
		assertEquals("https://checkout.example", shadow.getLastAdditionalHttpHeaders().get("Referer"));

		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		// Once the package is installed, the weixin link starts an activity with that link as its
		// data.
		shadowOf(activity.getPackageManager()).installPackage(weChat);
		shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepayid=1");
		assertEquals("weixin://wap/pay?prepayid=1", shadowOf(activity).getNextStartedActivity().getDataString());
		// Coming back from WeChat, a pause then resume, is what brings up the confirm dialog.
		controller.pause().resume();
		answer("未支付");
		assertReported(activity, PayResultCode.FAIL_CODE);
	}

	@Test
	public void backWithoutAnOrderReportsFailure() {
		EPayActivity activity = open("Gems", 600).get();
		activity.onBackPressed();
		assertReported(activity, PayResultCode.FAIL_CODE);
		assertEquals(888L, shadowOf(activity).getResultIntent().getLongExtra("payId", 0));
	}

	@Test
	public void refusedOrdersAndServerErrorsShowToasts() {
		// An empty subject makes the stub refuse the order.
		EPayActivity activity = open("", 600).get();
		click(activity, R.id.go_pay);
		Host.await("refusal", () -> "订单创建失败！".equals(ShadowToast.getTextOfLatestToast()));

		server.answerStatus(500);
		activity = open("Gems", 600).get();
		// Giving the model a pay id lets the status query run without placing an order.
		ReflectionHelpers.<PayModel>getField(activity, "payModel").setPayId(5L);
		activity.queryPayStatus("test");
		Host.await("server error", () -> "系统错误，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));

		// With the server stopped the toast carries the connection error. The finally block
		// restarts it into the shared field so later tests still have one.
		StubServer.stop();
		try {
			click(open("Gems", 600).get(), R.id.go_pay);
			Host.await("unreachable", () -> ShadowToast.getTextOfLatestToast().contains("Connection refused"));
		} finally {
			try {
				server = StubServer.start();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
