/*
 * Sends one HTTP request and returns the response body as bytes, optionally through a gateway
 * proxy, with the real host carried in the X-Online-Host header. execute opens a connection and
 * reads it; if the reply is a WML page, it opens and reads once more. The connection field is
 * shared by openConnection, readResponse and execute, and execute closes it at the end.
 * loadActiveConfig is a separate static helper that reads the bundled active.bin resource into the
 * LTSMS configuration.
 */
package com.garsario.channel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * HTTP 请求接口
 * 
 */
class HttpRequest {
	private boolean isGet;
	private String url;
	private HttpConnection connection;
	private byte[] postBody;

	private boolean useProxy;
	private boolean needsRetry;

	HttpRequest(String url_, boolean get, boolean with_proxy, String args) {
		url = url_;
		// isGet is always set to true here, so args is appended to the URL and postBody stays
		// null.
		isGet=true;
		useProxy = with_proxy;
		if (isGet) {
			// 如果是GET方法提交，则将各参数附加在URL后
			url = url + "?" +args;
		} else {
			// 如果是通过POST方法提交，则需要提前处理postBody中的内容
			try {
				postBody = args.getBytes("UTF-8");
			} catch (final UnsupportedEncodingException e) {
				postBody = args.getBytes();
			}
		}
		this.needsRetry = false;
	}

	/**
	 * 向服务器发送HTTP请求
	 * 
	 * @return byte[]
	 */
	final byte[] execute() {
		try {
			try {
				// A 50 ms pause comes before each request; an interrupt is only logged.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			connection = openConnection();
			byte[] result = readResponse();
			// At most one retry is made. readResponse sets needsRetry when the reply is WML, and
			// the second result is returned as it is, even if null.
			if ((null == result) && needsRetry) {
				connection = null;
				// 返回的是WAP页面时重新请求一次
				connection = openConnection();
				return readResponse();
			}
			return result;
		} finally {
			// The finally block closes whichever connection is current, including the one opened
			// for the retry.
			if (null != connection) {
				try {
					connection.close();
					connection = null;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 
	 * @return HttpConnection
	 */
	private final HttpConnection openConnection() {
		String address = null;
		String host = "";
		String deviceip="10.0.0.172";
		int port=80;
		
		
		if (useProxy) {
			// 通过网关代理访问，真实主机放在X-Online-Host中
			StringBuffer buffer = new StringBuffer();
			buffer.append("http://");
			buffer.append(deviceip);// 网关地址
			buffer.append(':');
			buffer.append(port);
			// 生成真正的业务请求url

			String _real_url = url.substring(7);
			host = (_real_url.indexOf('/') < 0) ? _real_url : _real_url.substring(0,
					_real_url.indexOf('/'));
			if (_real_url.indexOf('/') >= 0) {
				_real_url = _real_url.substring(_real_url.indexOf('/'));
			}
			buffer.append(_real_url);

			address = buffer.toString();

		} else {
			address = url;
		}
		try {
			HttpConnection connection = (HttpConnection) Connector.open(address,
					isGet ? Connector.READ : Connector.READ_WRITE, true);
			connection.setRequestMethod(isGet ? HttpConnection.GET
					: HttpConnection.POST);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection
					.setRequestProperty("User-Agent", "LT_MINI_BROWSER");
			connection.setRequestProperty("Content-Language", "zh-cn");
			connection.setRequestProperty("Accept", "text/plain");
			connection.setRequestProperty("Connection", "close");
			if (useProxy) {
				// The gateway takes the real host and port 80 from this header.
				connection.setRequestProperty("X-Online-Host",
						new StringBuffer().append(host).append(':').append(port)
								.toString());

			}
			return connection;
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final SecurityException e) {
			throw e;
		}
		return null;
	}

	private final byte[] readResponse() {
		if (null == connection) {
			return null;
		}
		InputStream istream = null;
		try {
			if (!isGet) {
				connection.setRequestProperty("Content-Length", String
						.valueOf(postBody.length));
				OutputStream ostream = connection.openOutputStream();
				ostream.write(postBody);
				ostream.close();
			}
			long startTime = System.currentTimeMillis();
			// getResponseCode sends the request. The code is only printed, so a reply other than
			// 200 is still read as a body.
			int response_code = connection.getResponseCode();	
			// 仅调试用
			System.out.println("response code = "+response_code);
			final String header = connection.getHeaderField("Content-Type");
			// A WML content type marks a gateway page: null is returned and execute retries once.
			if (header.indexOf("text/vnd.wap.wml") != -1) {
				// 返回的是WAP页面，需要重新请求
				needsRetry = true;
				return null;
			}
			istream = connection.openInputStream();
			int contentLength = (int) connection.getLength();
			// When the length is unknown (-1) or zero, bytes are read one at a time until the end
			// of the stream; otherwise one read call fills a buffer of the stated length.
			if (contentLength <= 0) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (;;) {
					int c = istream.read();
					if (c == -1) {
						break;
					}
					out.write(c);
				}
				out.flush();
				byte[] content = out.toByteArray();
				out.close();
				return content;
			} else {
				byte[] content = new byte[contentLength];
				istream.read(content);
				return content;
			}
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			if (null != istream) {
				try {
					istream.close();
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	HttpRequest() {
	}

	/**
	 * 从资源文件读取计费配置
	 *
	 * @throws IOException
	 */
	static void loadActiveConfig() throws IOException {
		final String name = "/com/garsario/channel/bin/active.bin";
		InputStream istream = "".getClass().getResourceAsStream(name);
		DataInputStream istream2 = new DataInputStream(istream);
		// active.bin holds five UTF strings in this order: supCpId, gameId, channel id, cost limit
		// as text, and title. The fourth is parsed as an int.
		LTSMS.setConfig(istream2.readUTF(), istream2.readUTF(), istream2
				.readUTF(), Integer.parseInt(istream2.readUTF()), istream2
				.readUTF(), UiUtils.loadImage("ltcharge"));
	}
}
