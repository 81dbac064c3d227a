/*
 * Uploads a list of local image files to a SOAP web service, one file at a time on a background
 * thread, and reports each outcome through a listener. uploadFile checks the list and starts the
 * thread. toUploadFile checks each file, reads it into memory and Base64-encodes it, then sends it
 * with the request parameters through VisitWebServiceHelp and parses the JSON reply. A listener
 * must be set before uploading, because every result, including the empty-list case, goes to it
 * through sendMessage.
 */
package com.galrarel.androidtrade.util;

import android.content.Context;

import com.galrarel.android.difeng.R;
import com.galrarel.androidtrade.bean.Image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;
import org.kobjects.base64.Base64;

public class UploadUtil {
	/**
	 * Lazily created shared instance; its listener and the static context are whatever the last
	 * caller set.
	 */
	private static UploadUtil uploadUtil;
	private static final String CHARSET = "utf-8"; // 设置编码
	/**
	 * 上传成功
	 */
	public static final int UPLOAD_SUCCESS_CODE = 1;
	/**
	 * 文件不存在
	 */
	public static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;

	/**
	 * 服务器出错
	 */
	public static final int UPLOAD_SERVER_ERROR_CODE = 3;

	/**
	 * 文件太大
	 */
	private static final int UPLOAD_FILE_SO_BIG_CODE = 4;

	/**
	 * 上传完成
	 */
	private static final int UPLOAD_FILE_ALL_CODE = 5;

	/**
	 * 请求执行完成
	 */
	private static final int UPLOAD_DESPOSITE_CODE = 6;

	protected static final int WHAT_TO_UPLOAD = 1;

	/**
	 * 发送上传结果的消息
	 */
	protected static final int WHAT_UPLOAD_DONE = 2;

	/**
	 * 请求次数
	 */
	private static int requestTime = 0;

	private int readTimeOut = 10 * 1000; // 读取超时
	private int connectTimeout = 10 * 1000; // 超时时间
	
	private static final String METHOD_NAME = "UploadImg";
	
	/**
	 * 接口地址Url
	 */
	private static String URL = "https://upload.example/webservice/service/UploadData.asmx";

	private static Context context;

	/**
	 * 请求的NAMESPACE
	 */
	private static final String NAMESPACE = "http://tempuri.org/";

	public static final String IMAGE_UNSPECIFIED = "image/*";
	private OnUploadProcessListener onUploadProcessListener; // 上传文件进程监听者

	private UploadUtil() {
	};

	/**
	 * 单例模式获取上传工具类
	 *
	 * @return
	 */
	public static UploadUtil getInstance(Context acontext) {
		if (null == uploadUtil) {
			uploadUtil = new UploadUtil();
		}
		// Overwritten on every call, so resource strings come from the most recently passed
		// context.
		UploadUtil.context = acontext;
		return uploadUtil;
	}

	// 获取请求次数
	public static int getRequestTime() {
		return requestTime;
	}

	/**
	 * 发送上传结果
	 *
	 * @param responseCode code
	 * @param responseMessage msg
	 */
	private void sendMessage(int responseCode, String responseMessage) {
		// Calls the listener directly on the current thread, which is the upload thread for every
		// message except the empty-list one.
		onUploadProcessListener.onUploadDone(responseCode, responseMessage);
	}

	/**
	 * 上传文件
	 *
	 * @param fileList images     文件列表
	 * @param params   path        请求参数
	 */
	private void toUploadFile(ArrayList<Image> fileList, Map<String, String> params) {
		String filePath = null;
		ArrayList<Image> mydatas = fileList;
		boolean needRepositorty = false;

		try {

			for (int i = 0; i < mydatas.size(); i++) {
				filePath = mydatas.get(i).getPath();
				File file = new File(filePath);

				if (!file.exists()) {

					String temString = file.getName() + context.getResources().getString(R.string.UploadUtil03);
					sendMessage(UPLOAD_FILE_NOT_EXISTS_CODE, temString);
					continue;
				}

				// Files above 2048 whole kilobytes are rejected: 2,098,175 bytes gives 2048 and
				// passes, while 2,098,176 gives 2049 and is skipped with code 4.
				if (file.length() / 1024 > 1024 * 2) {
					String temString = file.getName() + context.getResources().getString(R.string.UploadUtil04);
					sendMessage(UPLOAD_FILE_SO_BIG_CODE, temString);
					continue;
				}

				FileInputStream fis = new FileInputStream(file);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				byte[] buffer = new byte[8192]; // 8k

				for (int count; (count = fis.read(buffer)) >= 0;) {
					bos.write(buffer, 0, count);
					// Reports the size of each chunk, at most 8192 bytes, not a running total.
					onUploadProcessListener.onUploadProcess(count);
				}
				// Closed once read, so a failing web service call or reply cannot leave it open.
				fis.close();
				String inputBuffer = new String(Base64.encode(bos.toByteArray()));
			
				Hashtable<String, String> sendHashtable = new Hashtable<String, String>();
				// Hashtable rejects null values, so a params map missing image_id or loginname
				// throws here and ends the whole upload with code 3.
				sendHashtable.put("IntStr",params.get("image_id"));
				sendHashtable.put("FileName", mydatas.get(i).getName());
				sendHashtable.put("FileType", mydatas.get(i).getType()+"");
				sendHashtable.put("loginname", params.get("loginname"));
				sendHashtable.put("bytestr", inputBuffer);
				String response = new VisitWebServiceHelp().VisitWebService(NAMESPACE, URL, METHOD_NAME, sendHashtable);
				
				// An unreachable service makes VisitWebService return an empty string or an error
				// message, which fails JSON parsing here and aborts the remaining files.
				JSONObject jsonObject = new JSONObject(response);
				
			    String result_message = jsonObject.getString("Message");
			    
			    // parseBoolean treats only "true", in any letter case, as success; every other
			    // value counts as a server failure.
			    Boolean result1 = Boolean.parseBoolean(jsonObject.getString("Result"));

				if (result1) {
					String temString = file.getName() + context.getResources().getString(R.string.UploadUtil05);
					needRepositorty = true;
					sendMessage(UPLOAD_SUCCESS_CODE, temString); // 发送上传成功消息
				} else {
					String temString = file.getName() + context.getResources().getString(R.string.UploadUtil06);
					sendMessage(UPLOAD_SERVER_ERROR_CODE, temString);
				}
				// 关闭输入输出流
				bos.close();
			}
			// 储存库
			if (needRepositorty) {
				// Code 6 is sent only when at least one file succeeded, and always before the
				// final code 5; an exception skips both.
				sendMessage(UPLOAD_DESPOSITE_CODE, "");
			}
			sendMessage(UPLOAD_FILE_ALL_CODE, "");
		} 
		catch (MalformedURLException e) {
			// Any exception stops the loop, so files after the failing one are neither sent nor
			// reported.
			sendMessage(UPLOAD_SERVER_ERROR_CODE, context.getResources().getString(R.string.UploadUtil07) + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			sendMessage(UPLOAD_SERVER_ERROR_CODE, context.getResources().getString(R.string.UploadUtil07) + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			sendMessage(UPLOAD_SERVER_ERROR_CODE, context.getResources().getString(R.string.UploadUtil07) + e.getMessage());
			e.printStackTrace();
		}

	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeOut() {
		return readTimeOut;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener onUploadProcessListener) {
		this.onUploadProcessListener = onUploadProcessListener;
	}

	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	/**
	 * 上传文件
	 *
	 * @param images images
	 * @param params params
	 */
	public void uploadFile(ArrayList<Image> images, Map<String, String> params) {
		// An empty list is reported synchronously with code 2; a null list throws.
		if (images.size() <= 0) {
			sendMessage(UPLOAD_FILE_NOT_EXISTS_CODE, context.getResources().getString(R.string.UploadUtil01));
			return;
		}

		final ArrayList<Image> datas = images;
		final Map<String, String> param = params;
		new Thread(new Runnable() // 开启一个新线程，在新线程里执行耗时的方法
		{
			@Override
			public void run() {
				// Runs on a new thread, so uploadFile returns at once and callbacks arrive off the
				// caller's thread.
				toUploadFile(datas, param);
			}
		}).start();
	}

	/**
	 * 上传服务器响应回调
	 */
	public interface OnUploadProcessListener {
		/**
		 * 上传响应
		 *
		 * @param responseCode code
		 * @param message msg
		 */
		void onUploadDone(int responseCode, String message);

		/**
		 * 上传中
		 *
		 * @param uploadSize 上传大小
		 */
		void onUploadProcess(int uploadSize);

		/**
		 * 准备上传
		 *
		 * @param fileSize 文件大小
		 */
		void initUpload(int fileSize);
	}

	/**
	 *上传进度监听器
	 */
	public interface uploadProcessListener {

	}
}
