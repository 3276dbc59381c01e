/*
 * Collects feedback text and a phone number, posts them as JSON on a background thread, and closes
 * the screen once the server replies with success. The submit click checks for non-blank content
 * and NSService.succConnect before showing a progress dialog and starting MyThread. The thread
 * runs proSubmit, which calls getSumitResult, stores the outcome in threadResult and hands it back
 * through mHandler. The dialog is dismissed inside getSumitResult or proSubmit, so the handler
 * acts only on success.
 */
package com.obririo.thxieforandroid.set;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.NSService;

import org.json.JSONStringer;

/**反馈界面activity*/
public class UserFeedBack extends Activity {

    private ImageView back;
    private EditText contentET;
    private EditText phoneET;
    private Button btnSubmit;

    /**
     * Created in onCreate on the UI thread, so handleMessage runs there and can show a Toast and
     * finish the activity.
     */
    private Handler mHandler;
    /**
     * Written by MyThread and copied into the message; stays false unless proSubmit returns true.
     */
    private Boolean threadResult = false;
    /**
     * Set when a submission starts and dismissed from the worker thread once the request ends.
     */
    private ProgressDialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_feed_back);

        back = (ImageView) findViewById(R.id.back_ufb);
        contentET = (EditText) findViewById(R.id.feed_back_content);
        phoneET = (EditText) findViewById(R.id.feed_back_phone);
        btnSubmit = (Button) findViewById(R.id.feed_back_submit);

        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // msg.obj is the Boolean that MyThread stored; on false nothing is shown and the
                // screen stays open so the user can submit again.
                Boolean result = (Boolean) msg.obj;
                if (result){
                    Toast.makeText(UserFeedBack.this, "提交成功！", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        };

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the content is required; trim makes whitespace-only input count as empty,
                // while the phone may be left blank.
                if (contentET.getText().toString().trim().equals("")){
                    Toast.makeText(UserFeedBack.this, "请填写内容！", Toast.LENGTH_SHORT).show();
                }else if(!NSService.succConnect){
                    Toast.makeText(UserFeedBack.this, "网络状态不佳！", Toast.LENGTH_SHORT).show();
                }else{
                    mProgressDialog = ProgressDialog.show(UserFeedBack.this, "请稍等...", "正在提交...");
                    // Each tap starts its own thread, which reports back through mHandler.
                    new MyThread(mHandler).start();
                }
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    //线程类
    private class MyThread extends Thread{
        private Handler handler;

        public MyThread(Handler handler){
            this.handler = handler;
        }

        @Override
        public void run() {
            super.run();
            try {
                /**耗时操作*/
                threadResult = proSubmit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The message is sent even when proSubmit throws, so the handler still receives a
            // Boolean.
            Message message = handler.obtainMessage();
            message.obj = threadResult;
            handler.sendMessage(message);
        }
    }

    /**
     * Returns true only when the response body equals exactly "success"; any other text gives
     * false. If getSumitResult fails it returns null, so the equals call throws and the catch
     * returns false.
     */
    private boolean proSubmit(){
        boolean result = false;
        String urlResult = new String();

        try {
            urlResult = getSumitResult();

            if(urlResult.equals("success")){
                result = true;
            }
        }catch (Exception e){
            mProgressDialog.dismiss();
            e.printStackTrace();
            return false;
        }
        return result;
    }

    private String getSumitResult() throws Exception {
        // Builds an object like {"content":"...","phone":"..."} from the trimmed field text; an
        // empty phone field becomes an empty string value.
        JSONStringer send_date = new JSONStringer().object()
                .key("content").value(contentET.getText().toString().trim())
                .key("phone").value(phoneET.getText().toString().trim()).endObject();

        String result = new String();
        try{
            // The dialog is dismissed on both the success and the failure path; on failure null is
            // returned instead of the reply.
            result = HttpUtil.postRequest("http://www.service.example/feedback.thx", send_date);
            mProgressDialog.dismiss();
        }catch(Exception e){
            mProgressDialog.dismiss();
            e.printStackTrace();
            return null;
        }
        return result;
    }
}
