/*
 * Holds one chat message as a plain mutable bean: its text, a time string, the received-or-sent
 * flag and an optional picture, all read and written only through the getters and setters below.
 */
package com.obririo.thxieforandroid.chat;

import android.graphics.drawable.Drawable;

/**
 * 一条聊天消息
 */
public class ChatMsgEntity {

	private String content;// 消息内容
	private String time;// 时间
	private boolean msgType;// true为接收的消息，false为发送的消息
	private Drawable bmp;// 图片

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean getMsgType() {
		return msgType;
	}

	public void setMsgType(boolean msgType) {
		this.msgType = msgType;
	}

	public Drawable getBmp() {
		return bmp;
	}

	public void setBmp(Drawable bmp) {
		this.bmp = bmp;
	}
}
