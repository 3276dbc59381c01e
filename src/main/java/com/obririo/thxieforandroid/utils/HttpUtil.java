/*
 * Sends GET and POST requests to one server through a shared client. Each request runs on a fresh
 * thread inside a FutureTask while the caller blocks for its result. Either call returns the
 * response body for status 200 and null for any other status. A POST waits 3 seconds once after
 * WelcomeActivity.closeLoginIfOutOfTime is set, clearing that flag, and 20 seconds otherwise.
 */
package com.obririo.thxieforandroid.utils;

import com.obririo.thxieforandroid.main.WelcomeActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONStringer;

public class HttpUtil {
	/**
	 * 基本访问路径，可由系统属性 thx.baseUrl 指定
	 */
	public static final String BASE_URL = System.getProperty("thx.baseUrl", "https://www.service.example/");
	/**
	 *发送http请求；各线程同时请求，故用线程安全的连接管理器
	 */
	private static DefaultHttpClient plainClient = new DefaultHttpClient();
	/**
	 * Reuses plainClient's parameters and scheme registry with a thread-safe connection manager,
	 * because every request runs on its own thread against this one client.
	 */
	public static HttpClient httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(
			plainClient.getParams(), plainClient.getConnectionManager().getSchemeRegistry()), plainClient.getParams());
	/**
	 * 发送get请求
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static  String getRequest(final String url) throws Exception {
		FutureTask<String> task = new FutureTask<String>(new Callable<String>(){

			@Override
			public String call() throws Exception {
				String result = null;
				// Only the text after the last slash is kept, so "user/login" becomes BASE_URL +
				// "login". With no slash, lastIndexOf gives -1 and the whole url is used.
				HttpGet get = new HttpGet(BASE_URL + url.substring(url.lastIndexOf("/") + 1));
				HttpResponse httpResponse = httpClient.execute(get);
				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					 result = EntityUtils.toString(httpResponse.getEntity());
				}
				return result;
			}
		});
		new Thread(task).start();
		// Waits with no timeout, and a failure inside call is rethrown as ExecutionException.
		return task.get();
	}
	/**
	 * 发送post网络请求
	 * @param url
	 * @param arg
	 * @return
	 * @throws Exception
	 */
	public static String postRequest(final String url,final JSONStringer arg) throws Exception{
		FutureTask<String> task = new FutureTask<String>(new Callable<String>(){
			@Override
			public String call() throws Exception {
				String result = null;
				HttpPost post = new HttpPost(BASE_URL + url.substring(url.lastIndexOf("/") + 1));
				StringEntity entity = new StringEntity(arg.toString(), "UTF-8");
				post.setEntity(entity);
				HttpResponse response = httpClient.execute(post);
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					result = EntityUtils.toString(response.getEntity());
					System.out.println("url"+result);
				}
				return result;
			}});
		new Thread(task).start();
		String result = null;
		// The flag is read and cleared here, so only one post gets the short wait. On timeout, get
		// throws TimeoutException while the request thread keeps running.
		if(WelcomeActivity.closeLoginIfOutOfTime){
			WelcomeActivity.closeLoginIfOutOfTime = false;
			result = task.get(3000, TimeUnit.MILLISECONDS);
		}
		else {
			result = task.get(20000, TimeUnit.MILLISECONDS);
		}
		return result;
	}
}
