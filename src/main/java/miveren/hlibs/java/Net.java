package miveren.hlibs.java;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Static HTTP helpers built on HttpURLConnection. The void methods start a new Thread and call
 * their callbacks on that thread. The String-returning ones block the caller, so on Android they
 * cannot run on the main thread. Every request reads the shared static settings at the bottom of
 * the class when it is sent.
 */
public class Net {
	/**
	 * Downloads read in 16 KiB chunks, so progress can change at most once per chunk.
	 */
	public static final int BUFFER_LENGTH = 1024 * 16;
	private static String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.3; en-us; LG-P930 Build/GRJ90) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
	private static A<String> onLog;

	/**
	 * Receives the ">>>" and "<-|" request logs. Null turns logging off.
	 */
	public static void setOnLog(A<String> onLog) {
		Net.onLog = onLog;
	}

	public static void setUserAgent(String browser) {
		USER_AGENT = browser;
	}

	/**
	 * @return Trả về user agent hiện tại đang sử dụng
	 */
	public static String getUserAgent() {
		return USER_AGENT;
	}

	/**
	 * A failure is reported as "" to the same callback, so it can't be told apart from an empty
	 * body.
	 */
	public static void getString(String link, String[][] params, A<String> c) {
		getString(link, params, c, () -> {
			c.a("");
		});
	}

	public static void showLog(String content) {
		if (onLog != null)
			onLog.a(content);
	}

	/**
	 * Shared by all downloads. Setting it true stops the running download at its next chunk.
	 */
	public static Boolean iscancel_getfile = false;

	/**
	 * The byte count from the detailed callback is dropped, leaving percent and isnewpercent.
	 */
	public static void getFile(FileOutputStream output, String link, A1<Integer, Boolean> c, Runnable fail) {
		getFile(output, link, null, (p, curr, newPer) -> {
			c.a(p, newPer);
		}, fail);
	}

	public static void getFile(String link, String filepath, A1<Integer, Boolean> c, Runnable fail) {
		getFile(null, link, filepath, (p, curr, newPer) -> {
			c.a(p, newPer);
		}, fail);
	}

	/**
	 * Cập nhật phần trăm tải file chính xác hơn
	 */
	public static void getFile(String link, String filepath, A2<Integer, Long, Boolean> process, Runnable fail) {
		getFile(null, link, filepath, process, fail);
	}

	/**
	 * @param output   luồng đầu ra
	 * @param filepath đường dẫn file
	 * @param process  percent, current, isnewpercent
	 */
	public static void getFile(FileOutputStream output, String link, String filepath, A2<Integer, Long, Boolean> process, Runnable fail) {
		// The cancel flag is shared by all downloads, and every new download clears it.
		iscancel_getfile = false;
		new Thread(() -> {
			// declare the streams
			OutputStream outputLocal = null;
			InputStream input = null;
			HttpURLConnection conn = null;
			try {

				// open the connection
				URL url = new URL(link);

				conn = (HttpURLConnection) url.openConnection();
				// Identity encoding keeps the content length and Range offsets in raw file bytes
				// rather than compressed bytes.
				conn.setRequestProperty("Accept-Encoding", "identity");
				conn.setRequestProperty("User-Agent", USER_AGENT);
				conn.setRequestProperty("Accept", "*/*");
				if (enable_cookies)
					conn.setRequestProperty("Cookie", COOKIES);

				// try to access the file
				long downloaded = 0;
				File file;
				// If the file already exists, the download resumes from its size (4096 bytes on
				// disk sends "bytes=4096-"). The data is then appended to the file instead of
				// overwriting it, unless the server answers with the whole file.
				if (filepath != null && (file = new File(filepath)).exists()) {
					// file exist, so we try to continue (if supported)
					downloaded = file.length();
					conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
				}

				conn.setInstanceFollowRedirects(true);
				// if connection was a redirect, we should do new connection
				int status = conn.getResponseCode();
				if (status == HttpURLConnection.HTTP_MOVED_TEMP// 302 = temp redirect
						) {
					String newUrl = conn.getHeaderField("Location");
					conn.disconnect();
					conn = (HttpURLConnection) new URL(newUrl).openConnection();
					conn.setRequestProperty("Accept-Encoding", "identity");
					conn.setRequestProperty("User-Agent", USER_AGENT);
					conn.setRequestProperty("Accept", "*/*");
					if (downloaded > 0)
						conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
				}

				conn.connect();
				// a server that ignores the Range sends the whole file (200), which then replaces the part
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
					downloaded = 0;

				input = new BufferedInputStream(conn.getInputStream()); // bộ nguồn dữ liệu (url), thùng buffer = 8192
				if (output != null)
					outputLocal = output;
				else if (downloaded == 0) // chưa tải lần nào, ghi file mới
					outputLocal = new FileOutputStream(filepath);
				else
					// đã có file được tải, ghi tiếp vào file cũ
					outputLocal = new FileOutputStream(filepath, true);

				try {
					byte data[] = new byte[BUFFER_LENGTH];
					// getContentLength() gives -1 when the server sends no length. Example: with
					// 4000 bytes on disk and 6000 remaining, fileLength is 10000. With nothing on
					// disk and no length, it is -1 and progress falls back to the timed branch.
					long fileLength = downloaded + conn.getContentLength(); // fileLength có thể < 0
					// This only holds when the server reports zero remaining bytes for the Range
					// request.
					if (fileLength == downloaded) { // File đã tải 1 phần, đủ nội dung
						// The file is fully download !!!
						outputLocal.flush();
						outputLocal.close();
						input.close();

						process.a(100, downloaded, fileLength > 0);
						return; // ket thuc ham
					}

					// begin
					process.a(0, 0L, fileLength > 0);
					long time_lastshow = System.currentTimeMillis();
					int count;
					int percentOld = 0;
					while ((count = input.read(data, 0, BUFFER_LENGTH)) > 0) {
						// The cancel flag is checked once per chunk, after the read and before the
						// write, so the chunk just read is dropped. The partial file at filepath,
						// if one was given, is then deleted.
						if (iscancel_getfile) {
							outputLocal.flush();
							outputLocal.close();
							input.close();
							// huỷ tải, xoá file đang tải
							if (filepath != null)
								new File(filepath).delete();
							if (fail != null)
								fail.run();
							return;
						}
						downloaded += count;
						// publishing the progress....
						if (fileLength > 0) {
							// Example: 2500 of 10000 bytes gives 25. 100 is never sent from inside
							// the loop, so it is reported exactly once, after the stream is
							// closed.
							int percent = (int) (downloaded * 100 / fileLength);
							// chỉ update khi newpercent => giảm tải render ui
							if (percentOld == percent) {
								// nothing
							} else if (percent != 100)
								process.a(percent, downloaded, true);
							percentOld = percent;
						} else {
							// không biết độ dài file, mỗi giây báo một lần
							long time_now = System.currentTimeMillis();
							// With no known length, progress reports a fixed 1 with isnewpercent
							// false, at most once per second.
							if (time_now - time_lastshow > 1000) {
								process.a(1, downloaded, false);
								time_lastshow = time_now;
							}
						}

						// writing to buffer
						outputLocal.write(data, 0, count);
					}

					outputLocal.flush();
					outputLocal.close();
					input.close();

					process.a(100, downloaded, fileLength > 0);
					return;
				} catch (IOException e) {
					// exception had occurred, go to fail
				}
			} catch (IOException e) {
				// exception had occurred, go to fail
			}
			// The streams are closed here, then the fail callback runs when one was given.
			try {
				if (outputLocal != null)
					outputLocal.close();
				if (input != null)
					input.close();
			} catch (Exception e1) {
			}
			if (fail != null)
				fail.run();
		}).start();
	}

	public static void getString(String url, String[][] params, A<String> callback, Runnable fail) {
		getString(url, params, callback, null, fail);
	}

	public static void getString(String url, String[][] params, A1<Integer, String> process, Runnable fail) {
		getString(url, params, null, process, fail);
	}

	public static void getStringGET(String url, A1<Integer, String> process, Runnable fail) {
		getStringGET(url, false, process, fail);
	}

	// process cho theo 2 tham số: 1 code và 1 body
	public static void getStringGET(String url, A<String> callback) {
		// Only the body is passed on, and a failure arrives as "".
		getStringGET(url, false, (code, body) -> {
			callback.a(body);
		}, () -> {
			callback.a("");
		});
	}

	/**
	 * Method get lấy dữ liệu trên webpage
	 */
	public static void getStringGET(String url, boolean redirect, A1<Integer, String> process, Runnable fail) {
		showLog(">>> " + url);
		new Thread(() -> {
			try {

				HttpURLConnection conn = null;
				URL url1 = null;
				try {
					url1 = new URL(url);
				} catch (MalformedURLException e) {
				}

				try {
					conn = (HttpURLConnection) url1.openConnection();
					// TIMEOUT applies to both connect and read here. The POST and JSON senders use
					// fixed read timeouts and set no connect timeout.
					conn.setReadTimeout(TIMEOUT);
					conn.setConnectTimeout(TIMEOUT);
				} catch (Exception e) {
					fail.run();
					return;
				}
				// setFollowRedirects is static and stays on for every HttpURLConnection created
				// later in the process.
				if (redirect) {
					HttpURLConnection.setFollowRedirects(true);
					conn.setInstanceFollowRedirects(true);
				}

				conn.setRequestProperty("User-Agent", USER_AGENT);
				conn.setRequestMethod("GET");
				conn.setRequestProperty("Accept-Charset", "UTF-8");
				try {
					if (!REFERER.equals(""))
						conn.setRequestProperty("Referer", REFERER);
					if (force_X) {
						conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
					}
					if (enable_cookies) {
						conn.setRequestProperty("Cookie", COOKIES);
					}

					// A non-empty HOST overrides the host taken from the URL.
					if (!HOST.equals(""))
						conn.setRequestProperty("Host", HOST);
					else
						conn.setRequestProperty("Host", getHost(url));

				} catch (Exception e) {
					e.printStackTrace();
				}

				InputStream is = null;
				int code = HttpURLConnection.HTTP_OK;

				// lỗi thì đọc nội dung từ error stream
				try {
					is = conn.getInputStream();
				} catch (IOException e) {
					// The status code and error stream are read only when process is non-null.
					// Otherwise is stays null, the InputStreamReader below throws, and fail runs.
					if (process != null && conn instanceof HttpURLConnection) {
						code = conn.getResponseCode();
						// else's improbably this is 200
						if (code != HttpURLConnection.HTTP_OK) {
							is = conn.getErrorStream();
						}
					}
				}

				// Ghi lai COOKIES
				if (enable_cookies) {
					Map<String, List<String>> headerFields = conn.getHeaderFields();
					Iterator<Map.Entry<String, List<String>>> headerFieldsIter = headerFields.entrySet().iterator();

					while (headerFieldsIter.hasNext()) {
						Map.Entry<String, List<String>> headerFieldsEntry = headerFieldsIter.next();
						if (headerFieldsEntry.getKey() != null && headerFieldsEntry.getKey().equalsIgnoreCase("Set-Cookie")) {
							// For "a=b; Path=/", this keeps "a=b". Only the first Set-Cookie
							// value is read, and it replaces COOKIES completely.
							COOKIES = headerFieldsEntry.getValue().get(0).split(";")[0];
							break;
						}
					}
				}

				// readLine drops line breaks, so the lines of the body are joined with no
				// separator.
				StringBuilder result = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				while ((line = rd.readLine()) != null) {
					result.append(line);
				}
				rd.close();

				if (process != null) {
					process.a(code, result.toString());
				}
			} catch (Exception e) {
				if (fail != null)
					fail.run();
			}
		}).start();

	}

	/*
	 * Ví dụ khúc url "http://hamstar.vnexpress.net/", lấy out hamstar.vnexpress.net
	 */
	private static String getHost(String url) {
		String host = url.replace("http://", "");
		host = host.replace("https://", "");
		return S.getTo(host, "/");
	}

	/**
	 * JPOST = JSON POST
	 */
	public static void JPOST(String url, String json, A<String> success, Runnable fail) {
		JSend(url, "POST", json, success, fail);
	}

	public static void JPOST(String url, String json, A<String> success) {
		JSend(url, "POST", json, success, () -> {
		});
	}

	public static void JPUT(String url, String json, A<String> success) {
		JSend(url, "PUT", json, success, () -> {
		});
	}

	private static void JSend(String url, String method, String json, A<String> success, Runnable error) {
		new Thread(() -> {
			byte[] postData = null;
			try {
				postData = json.getBytes("UTF-8");
			} catch (Exception e2) {
			}
			try {
				URL url1 = null;
				try {
					url1 = new URL(url);
				} catch (MalformedURLException e1) {
				}
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) url1.openConnection();
				} catch (Exception e) {
				}

				if (conn == null) {
					if (error != null)
						error.run();
					return;
				}
				conn.setReadTimeout(4000);

				conn.setDoOutput(true);

				conn.setRequestProperty("User-Agent", USER_AGENT);
				conn.setRequestMethod(method);
				conn.setRequestProperty("Accept-Charset", "UTF-8");
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setRequestProperty("Accept", "application/json");
				// postData holds UTF-8 bytes, so this length matches what os.write sends.
				conn.setRequestProperty("Content-Length", String.valueOf(postData.length));

				if (!"".equals(HOST))
					conn.setRequestProperty("Host", HOST);
				else
					conn.setRequestProperty("Host", getHost(url));

				OutputStream os = conn.getOutputStream();
				os.write(postData);

				// Any error status makes getInputStream throw, so is stays null and the error
				// callback runs.
				InputStream is = null;

				try {
					is = conn.getInputStream();
				} catch (IOException e) {
				}

				// nêu thực thi đến đây mà không có dữ liệu trả về
				// có thể có lỗi gì đó ví dụ lỗi code 404
				if (is == null) {
					if (error != null)
						error.run();
					return;
				}

				StringBuilder result = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				while ((line = rd.readLine()) != null) {
					result.append(line);
				}
				rd.close();

				// Giải phóng bộ nhớ
				if (os != null)
					os.close();

				if (success != null)
					success.a(result.toString());
				return;
			} catch (IOException e) {
			}
			if (error != null)
				error.run();
		}).start();
	}

	public static void getString(String link, String[][] params, A<String> callback, A1<Integer, String> process, Runnable fail) {
		showLog(">>> " + link);
		new Thread(() -> {
			try {
				StringBuilder postData = new StringBuilder();
				if (params != null) {
					for (String[] param : params) {
						try {
							// Entries that are null or don't have exactly two elements are
							// skipped.
							if (param != null && param.length == 2)
								postData.append(param[0] + "=" + URLEncoder.encode(param[1], "UTF-8") + "&");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// chuan hoa chuoi postData
				if (postData.length() != 0)
					postData.deleteCharAt(postData.length() - 1);

				// The trailing '&' has been removed. Keys are used as given and values are
				// URL-encoded, so [[a,1],[b,x y]] becomes "a=1&b=x+y".
				String postParams = postData.toString();
				if (postParams.length() > 0)
					showLog("<-| " + postParams);

				HttpURLConnection conn = null;
				URL url1 = null;
				try {
					url1 = new URL(link);
				} catch (MalformedURLException e1) {
				}

				try {
					conn = (HttpURLConnection) url1.openConnection();
				} catch (Exception e) {
				}

				if (conn == null) {
					fail.run();
					return;
				}
				conn.setReadTimeout(30000);

				conn.setDoOutput(true);

				conn.setRequestProperty("User-Agent", USER_AGENT);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Accept-Charset", "UTF-8");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// This counts chars, and the body below is written as bytes. The two match when
				// the body is ASCII, which URLEncoder ensures for values.
				conn.setRequestProperty("Content-Length", String.valueOf(postParams.length()));

				if (!REFERER.equals(""))
					conn.setRequestProperty("Referer", REFERER);
				if (force_X) {
					conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
				}
				if (enable_cookies) {
					conn.setRequestProperty("Cookie", COOKIES);
				}
				if (!"".equals(HOST))
					conn.setRequestProperty("Host", HOST);
				else
					conn.setRequestProperty("Host", getHost(link));

				OutputStream os = null;
				// A body is written only when there are parameters.
				if (postParams.length() > 0) {
					os = conn.getOutputStream();
					os.write(postParams.getBytes());
				}

				InputStream is = null;
				int code = HttpURLConnection.HTTP_OK;

				// lỗi thì đọc nội dung từ error stream
				try {
					is = conn.getInputStream();
				} catch (IOException e) {
					if (process != null && conn instanceof HttpURLConnection) {
						code = conn.getResponseCode();
						// else's improbably this is 200
						if (code != HttpURLConnection.HTTP_OK) {
							is = conn.getErrorStream();
						}
					}
				}

				Map<String, List<String>> headerFields = conn.getHeaderFields();

				if (enable_cookies) {// Ghi lai COOKIES
					Iterator<Map.Entry<String, List<String>>> headerFieldsIter = headerFields.entrySet().iterator();

					while (headerFieldsIter.hasNext()) {
						Map.Entry<String, List<String>> headerFieldsEntry = headerFieldsIter.next();
						if (headerFieldsEntry.getKey() != null && headerFieldsEntry.getKey().equalsIgnoreCase("Set-Cookie")) {
							COOKIES = headerFieldsEntry.getValue().get(0).split(";")[0];
							break;
						}
					}
				}

				// nêu thực thi đến đây mà không có dữ liệu trả về
				// có thể có lỗi gì đó ví dụ lỗi code 404
				if (is == null) {
					if (fail != null)
						fail.run();
					return;
				}

				StringBuilder result = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				while ((line = rd.readLine()) != null) {
					result.append(line);
				}
				rd.close();

				// Giải phóng bộ nhớ
				if (os != null)
					os.close();

				// The code is read from the connection only when getInputStream throws, so any
				// response that opens normally counts as 200 here.
				if (callback != null && code == HttpURLConnection.HTTP_OK) {
					callback.a(result.toString());
				} else if (process != null) {
					process.a(code, result.toString());
				}
				return;
			} catch (IOException e) {
			}
			if (fail != null)
				fail.run();
		}).start();
	}

	// nếu không có net trả về rỗng
	@SuppressWarnings("resource")
	public static String getString(String link, String[][] params) {
		try {
			StringBuilder postData = new StringBuilder();
			if (params != null) {
				for (String[] param : params) {
					try {
						postData.append(param[0] + "=" + URLEncoder.encode(param[1], "UTF-8") + "&");
					} catch (UnsupportedEncodingException e) {
					}
				}
			}

			// chuan hoa chuoi postData
			if (postData.length() != 0)
				postData.deleteCharAt(postData.length() - 1);

			String postParams = postData.toString();
			if (postParams.length() > 0)
				showLog("<-| " + postParams);

			HttpURLConnection conn = null;
			URL url1 = null;
			try {
				url1 = new URL(link);
			} catch (MalformedURLException e1) {
			}

			try {
				conn = (HttpURLConnection) url1.openConnection();
			} catch (Exception e) {
				return "";
			}

			conn.setReadTimeout(4000);

			conn.setDoOutput(true);

			conn.setRequestProperty("User-Agent", USER_AGENT);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Length", String.valueOf(postParams.length()));

			if (!REFERER.equals(""))
				conn.setRequestProperty("Referer", REFERER);
			if (force_X) {
				conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
			}
			if (enable_cookies) {
				conn.setRequestProperty("Cookie", COOKIES);
			}

			// The output stream is always opened, even with an empty body. This variant sets no
			// Host header.
			OutputStream os = conn.getOutputStream();
			os.write(postParams.getBytes());

			InputStream is = null;

			try {
				is = conn.getInputStream();
			} catch (IOException e) {
				if (conn instanceof HttpURLConnection) {
					int code = conn.getResponseCode();
					// improbably this is 200
					if (code != HttpURLConnection.HTTP_OK) {
						is = conn.getErrorStream();
					}
				}
			}

			// Ghi lai COOKIES
			if (enable_cookies) {
				Map<String, List<String>> headerFields = conn.getHeaderFields();
				Iterator<Map.Entry<String, List<String>>> headerFieldsIter = headerFields.entrySet().iterator();

				while (headerFieldsIter.hasNext()) {
					Map.Entry<String, List<String>> headerFieldsEntry = headerFieldsIter.next();
					if (headerFieldsEntry.getKey() != null && headerFieldsEntry.getKey().equalsIgnoreCase("Set-Cookie")) {
						COOKIES = headerFieldsEntry.getValue().get(0).split(";")[0];
						break;
					}
				}
			}

			// nêu thực thi đến đây mà không có dữ liệu trả về
			// có thể có lỗi gì đó ví dụ lỗi code 404
			if (is == null)
				return "";

			StringBuilder result = new StringBuilder();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			rd.close();

			// Giải phóng bộ nhớ
			if (os != null)
				os.close();

			return result.toString();
		} catch (IOException e) {
		}
		return "";
	}

	// nếu không có net trả về rỗng
	@SuppressWarnings("resource")
	public static String getStringGET(String link) {
		try {
			HttpURLConnection conn = null;
			URL url1 = null;
			try {
				url1 = new URL(link);
			} catch (MalformedURLException e) {
			}

			try {
				conn = (HttpURLConnection) url1.openConnection();
			} catch (Exception e) {
				return "";
			}
			conn.setReadTimeout(TIMEOUT);
			conn.setConnectTimeout(TIMEOUT);

			conn.setRequestProperty("User-Agent", USER_AGENT);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			if (!REFERER.equals(""))
				conn.setRequestProperty("Referer", REFERER);
			if (force_X) {
				conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
			}
			if (enable_cookies) {
				conn.setRequestProperty("Cookie", COOKIES);
			}
			if (!HOST.equals(""))
				conn.setRequestProperty("Host", HOST);
			else
				conn.setRequestProperty("Host", getHost(link));

			InputStream is = null;

			try {
				is = conn.getInputStream();
			} catch (IOException e) {
				if (conn instanceof HttpURLConnection) {
					int code = conn.getResponseCode();
					// improbably this is 200
					if (code != HttpURLConnection.HTTP_OK) {
						is = conn.getErrorStream();
					}
				}
			}

			// Ghi lai COOKIES
			if (enable_cookies) {
				Map<String, List<String>> headerFields = conn.getHeaderFields();
				Iterator<Map.Entry<String, List<String>>> headerFieldsIter = headerFields.entrySet().iterator();

				while (headerFieldsIter.hasNext()) {
					Map.Entry<String, List<String>> headerFieldsEntry = headerFieldsIter.next();
					if (headerFieldsEntry.getKey() != null && headerFieldsEntry.getKey().equalsIgnoreCase("Set-Cookie")) {
						COOKIES = headerFieldsEntry.getValue().get(0).split(";")[0];
						break;
					}
				}
			}

			try {
				StringBuilder result = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				while ((line = rd.readLine()) != null) {
					result.append(line);
				}
				rd.close();
				return result.toString();
			} catch (Exception e) {
			}
			// nêu thực thi đến đây mà không có dữ liệu trả về
			// có thể có lỗi gì đó ví dụ lỗi code 404
		} catch (IOException e) {
		}
		return "";
	}

	/**
	 * c is called only with false, on failure. On success the body is only logged.
	 */
	public static void testLink(String url, A<Boolean> c) {
		getStringGET(url, (code, body) -> {
			Log.w("Network", body);
		}, () -> {
			c.a(false);
		});
	}

	/**
	 * Mặc định là 10 giây
	 */
	private static int TIMEOUT = 10000;

	/**
	 * Back to the 10-second initial value.
	 */
	public static void resetTIMEOUT() {
		TIMEOUT = 10000;
	}

	public static void setTIMEOUT(int timeout) {
		TIMEOUT = timeout;
	}

	/**
	 * Một số tham số cho getString
	 */
	public static boolean enable_cookies = false;

	/**
	 * Settings read by every request. COOKIES is sent and updated only while enable_cookies is
	 * true, and an empty REFERER or HOST sends no header of its own.
	 */
	public static String HOST = "";
	public static String COOKIES = "";
	public static boolean force_X = false;
	public static String REFERER = "";
}
