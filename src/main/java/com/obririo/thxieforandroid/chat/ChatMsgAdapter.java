/*
 * Binds the list of chat messages to the ListView with two row layouts: received messages use the
 * left layout and sent ones use the right, chosen by ChatMsgEntity.getMsgType(). A row with a
 * bitmap shows the image and its time; any other row shows the text and its time.
 */
package com.obririo.thxieforandroid.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obririo.thxieforandroid.R;

import java.util.List;

public class ChatMsgAdapter extends BaseAdapter {

	private Context myContext;
	private List<ChatMsgEntity> chatMsgList;
	private LayoutInflater myInflater;

	public ChatMsgAdapter(Context context,List<ChatMsgEntity> chatMsgList)
	{
		//此参数接收ChatActivity中的列表，通过布局适配器加载到ListView中
		this.myContext=context;
		// Keeps a reference to the caller's list and makes no copy, so rows appended there show up
		// on the next refresh.
		this.chatMsgList=chatMsgList;
		myInflater=LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return chatMsgList.size();
	}

	@Override
	public Object getItem(int position) {
		return chatMsgList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	//按消息类型返回条目的视图类型
	@Override
	public int getItemViewType(int position){
		// true maps to type 0 and false to type 1; both values must stay below getViewTypeCount.
		ChatMsgEntity msgEntity=chatMsgList.get(position);
		if(msgEntity.getMsgType())
		{
			return IMsgViewType.IMVT_COM_MSG;
		}
		else
		{
			return IMsgViewType.IMVT_TO_MSG;
		}
	}

	//返回整个布局中显示item条目的种类数，默认为1
	@Override
	public int getViewTypeCount(){
		// Must match the number of distinct values getItemViewType can return.
		return 2;
	}

	//返回每个条目的视图
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//根据消息类型加载左侧或右侧布局
		ChatMsgEntity myEntity=chatMsgList.get(position);
		// Every call inflates a new row, so convertView is never used.
		boolean isComMsg=myEntity.getMsgType();
		View view;
		
		if(isComMsg)
		{
			view=myInflater.inflate(R.layout.chat_msg_item_left, null);
		}
		else
		{
			view=myInflater.inflate(R.layout.chat_msg_item_right, null);
		}
		
				// The holder only routes the setters below; it is not attached to the view.
				ViewHolder myViewHolder=new ViewHolder();
				myViewHolder.tvContent=(TextView) view.findViewById(R.id.tv_chatcontent);
				myViewHolder.tvTime=(TextView) view.findViewById(R.id.tv_time);
				myViewHolder.ivPhoto=(ImageView) view.findViewById(R.id.content_img);
				myViewHolder.isComMsg=isComMsg;

				//有图片则显示图片，否则显示文字
				if(myEntity.getBmp()!=null){
					// Image rows leave the content text unset.
					myViewHolder.ivPhoto.setBackgroundDrawable(myEntity.getBmp());
					myViewHolder.tvTime.setText(myEntity.getTime());
				}
				else{
					myViewHolder.tvContent.setText(myEntity.getContent());
					myViewHolder.tvTime.setText(myEntity.getTime());	
				}
		return view;
	}

	public interface IMsgViewType
	{
		//对应ChatMsgEntity.getMsgType()为true（接收的消息）
		int IMVT_COM_MSG=0;

		//对应ChatMsgEntity.getMsgType()为false（发送的消息）
		int IMVT_TO_MSG=1;

	}

	static class ViewHolder
	{
		public TextView tvTime;
		public TextView tvContent;
		public ImageView ivPhoto;
		public boolean isComMsg=true;
	}
}
