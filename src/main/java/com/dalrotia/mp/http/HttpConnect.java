/*
 * Wraps HttpURLConnection for GET requests with URL-encoded query parameters, multipart POST
 * requests with form fields and files, and resumable upload and download that move a file across
 * several requests. Connect timeout, read timeout, retry count and text encoding are instance
 * settings that every request method reads. The String variants read the body through
 * responseString and then disconnect. Each asyn method runs its blocking counterpart on a new
 * thread and hands the outcome to a Handler as a Message. The resumable flows first ask the server
 * for its file length with "isLength"="true", then loop with "isLength"="false" and a "position"
 * parameter until the lengths meet.
 */
package com.dalrotia.mp.http;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrotia.mp.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * 提供更好的连接网络的方法
 * <ul>
 * <li>使用GET方法连接网络
 * <li>使用POST方法连接网络
 * <li>上传\下载文件
 * </ul>
 * 
 */
public class HttpConnect {

	private static final String TAG = "HttpConnect";

	/**
	 * Multipart framing: each part opens with PREFIX + boundary + LINEND, and the body closes with
	 * PREFIX + boundary + PREFIX + LINEND.
	 */
	private static final String LINEND = "\r\n";
	private static final String PREFIX = "--";
	private static final String CHARSET = "UTF-8"; // 使用字符集
	/**
	 * 0x100000 is 1,048,576 bytes, so one resumable-upload request carries at most 256 reads of
	 * the 4K buffer.
	 */
	private static final int BREAKPOINTSIZE = 0x100000; // 每个分块的传输大小
	private static final int BUFFERSIZE = 0x1000; // 缓冲大小,4K

	/* 网络连接超时时间 */
	private int connectTimeout = 10 * 1000;

	/* 网络读取超时时间 */
	private int readTimeout = -1;

	/* 网络连接重试次数 */
	private int connections = 1;

	/* 发送数据所使用的编码类型 */
	private String encoding = CHARSET;

	public String getEncoding() {
		return encoding;
	}
	
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public int getConnections() {
		return connections;
	}

	/**
	 * 指定最大连接次数（失败重试次数）
	 * 
	 * @param connections
	 */
	public void setConnections(int connections) {
		// Values below 1 are raised to 1, e.g. 0 or -3 become 1, so the retry loops always make at
		// least one connect attempt.
		this.connections = connections < 1 ? 1 : connections;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	/**
	 * 指定网络连接阻塞时间,-1表示不指定,则用系统默认值
	 * 
	 * @param connectTimeout
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * 指定网络读取阻塞时间,-1表示不指定,则用系统默认值
	 * 
	 * @param readTimeout
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * Get方法请求网络
	 * 
	 * <br>
	 * 如果连续尝试Connections次connect失败抛出IOException<br>
	 * 如果成功返回HttpURLConnection
	 * 
	 * @param url
	 * @param params
	 * @return HttpURLConnection
	 * @throws IOException
	 */
	public HttpURLConnection connectByGet(String url,
			Map<String, String> params) throws IOException {

		/*
		 * build url
		 */
		if (params != null) {
			if (url.contains("?")) {
				url += "&";
			} else {
				url += "?";
			}
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Keys and values are URL-encoded in the send encoding, and a trailing "&" is left on
				// the URL.
				url += URLEncoder.encode(entry.getKey(), encoding) + "="
						+ URLEncoder.encode(String.valueOf(entry.getValue()), encoding) + "&";
			}
		}

		Log.d("MyTag", "url is " + url);
		
		// One connection object is opened here and reused by every retry below, so the timeouts
		// are set only once.
		HttpURLConnection conn = (HttpURLConnection) (new URL(url))
				.openConnection();

		// -1 is the sentinel that leaves the platform default in place.
		if (connectTimeout != -1) {
			conn.setConnectTimeout(connectTimeout);
		}

		if (readTimeout != -1) {
			conn.setReadTimeout(readTimeout);
		}

		// connect() is tried up to connections times; the first success breaks out, and only the
		// failure of the last attempt is rethrown to the caller.
		for (int i = 0; i < connections; i++) {
			try {
				conn.connect();
			} catch (IOException e) {
				if (i == connections - 1) {
					Log.d("MyTag", "HttpConnectDalrotia-connectByGet connect failure");
					throw e;
				} else {
					continue;
				}
			}
			break;
		}

		return conn;
	}

	/**
	 * 异步、Get方法请求网络
	 * 
	 * @param url
	 * @param params
	 * @param handler
	 *            返回的消息(obj=HttpURLConnection),(arg1=-1表示请求网络失败)
	 */
	public void asynConnectByGet(final String url,
			final Map<String, String> params, final Handler handler) {
		// A new thread is started on every call; on success arg1 stays 0 and obj holds the
		// connection, while on IOException obj stays null and arg1 is -1.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					HttpURLConnection conn = connectByGet(url, params);
					msg.obj = conn;
				} catch (IOException e) {
					msg.arg1 = -1; // 发生异常
				}
				handler.sendMessage(msg);
			}
		});
		t.start();
	}

	/**
	 * 使用Get方法连接网络,返回网络上的内容（会建立和断开连接）
	 * 
	 * @param url
	 * @param params
	 * @return 网络上的内容
	 * @throws IOException
	 */
	public String connectByGetString(String url,
			Map<String, String> params) throws IOException {
		// The connection is disconnected in finally, so it is released whether reading the body
		// succeeds or throws.
		HttpURLConnection conn = connectByGet(url, params);
		// A failure while reading the body throws like a connect failure.
		try {
			return responseString(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 异步、Get方法请求网络,返回网络上的内容
	 * 
	 * @param url
	 * @param params
	 * @param handler
	 *            返回的消息(obj=String),(arg1=-1表示请求网络失败)
	 */
	public void asynConnectByGetString(final String url,
			final Map<String, String> params, final Handler handler) {
		// Same thread-and-message pattern as asynConnectByGet, with the body text as obj.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					String string = connectByGetString(url, params);
					msg.obj = string;
				} catch (IOException e) {
					msg.arg1 = -1; // 发生异常
				}
				handler.sendMessage(msg);
			}
		});
		t.start();
	}

	/**
	 * Post方法请求网络
	 * 
	 * <br>
	 * 如果连续尝试Connections次connect失败抛出IOException<br>
	 * 如果成功返回HttpURLConnection
	 * 
	 * @param url
	 * @param params
	 * @param files
	 * @return HttpURLConnection
	 * @throws IOException
	 */
	public HttpURLConnection connectByPost(String url,
			Map<String, String> params, Map<String, File> files)
			throws IOException {
		// A position of -1 makes connectByPostImpl send the whole files map instead of one
		// resumable chunk.
		return connectByPostImpl(url, params, files, null, null, -1);
	}

	/**
	 * 异步、Post方法请求网络
	 * 
	 * @param url
	 * @param params
	 * @param files
	 * @param handler
	 *            返回的消息(obj=HttpURLConnection),(arg1=-1表示请求网络失败)
	 */
	public void asynConnectByPost(final String url,
			final Map<String, String> params, final Map<String, File> files,
			final Handler handler) {
		// Same thread-and-message pattern, with the open POST connection as obj.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					HttpURLConnection conn = connectByPost(url, params, files);
					msg.obj = conn;
				} catch (IOException e) {
					msg.arg1 = -1; // 发生异常
				}
				handler.sendMessage(msg);
			}
		});
		t.start();
	}

	/**
	 * 使用Post方法连接网络,返回网络上的内容（会建立和断开连接）
	 * 
	 * @param url
	 * @param params
	 * @param files
	 * @return 网络上的内容
	 * @throws IOException
	 */
	public String connectByPostString(String url,
			Map<String, String> params, Map<String, File> files)
			throws IOException {
		HttpURLConnection conn = connectByPost(url, params, files);
		try {
			return responseString(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 异步、Post方法请求网络,返回网络上的内容
	 * 
	 * @param url
	 * @param params
	 * @param files
	 * @param handler
	 *            返回的消息(obj=String),(arg1=-1表示请求网络失败)
	 */
	public void asynConnectByPostString(final String url,
			final Map<String, String> params, final Map<String, File> files,
			final Handler handler) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					String string = connectByPostString(url, params, files);
					msg.obj = string;
				} catch (IOException e) {
					msg.arg1 = -1; // 发生异常
				}
				handler.sendMessage(msg);
			}
		});
		t.start();
	}

	/*
	 * connectByPost实现
	 */
	private HttpURLConnection connectByPostImpl(String url,
			Map<String, String> params, Map<String, File> files,
			String uploadName, File file, long position) throws IOException {
		// A fresh random boundary per request keeps the separator from colliding with field or
		// file content.
		String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
		String MULTIPART_FROM_DATA = "multipart/form-data";

		URL uri = new URL(url);
		HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
		if (connectTimeout != -1) {
			conn.setConnectTimeout(connectTimeout);
		}
		if (readTimeout != -1) {
			conn.setReadTimeout(readTimeout);
		}
		conn.setDoInput(true); // 允许输入流
		conn.setDoOutput(true); // 允许输出流
		conn.setUseCaches(false); // 不允许使用缓存
		try {
			conn.setRequestMethod("POST");
		} catch (ProtocolException e) {
			LogUtil.v("HttpConnectDalrotia-connectByPost", "Set \"POST\" exception");
			throw e;
		}
		finally{
			if(conn != null){
				conn.disconnect();
			}
		}
		conn.setRequestProperty("connection", "keep-alive");
		conn.setRequestProperty("Charsert", encoding); // 设置编码
		// The boundary in this header must match the one written into the body below, so both come
		// from the same local variable.
		conn.setRequestProperty("Content-Type", MULTIPART_FROM_DATA
				+ ";boundary=" + BOUNDARY); // 内容类型

		// Every field becomes its own part: boundary line, disposition, type and encoding headers,
		// a blank line, then the value and LINEND; the string is turned into bytes with the
		// platform default charset.
		StringBuilder sb = new StringBuilder();

		/*
		 * 普通数据
		 */
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) { // 构造表单字段内容
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINEND);
				sb.append("Content-Disposition: form-data; name=\""
						+ entry.getKey() + "\"" + LINEND);
				sb.append("Content-Type: text/plain; charset=" + CHARSET
						+ LINEND);
				sb.append("Content-Transfer-Encoding: 8bit" + LINEND);
				sb.append(LINEND);
				sb.append(entry.getValue());
				sb.append(LINEND);
			}
		}

		// The whole body is written and the stream closed before the connect retry loop runs.
		DataOutputStream outStream = new DataOutputStream(
				conn.getOutputStream());
		outStream.write(sb.toString().getBytes());// 发送表单字段数据

		/*
		 * 文件数据
		 */
		if (position == -1) {
			if (files != null)
				postFileNode(outStream, files, BOUNDARY);
		} else {
			breakPointPostFileNode(outStream, uploadName, file, position,
					BOUNDARY);
		}

		// The closing boundary has the extra trailing PREFIX that marks the last part.
		byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINEND).getBytes();// 数据结束标志
		outStream.write(end_data);
		outStream.flush();
		outStream.close();

		for (int i = 0; i < connections; i++) {
			try {
				conn.connect();
			} catch (IOException e) {
				if (i == connections - 1) {
					LogUtil.v("HttpConnectDalrotia-connectByPost", "connect failure");
					throw e;
				} else {
					continue;
				}
			}
			break;
		}

		return conn;
	}

	/*
	 * 向输出流中填写文件数据
	 */
	private void postFileNode(DataOutputStream outStream,
			Map<String, File> files, String BOUNDARY) throws IOException {
		// Every file is sent as a part named "file" whose filename is the map key, streamed in 4K
		// reads; the input stream is closed in finally even when a write fails.
		for (Map.Entry<String, File> file : files.entrySet()) { // 循环多个文件，即多个表单域
			StringBuilder sb = new StringBuilder();
			sb.append(PREFIX);
			sb.append(BOUNDARY);
			sb.append(LINEND);
			sb.append("Content-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getKey() + "\"" + LINEND);
			sb.append("Content-Type: application/octet-stream; charset="
					+ CHARSET + LINEND);
			sb.append(LINEND);
			outStream.write(sb.toString().getBytes());

			InputStream is = new FileInputStream(file.getValue());
			byte[] buffer = new byte[BUFFERSIZE];
			int len = 0;
			try {
				while ((len = is.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
			} finally {
				is.close();
			}
			outStream.write(LINEND.getBytes());

		}
	}

	
	/*
	 * 向输出流中填写文件数据,适合断点上传方法
	 */
	private void breakPointPostFileNode(DataOutputStream outStream,
			String uploadName,File file,
			long position, String BOUNDARY) throws IOException {
		if (file != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(PREFIX);
			sb.append(BOUNDARY);
			sb.append(LINEND);
			sb.append("Content-Disposition: form-data; name=\"file\"; filename=\""
					+ uploadName + "\"" + LINEND);
			sb.append("Content-Type: application/octet-stream; charset="
					+ CHARSET + LINEND);
			sb.append(LINEND);
			outStream.write(sb.toString().getBytes());

			// Reading starts at the requested offset; the loop stops at end of file or after
			// BREAKPOINTSIZE/BUFFERSIZE reads, whichever comes first.
			RandomAccessFile fileInStream = new RandomAccessFile(file, "r");
			try {
				fileInStream.seek(position);

				byte[] buffer = new byte[BUFFERSIZE];
				int len = 0;
				// 每次最多发送一个分块
				for (int i = 0; i < BREAKPOINTSIZE; i += BUFFERSIZE) {
					len = fileInStream.read(buffer);
					if (len == -1) {
						break;
					}
					outStream.write(buffer, 0, len);
				}
				if (len == BUFFERSIZE && len != -1) {
					outStream.write(LINEND.getBytes());
				}
			} finally {
				fileInStream.close();
			}
			outStream.write(LINEND.getBytes());
		}
	}

	/**
	 * 断点上传
	 * 
	 * @param url
	 * @param params
	 *            其中"isLength"="false"
	 * @return 0:上传成功(不代表文件上传完成） -1:上传失败
	 */
	public int breakPointUpload(String url,
			Map<String, String> params, String uploadName, File file,
			boolean isNewUpload) {
		// Only a readable regular file starts an upload; for anything else the method returns 0
		// without any request. The caller's params map must be mutable, because "isLength",
		// "isNewUpload" and "position" are put into it.
		if (file != null && file.canRead() && file.isFile()) {
			params.put("isLength", "true");
			// The first request only asks for the length of the copy the server already holds; an
			// IOException or a non-numeric reply makes this -1.
			long serviceFileLength = getServiceFileLength(url, params, uploadName);
			if (serviceFileLength == -1) {
				return -1; // 连接服务器异常
			}

			params.put("isLength", "false");
			// The loop variable is overwritten from the server length on every pass. A failed
			// length query has already returned -1.
			for (long i = 0; i < file.length(); i += BREAKPOINTSIZE) {
				// Only the first pass can send "isNewUpload"="true"; every later chunk sends
				// "false".
				if (i == 0 && isNewUpload) {
					params.put("isNewUpload", Boolean.toString(isNewUpload));
				} else {
					params.put("isNewUpload", Boolean.toString(false));
				}

				if (serviceFileLength > -1) {
					i = serviceFileLength;
					// The resume point sits two bytes before the server length, e.g. a server
					// holding 5000 of a 10000-byte file gives position 4998; a length of 0 or 1 is
					// used unchanged.
					if (i < file.length() && i > 1) {
						--i;
						--i;
					}
					// Once the server reports at least the local file length, the upload is
					// complete and 0 is returned.
					if (i >= file.length()) {
						return 0;
					}

					params.put("position", Long.toString(i));
					HttpURLConnection conn = null;
					try {
						conn = connectByPostImpl(url, params, null,
								uploadName, file, i);
						try {
							// The server's reply to each chunk must be its new length as a number;
							// a non-200 reply yields an empty string, which also throws
							// NumberFormatException and ends with -1.
							serviceFileLength = Long.valueOf(responseString(conn));
						} catch (NumberFormatException e) {
							return -1; // 连接服务器异常
						}
					} catch (IOException e) {
						return -1; // 发送文件异常
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
				}

			}
		}
		return 0;

	}

	/**
	 * 异步、断点上传
	 * 
	 * @param url
	 * @param params
	 * @param handler
	 *            返回的消息arg1(0:上传成功;-1:上传失败)
	 * @see #breakPointUpload(String, Map, String, File, boolean)
	 */
	public void asynBreakPointUpload(final String url,
			final Map<String, String> params, final String uploadName,
			final File file, final boolean isNewUpload, final Handler handler) {
		// arg1 carries breakPointUpload's 0 or -1; obj is not set.
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.arg1 = breakPointUpload(url, params, uploadName,
						file, isNewUpload);
				handler.sendMessage(msg);
			}
		});
		t.start();
	}

	/**
	 * 断点下载
	 * 
	 * @param url
	 * @param params
	 * @return 0:下载完成,-1:下载失败
	 */
	public int breakPointDownload(String url,
			Map<String, String> params, String serviceFileName, File file,
			boolean isNewDownload) {
		// A new download deletes the local file, so the first position sent is 0.
		if (isNewDownload) {
			file.delete();
		}
		params.put("isLength", "true");
		// The same params map carries the server file name for both the length query and every
		// range request.
		params.put("fileName", serviceFileName);

		long serviceFileLength = getServiceFileLength(url, params, serviceFileName);
		params.put("isLength", "false");

		// A server length of 0 or a failed query (-1) skips the loop and returns -1.
		if (serviceFileLength > 0) {
			long fileSize;
			while (true) {
				// Parent directories and an empty file are created on the first pass; this needs
				// external storage to be mounted, otherwise -1.
				if (!examFileExist(file)) {
					return -1;
				}
				fileSize = file.length();
				// The local size is re-read every pass and used as the next position; for example,
				// a server length of 3000 with 1000 bytes on disk requests position 1000.
				if (fileSize >= serviceFileLength) {
					return 0;
				}
				params.put("position", Long.toString(fileSize));

				HttpURLConnection conn = null;
				try {
					conn = connectByPost(url, params, null);
					int responseCode = conn.getResponseCode();

					if (responseCode == HttpURLConnection.HTTP_OK) {
						BufferedInputStream bis = new BufferedInputStream(
								conn.getInputStream());
						RandomAccessFile fileOutStream = new RandomAccessFile(
								file, "rw");
						// Received bytes are appended at the current end of the file, after
						// whatever earlier passes wrote.
						fileOutStream.seek(file.length());

						byte[] buffer = new byte[BUFFERSIZE];
						int len = 0;
						try {
							while ((len = bis.read(buffer)) != -1) {
								fileOutStream.write(buffer, 0, len);
							}
						} finally {
							fileOutStream.close();
							bis.close();
						}
					} else {
						return -1;
					}
				} catch (IOException e) {
					return -1;
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}
		return -1;
	}

	/**
	 * 异步、断点下载
	 * 
	 * @param url
	 * @param params
	 * @param handler
	 *            返回的消息arg1(0:下载完成;-1:下载失败)
	 * @see #breakPointDownload(String, Map, String, File, boolean)
	 */
	public void asynBreakPointDownload(final String url,
			final Map<String, String> params, final String serviceFileName,
			final File file, final boolean isNewDownload, final Handler handler) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.arg1 = breakPointDownload(url, params, serviceFileName,
						file, isNewDownload);
				handler.sendMessage(msg);
			}
		});
		t.start();
	}

	/**
	 * 获取服务器上文件的大小（总长）
	 * 
	 * @param url
	 * @param serviceFileName
	 * @param params
	 * @return -1时代表获取失败
	 */
	private long getServiceFileLength(String url, Map<String, String> params,
			String serviceFileName) {
		// The reply body is parsed as a decimal long; an I/O failure or any non-numeric body,
		// including the empty body of a non-200 reply, leaves -1.
		long length = -1;
		try {
			length = Long.valueOf(connectByPostString(url, params, null));
		} catch (IOException e) {
		} catch (NumberFormatException e) {
		}
		return length;
	}

	/*
	 * 获取HttpURLConnection返回的内容
	 */
	private String responseString(HttpURLConnection conn) throws IOException {
		// The body is read only for HTTP 200; any other status returns an empty string without
		// touching the input stream.
		int res = conn.getResponseCode();
		StringBuilder sb2 = new StringBuilder();
		if (res == HttpURLConnection.HTTP_OK) {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int ch;
			// Bytes are collected one at a time and decoded together at the end, so a multi-byte
			// character split across reads is still decoded whole.
			while ((ch = in.read()) != -1) {
				bytes.write(ch);
			}
			// The body is decoded in the send encoding, UTF-8 unless set otherwise.
			sb2.append(new String(bytes.toByteArray(), encoding));
		}
		return sb2.toString();
	}

	/*
	 * 确定SD卡上一目录存在,不存在进行创建
	 */
	private boolean examFileDirExist(String Location) {
		boolean result = false;
		// Nothing is created unless external storage is mounted; in that case the result stays
		// false.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// A null location, as for a file with no parent, counts as an existing directory.
			if (Location == null) {
				result = true;
			} else {
				File dir = new File(Location);
				if (!dir.exists()) {
					if (dir.mkdirs()) {
						result = true;
					}
				} else if (dir.isDirectory() && dir.canWrite()) {
					result = true;
				} else if (dir.mkdirs()) {
					result = true;
				}
			}
		}
		return result;
	}

	/*
	 * 确定SD卡上一文件存在,不存在进行创建
	 */
	private boolean examFileExist(File file) {
		// getParent returns null for a bare file name, and examFileDirExist accepts that.
		String location = file.getParent();
		boolean result = false;

		if (examFileDirExist(location)) {
			if (!file.exists()) {
				try {
					// createNewFile reports whether the empty file was created here; an
					// IOException counts as failure.
					result = file.createNewFile();

				} catch (IOException e) {
					result = false;
				}
			} else {
				result = true;
			}
		}
		return result;
	}

}
