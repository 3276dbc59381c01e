/*
 * Shows the detail of a task the current user has accepted. From this screen the user can give the
 * task up, remind the publisher to confirm completion, accept a price change from the publisher,
 * or contact the publisher by phone, SMS or in-app chat. Every network request runs on a new
 * MyThread, which stores its Boolean outcome in getResult and posts it to getDetailHandler on the
 * main thread with a what code: 1 detail, 2 give up, 3 remind, 4 price change. proGetDetail fills
 * the String fields that case 1 then copies into the views. status starts as the STATUS extra, is
 * sent with the detail request, is replaced by the server's status, and when it is all digits it
 * is offered and sent as the new price.
 */
package com.obririo.thxieforandroid.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.chat.ChatActivity;
import com.obririo.thxieforandroid.main.HomePageActivity;
import com.obririo.thxieforandroid.main.UserCenterFragment;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.MyApplication;
import com.obririo.thxieforandroid.utils.NSService;

import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONStringer;

public class CurrentTaskAcceptActivity extends Activity {
    private String taskId;
    private ImageView btnBack, userPhotoConveyor, userPhotoReceiver;
    private TextView tvUserName, tvTime, tvPrice, tvDeadline, tvNeed,
            tvAddress, tvClick, tvUserNameApplicant, tvPriceApplicant;

    private RelativeLayout relContact, relPhone, relSMS, relMessageBoard;
    private LinearLayout llTaskDetail;
    // 线程调用消息
    private Handler getDetailHandler;
    // 异步调用获取到的结果
    private boolean getResult = false;
    // 等待提示框
    private ProgressDialog mProgressDialog;
    // 界面是否已销毁
    private boolean isDestroy = false;
    private Bundle myBundle;
    private Intent myIntent;
    private Uri myUri;
    /**
     * Filled by proGetDetail on the worker thread and read by the handler and click listeners on
     * the main thread. status is the exception, first set from the STATUS extra in onCreate. price
     * is stored, but the price view shows applicantPrice.
     */
    private String phoneNumber, contentSMS, userName, userId, time, price,
            deadline, need, address, applicantPrice, status;
    private Button btnGiveUp, btntoFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.current_task_accepted_sent);

        MyApplication.getInstance().addActivtiy(this);
        // 初始化
        relPhone = (RelativeLayout) findViewById(R.id.rel_phone);
        relSMS = (RelativeLayout) findViewById(R.id.rel_sms);
        relMessageBoard = (RelativeLayout) findViewById(R.id.rel_message_board);
        userPhotoConveyor = (ImageView) findViewById(R.id.t_user_photo);
        userPhotoReceiver = (ImageView) findViewById(R.id.td_user_photo_rec);
        btnBack = (ImageView) findViewById(R.id.back_cta);
        tvUserName = (TextView) findViewById(R.id.as_user_name);
        tvTime = (TextView) findViewById(R.id.as_replease_time);
        tvPrice = (TextView) findViewById(R.id.as_price);
        tvDeadline = (TextView) findViewById(R.id.as_finish_time);
        tvNeed = (TextView) findViewById(R.id.as_need);
        tvAddress = (TextView) findViewById(R.id.as_place);
        llTaskDetail = (LinearLayout) findViewById(R.id.ll_task_detail);
        relContact = (RelativeLayout) findViewById(R.id.rel_contact);
        tvClick = (TextView) findViewById(R.id.cta_click_tv);
        btnGiveUp = (Button) findViewById(R.id.btn_giveup);
        btntoFinish = (Button) findViewById(R.id.btn_finish_sure);
        // getExtras() must be non-null, so starting this activity without extras throws here;
        // TASKID and STATUS both feed the first detail request.
        taskId = getIntent().getExtras().getString("TASKID");
        status = getIntent().getExtras().getString("STATUS");

        // Hidden until case 1 reports success, so an empty layout is not shown while loading and
        // these views cannot be tapped before phoneNumber and userId exist.
        llTaskDetail.setVisibility(View.INVISIBLE);
        relContact.setVisibility(View.INVISIBLE);
        // Created on the main thread in onCreate, so handleMessage runs there and may touch views;
        // MyThread only posts messages to it.
        getDetailHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Dismissed before the isDestroy check so every reply closes the dialog that
                // started its request; onDestroy dismisses it as well.
                mProgressDialog.dismiss();
                // 界面销毁后到达的消息不再处理
                if (isDestroy)
                    return;
                switch (msg.what) {
                    case 1:
                        // msg.obj is always the Boolean getResult set in MyThread.run, so this
                        // unboxing cast holds for all four codes.
                        if ((Boolean) msg.obj) {
                            llTaskDetail.setVisibility(View.VISIBLE);
                            relContact.setVisibility(View.VISIBLE);
                            btntoFinish.setVisibility(View.VISIBLE);
                            btnGiveUp.setVisibility(View.VISIBLE);
                            tvUserName.setText(userName);
                            tvTime.setText(time);
                            tvPrice.setText(applicantPrice);
                            tvDeadline.setText(deadline);
                            tvNeed.setText(need);
                            tvAddress.setText(address);
                            // A purely numeric status is read as a new price proposed by the
                            // publisher. Accepting runs sureChangePrice, whose what=4 reply starts
                            // a fresh detail fetch; declining only closes the dialog.
                            if (isNumeric(status))
                                new AlertDialog.Builder(CurrentTaskAcceptActivity.this).setTitle("温馨提示").setMessage("该任务的发布人申请求改价格，是否同意？").setPositiveButton("同意", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mProgressDialog = ProgressDialog.show(CurrentTaskAcceptActivity.this,
                                                "请稍等...", "正在处理请求...");
                                        MyThread mMyThread = new MyThread(getDetailHandler,
                                                "sureChangePrice");
                                        mMyThread.start(); // 启动线程
                                    }
                                }).setNegativeButton("不同意", null).show();
                        } else {
                            // Failure path: only the message view is shown, pushed a third of the
                            // screen down. On a display 1920 pixels high, height is 640, so
                            // topMargin becomes 640.
                            tvClick.setVisibility(View.VISIBLE);
                            // 获取屏幕高度
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay()
                                    .getMetrics(dm);
                            int height = dm.heightPixels / 3;
                            tvClick.setVisibility(View.VISIBLE);
                            // NSService.succConnect chooses between a retry text and a
                            // network-down text.
                            if (NSService.succConnect)
                                tvClick.setText("获取任务详情失败，请返回重试！");
                            else
                                tvClick.setText("网断啦！");
                            // 设置layout_margin
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvClick
                                    .getLayoutParams();
                            params.topMargin = height;
                            tvClick.setLayoutParams(params);
                        }
                        break;
                    case 2:
                        // 放弃任务情况下
                        if ((Boolean) msg.obj) {
                            myBundle = new Bundle();
                            myBundle.putString("FRAGMENT", "curTask");
                            myIntent = new Intent(CurrentTaskAcceptActivity.this,
                                    HomePageActivity.class);
                            myIntent.putExtras(myBundle);
                            startActivity(myIntent);
                            finish();
                        }
                        break;
                    case 3:
                        // 提醒发布人确认情况下
                        if ((Boolean) msg.obj) {
                            Toast toast = Toast.makeText(CurrentTaskAcceptActivity.this, "提醒成功！", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                        break;
                    case 4:
                        // 确认改价情况下
                        if ((Boolean) msg.obj) {
                            mProgressDialog = ProgressDialog.show(CurrentTaskAcceptActivity.this,
                                    "请稍等...", "修改成功，正在获取任务详情...");
                            MyThread mMyThread = new MyThread(getDetailHandler,
                                    "getdetail");
                            mMyThread.start(); // 启动线程
                        }
                        break;
                }
            }
        };
        // 获取任务详情
        mProgressDialog = ProgressDialog.show(this,
                "请稍等...", "正在获取任务详情...");
        MyThread mMyThread = new MyThread(getDetailHandler,
                "getdetail");
        mMyThread.start(); // 启动线程

        // Only the positive dialog button starts a request; its reply comes back as what=2 and is
        // handled in case 2.
        btnGiveUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(CurrentTaskAcceptActivity.this).setTitle("温馨提示").setMessage("您是否要放弃任务？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressDialog = ProgressDialog.show(CurrentTaskAcceptActivity.this,
                                "请稍等...", "正在处理请求...");
                        MyThread mMyThread = new MyThread(getDetailHandler, "giveup");
                        mMyThread.start(); // 启动线程
                    }
                }).setNegativeButton("取消", null).show();
            }
        });
        // The positive button posts alertFinish, answered as what=3, which shows a toast on
        // success.
        btntoFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(CurrentTaskAcceptActivity.this).setTitle("温馨提示").setMessage("您是否要提醒发布人确认完成任务？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressDialog = ProgressDialog.show(CurrentTaskAcceptActivity.this,
                                "请稍等...", "正在处理请求...");
                        MyThread mMyThread = new MyThread(getDetailHandler,
                                "alertFinish");
                        mMyThread.start(); // 启动线程
                    }
                }).setNegativeButton("取消", null).show();
            }
        });
        // 打电话点击事件
        relPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with phoneNumber filled in but does not place the
                // call.
                myUri = Uri.parse("tel:" + phoneNumber);
                myIntent = new Intent();
                myIntent.setAction(Intent.ACTION_DIAL);
                myIntent.setData(myUri); // 设置要拨打的电话号码
                startActivity(myIntent);
            }
        });
        // 发短信点击事件
        relSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Greeting passed as sms_body, introducing the sender as the person carrying out
                // the recipient's published task.
                contentSMS = "您好，我是您在多谢上发布的任务的执行人。";
                myUri = Uri.parse("smsto:" + phoneNumber);
                myIntent = new Intent();
                myIntent.setAction(Intent.ACTION_SENDTO);
                // 短信内容
                myIntent.putExtra("sms_body", contentSMS);
                myIntent.setType("vnd.android-dir/mms-sms");
                myIntent.setData(myUri); // 设置短信地址
                startActivity(myIntent);
            }
        });
        // 跳转到私信页面
        relMessageBoard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 创建bundle，用以存放需要传递的参数
                myBundle = new Bundle();
                // chat_title is the name currently displayed. sendID is the static
                // UserCenterFragment.userId, and receiveID is the publisherID loaded by
                // proGetDetail.
                myBundle.putString("chat_title", tvUserName.getText().toString());
                myBundle.putString("TASKID", taskId);
                myBundle.putString("sendID", UserCenterFragment.userId);
                myBundle.putString("receiveID", userId);
                myIntent = new Intent(CurrentTaskAcceptActivity.this, ChatActivity.class);
                myIntent.putExtras(myBundle);
                startActivity(myIntent);

            }
        });
        // 返回点击事件
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // 关闭等待框，以免窗口泄漏
        isDestroy = true;
        mProgressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * One thread per request: whatToDo picks both the operation and the what code of the reply,
     * and an unrecognised value sends no message at all.
     */
    private class MyThread extends Thread {
        private Handler handler;
        private String whatToDo;

        public MyThread(Handler handler, String whatToDo) { // 构造函数
            this.handler = handler;
            this.whatToDo = whatToDo;
        }

        @Override
        public void run() {
            super.run();
            if (whatToDo.equals("getdetail")) {
                // proGetDetail catches its own exceptions; if a call here throws anyway, getResult
                // keeps its last assigned value and that value is sent.
                try {
                    getResult = proGetDetail();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                // obtainMessage binds the message to this handler, so sendMessage queues it on the
                // main thread's looper.
                Message message = handler.obtainMessage();
                message.obj = getResult;
                message.what = 1;
                handler.sendMessage(message);
            }
            // The branches are separate ifs, but whatToDo equals at most one literal, so each
            // known request sends exactly one reply.
            if (whatToDo.equals("giveup")) {
                try {
                    getResult = proGiveUp();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                Message message = handler.obtainMessage();
                message.obj = getResult;
                message.what = 2;
                handler.sendMessage(message);
            }
            if (whatToDo.equals("alertFinish")) {
                try {
                    getResult = proAlertFinish();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                Message message = handler.obtainMessage();
                message.obj = getResult;
                message.what = 3;
                handler.sendMessage(message);
            }
            if (whatToDo.equals("sureChangePrice")) {
                try {
                    getResult = proChangePrice();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                Message message = handler.obtainMessage();
                message.obj = getResult;
                message.what = 4;
                handler.sendMessage(message);
            }
        }

        private boolean proGetDetail() {
            boolean retuValue = false;
            JSONObject jsonObjAll = new JSONObject();
            JSONObject jsonTask = new JSONObject();
            JSONObject jsonTemp = new JSONObject();
            try {
                jsonObjAll = getData();
                // Dismissed here on the worker thread as soon as the response is in; the handler
                // dismisses again when the reply arrives.
                mProgressDialog.dismiss();
                // 如果返回的不为空
                if (jsonObjAll != null) {
                    // Expected shape: registInfo.phoneNumber, publisherName and finalPayment at
                    // the top level, and publisherID, time, payment, deadline, content, address
                    // and status inside taskData. A missing key throws and false is returned, but
                    // fields assigned before that key keep their new values.
                    jsonTemp = jsonObjAll.getJSONObject("registInfo");
                    phoneNumber = jsonTemp.getString("phoneNumber");
                    jsonTask = jsonObjAll.getJSONObject("taskData");

                    userName = jsonObjAll.getString("publisherName");
                    userId = jsonTask.getString("publisherID");
                    time = jsonTask.getString("time");
                    price = jsonTask.getString("payment");
                    deadline = jsonTask.getString("deadline");
                    need = jsonTask.getString("content");
                    address = jsonTask.getString("address");
                    // finalPayment, not payment, is the value the price view shows.
                    applicantPrice = jsonObjAll.getString("finalPayment");
                    // Overwrites the status taken from the intent; the handler tests this value
                    // with isNumeric.
                    status = jsonTask.getString("status");
                    retuValue = true;
                }
            } catch (Exception e) {
                mProgressDialog.dismiss();
                e.printStackTrace();
            }
            return retuValue;
        }

        private JSONObject getData() throws Exception {
            String jsonString = new String();
            JSONObject result = null;
            // 生成json字符串
            JSONStringer send_date = new JSONStringer().object()
                    .key("condition").value("PublisherID").key("taskID")
                    .value(taskId).key("status").value(status).endObject();
            try {
                jsonString = HttpUtil.postRequest(
                        "http://www.errands.example/getdtaskdetail.thx",
                        send_date);
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            }
            // The literal reply error maps to null, and any other text is parsed. A non-JSON reply
            // throws JSONException up to proGetDetail, which catches it.
            if (jsonString.equals("error"))
                return result;
            else
                result = new JSONObject(jsonString);
            return result;
        }

        private Boolean proGiveUp() throws Exception {
            String jsonString = new String();
            // 生成json字符串
            JSONStringer send_date = new JSONStringer().object()
                    .key("taskID").value(taskId).endObject();
            try {
                jsonString = HttpUtil.postRequest(
                        "http://www.errands.example/quittask.thx",
                        send_date);
                mProgressDialog.dismiss();
            } catch (Exception e) {
                mProgressDialog.dismiss();
                e.printStackTrace();
                return false;
            }
            if (jsonString.equals("success"))
                return true;
            else
                return false;
        }

        private Boolean proAlertFinish() throws Exception {
            String jsonString = new String();
            // 生成json字符串
            JSONStringer send_date = new JSONStringer().object()
                    .key("taskID").value(taskId).endObject();
            try {
                jsonString = HttpUtil.postRequest(
                        "http://www.errands.example/tobecheck.thx",
                        send_date);
                mProgressDialog.dismiss();
            } catch (Exception e) {
                mProgressDialog.dismiss();
                e.printStackTrace();
                return false;
            }
            if (jsonString.equals("success"))
                return true;
            else
                return false;
        }
    }

    /**
     * Declared on the activity rather than MyThread, and only called from MyThread's
     * sureChangePrice branch. It sends the current status as newpayment, the numeric value the
     * handler offered as the new price: status "150" posts newpayment as the string "150".
     */
    private Boolean proChangePrice() throws Exception {
        String jsonString = new String();
        // 生成json字符串
        JSONStringer send_date = new JSONStringer().object()
                .key("taskID").value(taskId)
                .key("newpayment").value(status).endObject();
        try {
            jsonString = HttpUtil.postRequest(
                    "http://www.errands.example/bargain.thx",
                    send_date);
            mProgressDialog.dismiss();
        } catch (Exception e) {
            mProgressDialog.dismiss();
            e.printStackTrace();
            return false;
        }
        if (jsonString.equals("success"))
            return true;
        else
            return false;
    }

    // 判断字符串是否是数字
    public static boolean isNumeric(String str) {
        // The star allows zero digits, so "" and "120" match while "12.5" and "-3" do not; a null
        // argument makes matcher throw.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }
}
