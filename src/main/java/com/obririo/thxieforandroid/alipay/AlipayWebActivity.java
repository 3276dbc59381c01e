/*
 * Drives a payment web page for one task. It asks the server for a page URL, loads it in a
 * WebView, and lets the user leave or confirm payment. Either choice checks the payment status,
 * and a paid status leads to confirming the applicant and returning to the home screen. Each
 * network step runs on a MyThread worker, which stores its outcome in getResult and posts message
 * 1 (URL fetched), 2 (applicant confirmed) or 3 (payment status) to getDetailHandler on the UI
 * thread. The handler chains these steps, and mProgressDialog is shown before each worker starts.
 */
package com.obririo.thxieforandroid.alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.main.HomePageActivity;
import com.obririo.thxieforandroid.utils.HttpUtil;

import org.json.JSONStringer;

@SuppressLint("HandlerLeak")
public class AlipayWebActivity extends Activity {
    private WebView mWebView;
    private String taskId;
    private String applicantId;
    private String payment;
    private Bundle myBundle;
    private Intent myIntent;
    private Handler getDetailHandler;
    /**
     * Set by proGetUrl on a worker thread before message 1 is sent, so the handler reads it only
     * after it is filled.
     */
    private String alipayUrl;
    private String finalUrl;
    private Button cancelPay;
    private Button finishPay;
    /**
     * Written by whichever worker thread ran last and copied into that worker's message; starts
     * false.
     */
    private boolean getResult = false;
    private ProgressDialog mProgressDialog = null;
    private ProgressDialog loadProgressDialog = null;
    private ProgressBar loadPB;
    private final Activity activity = this;
    /**
     * Set only by the finish-pay button, so an unpaid status asks the user whether to stay instead
     * of closing the page as the cancel button and back key do.
     */
    private boolean isFinishAskToBack = false;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.alipay_web);
        mWebView = (WebView) findViewById(R.id.webview);
        cancelPay = (Button) findViewById(R.id.cancel_pay);
        finishPay = (Button) findViewById(R.id.finish_pay);

        // All three values are later sent as strings in the JSON request bodies.
        taskId = getIntent().getExtras().getString("taskId");
        applicantId = getIntent().getExtras().getString("applicantId");
        payment = getIntent().getExtras().getString("payment");

        // Created on the UI thread in onCreate, so handleMessage runs there. msg.what names the
        // finished step and msg.obj always carries that worker's Boolean result.
        getDetailHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    // When proGetUrl failed, nothing is loaded; its catch already dismissed the
                    // progress dialog and the page stays blank.
                    if ((Boolean) msg.obj) {
                        // 支持缩放
                        mWebView.getSettings().setBuiltInZoomControls(true);
                        // 开启JavaScript支持
                        mWebView.getSettings().setJavaScriptEnabled(true);
                        // 设置为可进行缩放
                        mWebView.getSettings().setSupportZoom(true);
                        // 提高渲染优先级
                        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                        // Images are held back while the page loads and released in
                        // onPageFinished, so text shows first.
                        mWebView.getSettings().setBlockNetworkImage(true);
                        mWebView.setWebChromeClient(new WebChromeClient(){
                            @Override
                            public void onProgressChanged(WebView view, int newProgress) {
                                super.onProgressChanged(view, newProgress);
                                // WebView progress runs from 0 to 100 while window progress runs
                                // from 0 to 10000, so 42 becomes 4200.
                                activity.setProgress(newProgress * 100);
                            }
                        });
                        mWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            }
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                view.loadUrl(url);
                                return true;
                            }

                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                super.onPageStarted(view, url, favicon);
                                // A URL containing the async result page opens a waiting dialog
                                // and a later URL containing result=success closes it. The null
                                // check skips the dismiss when that result page was never seen.
                                if (url.contains("asyn_payment_result.htm")) {
                                    loadProgressDialog = ProgressDialog.show(AlipayWebActivity.this, "请稍等...", "正在完成支付……");
                                }
                                if (url.contains("result=success") && loadProgressDialog != null) {
                                    loadProgressDialog.dismiss();
                                }
                            }

                            @Override
                            public void onPageFinished(WebView view, String url) {
                                super.onPageFinished(view, url);
                                view.getSettings().setBlockNetworkImage(false);
                            }
                        });
                        // alipayUrl is the raw server response from proGetUrl and is loaded
                        // without any checks.
                        mWebView.loadUrl(alipayUrl);

                        mProgressDialog.dismiss();
                    }
                    break;
                case 2:
                    // On failure proSelectApplier has already shown a toast, and the user stays on
                    // the page.
                    if ((Boolean) msg.obj) {
                        myBundle = new Bundle();
                        // Passes FRAGMENT=curTask to HomePageActivity, then finishes so the
                        // payment page is removed from the back stack.
                        myBundle.putString("FRAGMENT", "curTask");
                        myIntent = new Intent(AlipayWebActivity.this, HomePageActivity.class);
                        myIntent.putExtras(myBundle);
                        AlipayWebActivity.this.startActivity(myIntent);
                        AlipayWebActivity.this.finish();
                    }
                    break;
                case 3:
                    // A paid status moves on to confirming the applicant, and that worker then
                    // sends message 2.
                    if ((Boolean) msg.obj) {
                        mProgressDialog = ProgressDialog.show(AlipayWebActivity.this, "请稍等...", "支付已完成，正在进入当前任务……");
                        MyThread mMyThread = new MyThread(getDetailHandler, "selectApplicant");
                        mMyThread.start();
                    } else {
                        // After the finish button, an unpaid status lets the user choose between
                        // leaving and staying. After the cancel button or back key, the page
                        // closes directly. The flag is reset so a later cancel check closes
                        // directly.
                        if (isFinishAskToBack) {
                            isFinishAskToBack = false;
                            new AlertDialog.Builder(AlipayWebActivity.this).setTitle("支付结果").setMessage("支付未完成！")
                                    .setPositiveButton("重新支付", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    finish();
                                }
                            }).setNegativeButton("留在本页", null).show();
                        } else {
                            finish();
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        };

        // Confirming leaves only through the status check: message 3 then either proceeds (paid)
        // or finishes the activity (unpaid).
        cancelPay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AlipayWebActivity.this).setTitle("温馨提示").setMessage("您确定要离开支付页面吗？")
                        .setPositiveButton("确定离开", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mProgressDialog = ProgressDialog.show(AlipayWebActivity.this, "请稍等...", "正在检查支付状态……");
                                MyThread mMyThread = new MyThread(getDetailHandler, "getPayResult");
                                mMyThread.start();
                            }
                        }).setNegativeButton("不离开", null).show();
            }

        });

        finishPay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AlipayWebActivity.this).setTitle("温馨提示").setMessage("您确定完成支付吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Set before the worker starts so the handler sees it when message
                                // 3 arrives.
                                isFinishAskToBack = true;
                                mProgressDialog = ProgressDialog.show(AlipayWebActivity.this, "请稍等...", "正在检查支付状态……");
                                MyThread mMyThread = new MyThread(getDetailHandler, "getPayResult");
                                mMyThread.start();
                            }
                        }).setNegativeButton("取消", null).show();
            }

        });

        // Dismissed either by proGetUrl's catch or by the handler once the page starts loading.
        mProgressDialog = ProgressDialog.show(this, "请稍等...", "正在进入收银台……");

        MyThread mMyThread = new MyThread(getDetailHandler, "getUrl");
        mMyThread.start();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true, so the activity does not close until the status
        // check in message 3 decides.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            new AlertDialog.Builder(AlipayWebActivity.this).setTitle("温馨提示").setMessage("您确定要离开支付页面吗？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mProgressDialog = ProgressDialog.show(AlipayWebActivity.this, "请稍等...", "正在检查支付状态……");
                            MyThread mMyThread = new MyThread(getDetailHandler, "getPayResult");
                            mMyThread.start();
                        }
                    }).setNegativeButton("取消", null).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Posts taskID and applicantID as JSON and returns true for any response other than null,
     * "fail" or "error". A network exception returns false silently, while those listed failure
     * responses show a toast.
     */
    private boolean proSelectApplier() throws Exception {
        boolean canGoto = false;
        String urlResult = new String();

        JSONStringer send_date = new JSONStringer().object().key("taskID").value(taskId).key("applicantID").value(applicantId).endObject();

        try {
            urlResult = HttpUtil.postRequest("http://www.taskservice.example/dealapply.thx", send_date);
            mProgressDialog.dismiss();
        } catch (Exception e) {
            mProgressDialog.dismiss();
            e.printStackTrace();
            return canGoto;
        }

        if (urlResult == null || urlResult.equals("fail") || urlResult.equals("error")) {
            mProgressDialog.dismiss();
            // 在后台线程中运行，提示需交给UI线程显示
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplication(), "确认任务执行人失败，请重新确认！", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            canGoto = true;
        }

        return canGoto;
    }

    /**
     * Posts taskID, a fixed order name and payment. The whole response string becomes alipayUrl,
     * and any response that arrives without an exception counts as success.
     */
    private boolean proGetUrl() throws Exception {
        boolean canGoto = false;
        String urlResult = new String();

        JSONStringer send_date = new JSONStringer().object().key("taskID").value(taskId).key("orderName").value("多谢任务报酬支付").key("payment").value(payment)
                .endObject();

        try {
            urlResult = HttpUtil.postRequest("http://www.taskservice.example/getalipayinfo.thx", send_date);
            alipayUrl = urlResult;
            canGoto = true;
        } catch (Exception e) {
            mProgressDialog.dismiss();
            e.printStackTrace();
            return canGoto;
        }

        return canGoto;
    }

    /**
     * Runs one named step off the UI thread and posts its result with the matching what code; an
     * unknown name posts nothing.
     */
    private class MyThread extends Thread {

        private Handler handler;
        private String whatToDo;

        public MyThread(Handler handler, String whatToDo) {
            this.handler = handler;
            this.whatToDo = whatToDo;
        }

        @Override
        public void run() {
            super.run();
            if (whatToDo.equals("getUrl")) {
                try {
                    // If the request method throws before returning, for example while building
                    // its JSON, getResult keeps the previous step's value and that value is
                    // posted.
                    getResult = proGetUrl();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                Message message = handler.obtainMessage();
                message.obj = getResult;
                message.what = 1;
                handler.sendMessage(message);
            }
            if (whatToDo.equals("selectApplicant")) {
                try {
                    getResult = proSelectApplier();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                Message message = handler.obtainMessage();
                message.obj = getResult;
                message.what = 2;
                handler.sendMessage(message);
            }
            if (whatToDo.equals("getPayResult")) {
                try {
                    getResult = proGetPayResult();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                Message message = handler.obtainMessage();
                message.obj = getResult;
                message.what = 3;
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Only the exact response "payed" counts as paid; "not", any other text or a network exception
     * yields false.
     */
    private Boolean proGetPayResult() throws Exception {
        String urlResult = new String();

        JSONStringer send_date = new JSONStringer().object().key("taskID").value(taskId).endObject();

        try {
            urlResult = HttpUtil.postRequest("http://www.taskservice.example/gettaskispay.thx", send_date);
            // Dismissed here on the worker thread, before the handler reacts to message 3.
            mProgressDialog.dismiss();
            System.out.println(urlResult);
        } catch (Exception e) {
            mProgressDialog.dismiss();
            e.printStackTrace();
            return false;
        }
        if ("payed".equals(urlResult)) {
            return true;
        } else if ("not".equals(urlResult)) {
            return false;
        } else {
            return false;
        }
    }
}
