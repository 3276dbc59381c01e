/*
 * Shows the signed-in user's remaining balance and answers taps on the withdraw row. When
 * UserCenterFragment.userId is set and NSService.succConnect is true, onCreate shows a progress
 * dialog and starts MyThread. MyThread calls proGetRestMoney, which posts the user ID and writes
 * the server's reply into the balance view on the UI thread. Tapping withdraw only ever shows a
 * toast or an information dialog.
 */
package com.obririo.thxieforandroid.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.main.UserCenterFragment;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.MyApplication;
import com.obririo.thxieforandroid.utils.NSService;

import org.json.JSONStringer;

public class MyWalletActivity extends Activity {
	private ImageView back;
	private TextView etRestMoney;
	private RelativeLayout llGetMyMoney;
	private Handler mHandler;
	private Boolean threadResult = false;
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_wallet);

		// 将当前的activity加入到应用的activity列表中
		MyApplication.getInstance().addActivtiy(this);

		etRestMoney = (TextView) findViewById(R.id.rest_money);
		llGetMyMoney = (RelativeLayout) findViewById(R.id.get_my_money);
		back = (ImageView) findViewById(R.id.back_mw);

		// Without a user ID or a live service connection, no request is made and the balance view
		// keeps its layout text.
		if (UserCenterFragment.userId != null && NSService.succConnect) {
			// 获取剩余的金额数
			mProgressDialog = ProgressDialog.show(MyWalletActivity.this, "请稍等...",
					"正在获取...");

			MyThread myThread = new MyThread(mHandler);
			myThread.start();

		}

		// 点击提现，还没有开放
		llGetMyMoney.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 如果余额为0，提示没有可提余额
				if (etRestMoney.getText().toString().equals("0")) {
					Toast.makeText(MyWalletActivity.this, "您沒有可提余额……",
							Toast.LENGTH_SHORT).show();
				} else {
					new AlertDialog.Builder(MyWalletActivity.this)
							.setTitle("温馨提示")
							.setMessage("提现功能暂未开放，如果您有疑问，请致电客服热线400-000-0000")
							.setPositiveButton("确定", null).show();
				}
			}
		});

		// 点击返回，关闭当前页面
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyWalletActivity.this.finish();
			}
		});
	}

	/**
	 * 进行获取剩余余额
	 * 
	 * @throws Exception
	 */
	private Boolean proGetRestMoney() throws Exception {
		String url = "http://www.server.example/getbalance.thx";
		// The body is {"userID": ...}, using the UserCenterFragment static set at login.
		JSONStringer text = new JSONStringer().object()
				.key("userID")
				.value(UserCenterFragment.userId).endObject();
		try {
			final String balance = HttpUtil.postRequest(url, text);
			// 控件只能在主线程中更新
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The raw response body is shown as the balance without any parsing.
					etRestMoney.setText(balance);
				}
			});
			// The dialog is dismissed on success and on failure, so it does not stay up after the
			// request ends.
			mProgressDialog.dismiss();
		} catch (Exception e) {
			mProgressDialog.dismiss();
			e.printStackTrace();
			return false;
		}

		return true;
	}

	private class MyThread extends Thread {
		private Handler handler;

		public MyThread(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void run() {
			super.run();
			try {
				// The true or false result is kept in threadResult; errors are already caught
				// inside proGetRestMoney.
				threadResult = proGetRestMoney();
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		}
	}
}
