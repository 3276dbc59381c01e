/*
 * Shows the chat for one task: on start it loads the message history from the server, and it lets
 * the user send text or add a photo from the camera or the gallery. MyThread runs either the
 * history fetch or the send off the main thread and reports a Boolean through mlHandler, with
 * what=1 for the fetch and what=2 for the send. The handler runs on the main thread, dismisses the
 * progress dialog, and then either renders listTemp through initData or shows a send-failure
 * toast. New text and images are added to chatMsgList at once, and the ListView is given a new
 * ChatMsgAdapter over that same list.
 */
package com.obririo.thxieforandroid.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obririo.thxieforandroid.R;
import com.obririo.thxieforandroid.utils.HttpUtil;
import com.obririo.thxieforandroid.utils.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ChatActivity extends Activity {

	/**
	 * Backing list shared by every ChatMsgAdapter this activity creates; history rows, sent text
	 * and images are all appended here, so the shown order is the order of appending.
	 */
	private List<ChatMsgEntity> chatMsgList=new ArrayList<ChatMsgEntity>();
	private ListView myListView;
	private EditText chatContentToSend;
	private Button btnSend;
	private Button btnSelectImg;
	private ChatMsgAdapter myAdapter;
	/**
	 * Last full-size bitmap decoded from a picked or captured image; it is kept so the next pick
	 * can recycle it when resize replaced it with a scaled copy.
	 */
	private Bitmap bmp;
	private TextView userName;

	private static int COUNT=4;
	private String title;
	private String sendID;
	private String receiveID;
	private String taskID;
	private String msgData;
	
	/**
	 * Written by the worker thread in proGetChatList before it posts what=1, and read by the
	 * handler on the main thread afterwards, so the message send orders the write before the read.
	 */
	ArrayList<HashMap<String, Object>> listTemp=new ArrayList<HashMap<String, Object>>();
	
	private String[] msgArray=new String[]{
			"你好，请问你好久到？",
			"我现在在打荣成大门口，你到了联系我，我穿的绿色衣服",
			"我已经到了",
			"恩，我看到你了，左边 "
	};

	private String[] timeArray=new String[]{
			"18:21",
			"18:22",
			"18:25",
			"18:27",
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_layout);

		MyApplication.getInstance().addActivtiy(this);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		//接收传过来的值：taskID\title\senderId\receiverId
		taskID=getIntent().getExtras().getString("TASKID");
		title=getIntent().getExtras().getString("chat_title");
		sendID=getIntent().getExtras().getString("sendID");
		receiveID=getIntent().getExtras().getString("receiveID");

		userName=(TextView) findViewById(R.id.chat_title);
		userName.setText(title);

		chatContentToSend=(EditText) findViewById(R.id.et_sendmessage);
		myListView=(ListView) findViewById(R.id.listview);
		
		btnSend=(Button) findViewById(R.id.chat_send);
		
		//设置文件保存路径
		TALK_FILES="/sdcard/Thxie";
		
		// Created in onCreate, so it handles messages on the main thread; the worker threads must
		// not touch views themselves.
		mlHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Every result, fetch or send, closes the dialog opened for the history fetch.
				mProgressDialog.dismiss();
				switch (msg.what) {
				case 1:
					if((Boolean) msg.obj)
					{
						initData(listTemp);
					}
					break;
				case 2:
					if(!(Boolean) msg.obj)
					{
						Toast.makeText(ChatActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
					}
				default:
					break;
				}
			}
		};
		
		// The dialog opens before the thread starts, so the handler's dismiss always has a dialog
		// to close.
		mProgressDialog=ProgressDialog.show(this, "请稍等...", "正在获取任务列表...");
		MyThread mThread=new MyThread(mlHandler,"getList");
		mThread.start();

		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//先取得发送内容
				msgData=chatContentToSend.getText().toString();
				// An empty field only raises a toast; nothing is added to the list and no request
				// is made.
				if(msgData.length()>0)
				{
					//先画list
					ChatMsgEntity myEntity=new ChatMsgEntity();
					myEntity.setContent(msgData);
					myEntity.setTime(getTime());
					// false marks the row as sent by this user, so the adapter draws it with the
					// right-hand layout.
					myEntity.setMsgType(false);
					chatMsgList.add(myEntity);	
					myAdapter=new ChatMsgAdapter(ChatActivity.this,chatMsgList);
					myAdapter.notifyDataSetChanged();
					chatContentToSend.setText("");
					myListView.setAdapter(myAdapter);
					myListView.setStackFromBottom(true);
					
					//发送内容到服务器
					MyThread mThread=new MyThread(mlHandler,"sendData");
					mThread.start();
				}
				else
				{
					Toast.makeText(getApplicationContext(), "发送内容不能为空！", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		//添加发送图片的回调方法
		btnSelectImg=(Button) findViewById(R.id.chat_img);
		btnSelectImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//参数为：标题，键值，事件回调
				 final CharSequence[] items={"拍照","从相册选择"};
				 AlertDialog dlg=new AlertDialog.Builder(ChatActivity.this)
					.setTitle("选择图片来源")
					.setItems(items, new DialogInterface.OnClickListener() {
						
						//参数为：弹出框，被选中的项
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							//用相册选择相片
							if(which==SELECT_PICTURE)
							{
								Intent intent=new Intent(Intent.ACTION_PICK,
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								startActivityForResult(Intent.createChooser(intent, "选择图片"),CONSULT_DOC_PICTURE);
							}
							
							//用相机照相
							else
							{
								File myCaptureFile=new File(TALK_FILES);
								if(!myCaptureFile.exists())
								{
									myCaptureFile.mkdirs();
								}
								// The capture always writes to the same file, so each photo
								// overwrites the one before.
								File file=new File(myCaptureFile+"/testphoto.jpg");
								outputFileUri=Uri.fromFile(file);
								Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										outputFileUri);
								startActivityForResult(intent, CONSULT_DOC_CAMERA);
							}
						}
					}).create();
				 dlg.show();
			}
		});

		//返回按钮点击事件
		btnBack=(ImageView) findViewById(R.id.back_chat);
		btnBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public static final int CONSULT_DOC_PICTURE=1000;
	public static final int CONSULT_DOC_CAMERA=1001;
	private Uri outputFileUri;
	private ImageView btnBack;
	private Handler mlHandler;
	private ProgressDialog mProgressDialog=null;
	private int SELECT_CAMERA=0;
	private int SELECT_PICTURE=1;
	private String TALK_FILES;
	private boolean getResult=false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code chooses the branch: 1000 is the gallery, 1001 is the camera, and any
		// other code gets the retry toast.
		if(requestCode==CONSULT_DOC_PICTURE)
		{
			if(data!=null)
			{
				Uri uri=data.getData();
				String[] proj={MediaStore.Images.Media.DATA};
				// Turns the gallery content Uri into a file path through the MediaStore DATA
				// column, because decodeFile needs a path.
				Cursor cursor=getContentResolver().query(uri, proj, null, null, null);
				int column_index=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String path=cursor.getString(column_index);
				cursor.close();
				//未缩小的图片仍在列表中显示，不能回收
				if(bmp!=null&&(bmp.getWidth()>600||bmp.getHeight()>600))
				{
					bmp.recycle();
					bmp=null;
				}
				bmp=BitmapFactory.decodeFile(path);
				//图片没有本地文件时读不到图片
				if(bmp==null)
				{
					return;
				}
				Bitmap myBmp=resize(bmp);
				ChatMsgEntity myEntity=new ChatMsgEntity();
				myEntity.setBmp(new BitmapDrawable(myBmp));
				myEntity.setMsgType(false);
				chatMsgList.add(myEntity);
				myAdapter=new ChatMsgAdapter(this,chatMsgList);
				myAdapter.notifyDataSetChanged();
				myListView.setAdapter(myAdapter);
				myListView.setStackFromBottom(true);
			}
		}
		else if(requestCode==CONSULT_DOC_CAMERA)
		{
			//未缩小的图片仍在列表中显示，不能回收
			if(bmp!=null&&(bmp.getWidth()>600||bmp.getHeight()>600))
			{
				bmp.recycle();
				bmp=null;
			}
			// The file is decoded before resultCode is checked, so after a cancel bmp may still
			// hold the earlier photo even though no row is added.
			bmp=BitmapFactory.decodeFile(outputFileUri.getPath());
			//拍照被取消时不加图片（文件可能是上次拍的）
			if(bmp==null||resultCode!=RESULT_OK)
			{
				return;
			}
			Bitmap myBmp=resize(bmp);
			ChatMsgEntity myEntity=new ChatMsgEntity();
			myEntity.setBmp(new BitmapDrawable(myBmp));
			myEntity.setMsgType(false);
			chatMsgList.add(myEntity);
			myAdapter=new ChatMsgAdapter(this,chatMsgList);
			myAdapter.notifyDataSetChanged();
			myListView.setAdapter(myAdapter);
			myListView.setStackFromBottom(true);
		}
		else
		{
			Toast.makeText(this, "请重新选择照片", Toast.LENGTH_LONG).show();
		}
	}

	//按图片尺寸缩小图片
	public Bitmap resize(Bitmap bmp)
	{
		// Scales by a fixed step chosen from the size, not by a target size: 700x500 gives 0.4 and
		// 280x200, 900x700 gives 0.3 and 270x210, 1000x1400 gives 0.2 and 200x280, and 2000x1000
		// gives 0.1 and 200x100.
		int width=bmp.getWidth();
		int height=bmp.getHeight();
		float scaleWidth=1;
		float scaleHeight=1;
		double scale=0;
		
		// Bitmaps of at most 600 on both sides skip scaling and come back as the same object.
		if(width>600||height>600)
		{
			if(width<=800&&height<=800)
			{
				scale=0.4;
			}
			else if(width<=960&&height<=800)
			{
				scale=0.3;
			}
			else if(width<=1200&&height<=1600)
			{
				scale=0.2;
			}
			else if(width>1200||height>1200)
			{
				scale=0.1;
			}
			
			scaleWidth=(float) (scaleWidth*scale);
			scaleHeight=(float) (scaleHeight*scale);

			Matrix matrix=new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			
			// Returns a new bitmap and leaves the source as it is; the caller keeps the original
			// in bmp.
			bmp=Bitmap.createBitmap(bmp, 0, 0, width, height, matrix, true);
		}
		return bmp;
	}
	
	//生成当前时间字符串
	private String getTime() {
		Calendar calendar=Calendar.getInstance();
		String year=String.valueOf(calendar.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so 1 is added. No field is zero-padded, so 9:05:03 on 3
		// March comes out as "2/3/... 9:5:3" in that style, e.g. "2024/3/3 9:5:3".
		String month=String.valueOf(calendar.get(Calendar.MONTH)+1);
		String day=String.valueOf(calendar.get(Calendar.DATE));
		String hour=String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
		String mins=String.valueOf(calendar.get(Calendar.MINUTE));
		String seconds=String.valueOf(calendar.get(Calendar.SECOND));
		String time=year+"/"+month+"/"+day+" "+hour+":"+mins+":"+seconds;
		return time;
	}
	
	//用服务器得到的数据更新列表
	private void initData(ArrayList<HashMap<String, Object>> mList)
	{
		// Appends to the rows already in chatMsgList and does not replace them.
		for(int i=0;i<mList.size();i++)
		{
			ChatMsgEntity entity=new ChatMsgEntity();
			// A row addressed to this chat's receiveID was sent by this user; every other row
			// counts as received.
			if(mList.get(i).get("receiverID").toString().equals(receiveID))
			{
				//发送消息
				entity.setMsgType(false);
			}else
			{
				//接收消息
				entity.setMsgType(true);
			}
			
				entity.setContent(mList.get(i).get("content").toString());
				entity.setTime(mList.get(i).get("time").toString());
				chatMsgList.add(entity);
		}
	
		//绑定数据
		myAdapter=new ChatMsgAdapter(ChatActivity.this, chatMsgList);
		// A new adapter is set on each refresh instead of notifying the old one, and the selection
		// then moves to the last row.
		myListView.setAdapter(myAdapter);
		//设置ListView显示最后一条数据
		myListView.setSelection(myListView.getAdapter().getCount()-1);
	}
	
	//从服务器获取聊天消息列表
	private boolean proGetChatList()
	{
		boolean result=false;
		JSONArray jsonArray=new JSONArray();
		JSONObject jsonObj=new JSONObject();
		
		try {
			// If getChatList returns null, the isNull call below throws, the catch handles it and
			// result stays false.
			jsonArray=getChatList();
			mProgressDialog.dismiss();
			// An empty array also counts as failure, so the handler skips initData.
			if(!jsonArray.isNull(0))
			{
				//逐条解析聊天消息
				ArrayList<HashMap<String, Object>> list=new ArrayList<HashMap<String,Object>>();
				for(int i=0;i<jsonArray.length();i++)
				{
					HashMap<String, Object> map=new HashMap<String, Object>();
					jsonObj=jsonArray.getJSONObject(i);
					map.put("receiverID", jsonObj.getString("receiverID"));
					map.put("senderID", jsonObj.getString("senderID"));
					map.put("time", jsonObj.getString("time"));
					map.put("content",jsonObj.getString("content"));
					list.add(map);
				}
				
				// listTemp is replaced only after every row has been parsed, so a parse error
				// leaves the old list in place.
				listTemp=list;
				result=true;
			}
			else
			{
				result=false;
			}
		} catch (Exception e) {
			mProgressDialog.dismiss();
			e.printStackTrace();
		}
		return result;
	}
		
	//向服务器请求聊天列表
	private JSONArray getChatList() throws Exception
	{
		JSONArray array=null;
		String urlResult=new String();
		// The request body holds only the task id; the server returns the whole history of the
		// task.
		JSONStringer send_date=new JSONStringer().object().key("taskID").value(taskID).endObject();
			try {
				urlResult=HttpUtil.postRequest("http://www.chat-server.example/qmessagebyc.thx", send_date);
			} catch (Exception e) {
				e.printStackTrace();
				return array;
			}
			// The server signals failure with the literal reply "error"; any other text is parsed
			// as a JSON array.
			if(!urlResult.equals("error"))
			{
				array=new JSONArray(urlResult);
			}
		return array;
	}
	
	//发送消息并判断是否成功
	private boolean proSendData()
	{
		boolean result=false;
		String urlResult=new String();
		try {
			urlResult=getSendDataResult();
			// Only the exact reply "success" counts; a null result from getSendDataResult makes
			// equals throw, and the catch leaves result false.
			if(urlResult.equals("success"))
			{
				result=true;
			}
			else{
				result=false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	//发送数据到服务器
	private String getSendDataResult() throws Exception
	{
		String urlResult=new String();
		// Builds {"senderID","receiverID","content","taskID"} from the fields as they are when the
		// worker thread runs.
		JSONStringer send_date=new JSONStringer().object().key("senderID")
				.value(sendID).key("receiverID").value(receiveID).key("content").value(msgData)
				.key("taskID").value(taskID).endObject();
		String url="http://www.chat-server.example/sendmessage.thx";
		try {
			urlResult=HttpUtil.postRequest(url, send_date);
		} catch (Exception e) {
			e.printStackTrace();
			urlResult=null;
		}
		return urlResult;
	}
	
	/**
	 * Runs one request chosen by whatToDo and always posts exactly one Boolean message, even when
	 * the call fails.
	 */
	private class MyThread extends Thread{
		private Handler handler;
		private String whatToDo;
		
		public MyThread(Handler handler,String whatToDo){
			this.handler=handler;
			this.whatToDo=whatToDo;
		}			
		
		@Override
		public void run() {
			super.run();
			// A local variable keeps the result of each thread apart when a fetch and a send run
			// at the same time.
			boolean getResult=false;//各线程用自己的结果，不共用字段
			if(whatToDo.equals("getList"))
			{
				try {
					getResult=proGetChatList();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				Message message=handler.obtainMessage();
				message.obj=getResult;//获取服务器传过来的值；
				message.what=1;
				handler.sendMessage(message);//通过Handler将Message对象发送出去
			}
			if(whatToDo.equals("sendData"))
			{
				try {
					getResult=proSendData();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				Message message=handler.obtainMessage();
				message.obj=getResult;//获取服务器传过来的值；
				message.what=2;
				handler.sendMessage(message);//通过Handler将Message对象发送出去
			}
		}
	}
}
