/*
 * Saves two kinds of state in RMS, each as record 1 of its own store. "RMS_LT_CHANNEL" holds the
 * cached ChannelInfo from currentInfo, and "RMS_LT_SMS" holds the LTSMS.costs table. saveState
 * serializes the named state and writes it; loadState reads the record back and replaces
 * currentInfo or LTSMS.costs. The field order in serializeState and deserializeState must match
 * exactly.
 */
package com.garsario.channel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

final class SaveStore {
	/**
	 * Shared with ChannelInfo and ChannelChecker: it is set before the channel state is saved and
	 * replaced on each successful channel load.
	 */
	static ChannelInfo currentInfo;

	private static boolean writeRecord(String record_STORE, int STORE_ID,
			byte[] to_write) {
		try {
			RecordStore store = RecordStore
					.openRecordStore(record_STORE, true);
			if (null == store) {
				return false;
			}
			final int entries = store.getNumRecords();
			// Record ids start at 1, so one-byte placeholder records are added until id STORE_ID
			// exists, and setRecord then overwrites it. An empty store written at id 1 gets one
			// placeholder, which is then replaced.
			for (int i = entries; i < STORE_ID; i++) {
				// 对非实际记录内容的填充，使得获取的记录总数始终不小于STORE_ID
				store.addRecord(new byte[1], 0, 1);
			}
			store.setRecord(STORE_ID, to_write, 0, to_write.length);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static byte[] readRecord(String record_STORE, int STORE_ID) {
		byte[] result = null;
		try {
			RecordStore store = RecordStore
					.openRecordStore(record_STORE, true);
			if (null == store) {
				return null;
			}
			final int entries = store.getNumRecords();
			// Returns null when the store has fewer than STORE_ID records, which includes a new,
			// empty store.
			if (entries < STORE_ID) {
				return null;
			}
			result = store.getRecord(STORE_ID);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	static boolean saveState(String record_STORE, int STORE_ID) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(out);
			byte[] state = serializeState(record_STORE, out, dout);
			writeRecord(record_STORE, 1, state);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	static boolean loadState(String record_STORE, int STORE_ID) {
		try {
			byte[] state = readRecord(record_STORE, 1);
			// On this early return, the in-memory currentInfo or costs table is left as it was.
			if ((null == state) || (state.length <= 1)) {
				return false; // 只读取了一个字节，说明没有数据
			}
			ByteArrayInputStream in = new ByteArrayInputStream(state);
			DataInputStream din = new DataInputStream(in);
			deserializeState(record_STORE, din);
			din.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private static byte[] serializeState(String record_STORE,
			ByteArrayOutputStream out, DataOutputStream dout) {
		try {
			if ("RMS_LT_CHANNEL".equals(record_STORE)) {
				// 记录时间
				final long now = System.currentTimeMillis();
				// The save time is written first and read back as cachedAt, which ChannelInfo.load
				// checks against its one-day limit.
				dout.writeLong(now);
				dout.writeUTF(currentInfo.getChargeName());
				dout.writeUTF(currentInfo.getChargeDesc());
				dout.writeUTF(currentInfo.getMessage());
				dout.writeUTF(currentInfo.getStatus());
				dout.writeInt(currentInfo.getPrice());
				dout.writeLong(currentInfo.getLastCheckTime());
				dout.writeBoolean(currentInfo.isEnabled());
			} else if ("RMS_LT_SMS".equals(record_STORE)) {
				// A count comes before the key/value pairs so that deserializeState knows how many
				// pairs to read.
				dout.writeInt(LTSMS.costs.size());
				Enumeration enu = LTSMS.costs.keys();
				while (enu.hasMoreElements()) {
					String _key = (String) enu.nextElement();
					String _value = (String) LTSMS.costs.get(_key);
					dout.writeUTF(_key);
					dout.writeUTF(_value);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	private static void deserializeState(String record_STORE,
			DataInputStream din) {
		try {
			if ("RMS_LT_CHANNEL".equals(record_STORE)) {
				// A new object replaces currentInfo before reading, so if a read fails partway, a
				// partly filled object remains.
				currentInfo = new ChannelInfo();
				currentInfo.setCachedAt(din.readLong());
				currentInfo.setChargeName(din.readUTF());
				currentInfo.setChargeDesc(din.readUTF());
				currentInfo.setMessage(din.readUTF());
				currentInfo.setStatus(din.readUTF());
				currentInfo.setPrice(din.readInt());
				currentInfo.setLastCheckTime(din.readLong());
				currentInfo.setEnabled(din.readBoolean());
			} else if ("RMS_LT_SMS".equals(record_STORE)) {
				// A fresh table replaces the old one, so any entries not in the record are
				// dropped.
				LTSMS.costs = new Hashtable();
				int count = din.readInt();
				for(int i=0;i<count;i++){
					String _k=din.readUTF();
					String _v=din.readUTF();
					LTSMS.costs.put(_k, _v);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
