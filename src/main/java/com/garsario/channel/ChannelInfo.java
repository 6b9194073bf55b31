/*
 * Holds one fee point and fills it from three sources in turn. First comes the cached copy in the
 * "RMS_LT_CHANNEL" record, read through SaveStore.currentInfo and kept for up to one day. Next
 * comes the bundled fee.bin resource. Last come up to three HTTP requests that send the ids as a
 * query and parse a '|'-separated reply. A SecurityException from the network is rethrown to the
 * caller, while other failures only make load return false.
 */
package com.garsario.channel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 存储本地计费信息
 * 
 */
final class ChannelInfo {
	private String channelId;// 渠道名称、渠道号
	private String supCpId;// 中心商编码
	private String gameId;// 游戏编码
	private String message;// 提示
	private String chargeName;// 产品名称
	private String chargeDesc;// 产品描述
	private String status;// 计费状态

	private int price;// 价格

	private boolean enabled;// 是否可用

	/**
	 * Zero until filled from the file or the cache; it is also sent to the server as the oid
	 * parameter.
	 */
	private long cachedAt;// 缓存时间，即上一次刷新数据的时间

	private long lastCheckTime;// 上一次验证时间

	public ChannelInfo() {
		cachedAt = 0;
	}

	public ChannelInfo(String channel_id, String supcp_id, String game_id) {
		channelId = channel_id;
		supCpId = supcp_id;
		gameId = game_id;

		cachedAt = 0;
	}

	/**
	 * 加载信息
	 * 
	 * @return boolean true 加载成功 失败 false
	 */
	final boolean load(boolean retry_with_proxy, boolean preferCache) {
		// 1. 尝试从RMS中获取缓存的FEEINFO
		SaveStore.loadState("RMS_LT_CHANNEL", 1);
		// If the record is missing or unreadable, loadState returns without replacing
		// SaveStore.currentInfo, so an earlier in-memory copy may be checked here.
		ChannelInfo cachedInfo = SaveStore.currentInfo;
		if (null != cachedInfo) {
			// 验证是否过期
			final long now = System.currentTimeMillis();
			// A cache time in the future is skipped. Otherwise the copy is used while it is at
			// most 86400000 ms (24 hours) old: one cached 23 hours ago is reused, and one cached
			// 25 hours ago falls through to the file.
			if (now > cachedInfo.cachedAt) {
				long livetime = 86400000L;
				if (System.currentTimeMillis() - cachedInfo.cachedAt <= livetime) {
					// Only the display, status, price and check fields are copied; channelId,
					// supCpId and gameId keep the values given to the constructor.
					chargeName = cachedInfo.chargeName;
					chargeDesc = cachedInfo.chargeDesc;
					message = cachedInfo.message;
					status = cachedInfo.status;

					price = cachedInfo.price;

					enabled = cachedInfo.enabled;

					cachedAt = cachedInfo.cachedAt;
					lastCheckTime = cachedInfo.lastCheckTime;
					return true;
				}
			}
		}
		// 2. 从资源文件中获取二进制内容
		if (loadFromFile()) {
			return true;
		}
		// 3. 从服务器取得FEEINFO
		for (int i = 0; i < 3; i++) {
			try {
				// Each failed attempt returns false and the loop tries again, up to three times; a
				// SecurityException leaves the loop at once.
				if (fetchFromServer(retry_with_proxy)) {
					return true;
				}
			} catch (SecurityException e) {
				throw e;
			}
		}
		return false;
	}

	private boolean fetchFromServer(boolean with_proxy) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("supcpid=");
		buffer.append(supCpId);

		buffer.append("&gameid=");
		buffer.append(gameId);

		buffer.append("&channelid=");
		buffer.append(channelId);

		buffer.append("&oid=");
		buffer.append(String.valueOf(cachedAt));
		String smsc = null;
		try {
			// The SMS centre property is optional; when it is absent or cannot be read, the
			// phoneid parameter is left out.
			smsc = System.getProperty("wireless.messaging.sms.smsc");
			if (null != smsc) {
				buffer.append("&phoneid=");
				buffer.append(smsc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			HttpRequest request = new HttpRequest("http://charge.example/wlist.php",
					true, // use_get
					with_proxy, buffer.toString());

			byte[] response = request.execute();
			if ((null == response) || (0 == response.length)) {
				return false;
			}
			final String content = new String(response, "UTF-8");
			// 返回内容以'|'分隔：状态|产品名称|产品描述|是否可用(0为可用)|价格|提示
			int index = content.indexOf("|");
			status = content.substring(0, index);
			int start = index + 1;
			index = content.indexOf("|", start);
			chargeName = content.substring(start, index);
			start = index + 1;
			index = content.indexOf("|", start);
			chargeDesc = content.substring(start, index);
			start = index + 1;
			index = content.indexOf("|", start);
			enabled = "0".equals(content.substring(start, index));
			start = index + 1;
			index = content.indexOf("|", start);
			price = Integer.parseInt(content.substring(start, index));
			message = content.substring(index + 1, content.length());

			return true;
		} catch (SecurityException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * fee.bin begins with a boolean flag. When the flag is false, the fee fields follow and status
	 * is set to "1". A channel id is read last in both cases.
	 */
	private boolean loadFromFile() {
		final String name = "/com/garsario/channel/bin/fee.bin";
		boolean recoverd = false;
		InputStream istream = "".getClass().getResourceAsStream(name);
		DataInputStream istream2 = new DataInputStream(istream);
		try {
			recoverd = istream2.readBoolean();
			if (!recoverd) {
				enabled = istream2.readBoolean();
				chargeDesc = istream2.readUTF();
				chargeName = istream2.readUTF();
				message = istream2.readUTF();
				price = istream2.readInt();
				cachedAt = System.currentTimeMillis();
				this.status = "1";
			}
			this.channelId = istream2.readUTF();
		} catch (IOException e) {
			e.printStackTrace();
			return false;

		} finally {
			try {
				istream2.close();
				istream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// A true flag returns false so load goes on to the server, but channelId has already been
		// replaced from the file.
		if (recoverd) {
			return false;
		} else {
			return true;
		}

	}

	// ////////////////////Getter and Setter here/////////////////////////////

	public final String getChargeDesc() {
		return chargeDesc;
	}

	public final String getChargeName() {
		return chargeName;
	}

	public final String getMessage() {
		return message;
	}

	public final int getPrice() {
		return price;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final void setChargeName(String chargeName) {
		this.chargeName = chargeName;
	}

	public final void setChargeDesc(String chargeDesc) {
		this.chargeDesc = chargeDesc;
	}

	public final void setPrice(int price) {
		this.price = price;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final void setCachedAt(long cached_at) {
		this.cachedAt = cached_at;
	}

	public final long getLastCheckTime() {
		return lastCheckTime;
	}

	public final void setLastCheckTime(long lastCheckTime) {
		this.lastCheckTime = lastCheckTime;
	}

	public final String getStatus() {
		return status;
	}

	public final void setStatus(String status) {
		this.status = status;
	}

	public final String getChannelId() {
		return channelId;
	}

	public final String getSupCpId() {
		return supCpId;
	}

	public final String getGameId() {
		return gameId;
	}

}
