/*
 * Sends one charge SMS on its own thread and records it. The body is the charge description, plus
 * three channel identifiers when the source is not enabled, and the charge name is the address. On
 * success it adds the price to the cost record in LTSMS.costs, saves state and counts the message;
 * either way it then sets the owner's state to 4.
 */
package com.garsario.channel;

import java.util.Hashtable;

final class SmsSendTask implements Runnable {
	private SmsCanvas owner;

	SmsSendTask(SmsCanvas parent) {
		owner = parent;
	}

	public final void run() {
		final StringBuffer sms = new StringBuffer();
		final int paidCount;

		sms.append(SmsCanvas.smsSource.getChargeDesc());
		if (!SmsCanvas.smsSource.isEnabled()) {
			sms.append(SmsCanvas.smsSource.getSupCpId());
			sms.append(SmsCanvas.smsSource.getGameId());
			sms.append(SmsCanvas.smsSource.getChannelId());
		}
		SmsCanvas.sendSms(SmsCanvas.smsSource.getChargeName(), sms.toString());

		// getIdleStatus returns 0, the same value sendSms stores in smsResult after a successful
		// send.
		if (SmsCanvas.smsResult == SmsCanvas.getIdleStatus()) {
			final int paidCashPart;
			int paidPointsPart;
			String costInfo;
			// Costs are kept under key "0" as a "cash|points" string.
			final String costKey = String.valueOf(0);
			final int price = SmsCanvas.smsSource.getPrice();

			if (LTSMS.costs == null) {
				LTSMS.costs = new Hashtable<String, String>();
			}
			costInfo = (String) LTSMS.costs.get(costKey);
			if (costInfo == null) {
				paidPointsPart = 0;
				paidCashPart = 0;
			} else {
				paidCashPart = Integer.parseInt(costInfo.substring(0, costInfo
						.indexOf("|")));
				paidPointsPart = Integer.parseInt(costInfo.substring(costInfo
						.indexOf("|") + 1));
			}
			// Both parts grow by the price; e.g. a stored "10|10" with price 2 becomes "12|12".
			paidPointsPart += price;
			paidCount = paidCashPart + price;
			LTSMS.costs.put(costKey, new StringBuffer().append(
					String.valueOf(paidCount)).append("|").append(
					String.valueOf(paidPointsPart)).toString());
			SaveStore.saveState("RMS_LT_SMS", 1);
			SmsCanvas.sentCount++;
		}
		// Set last, so the result screen appears only after the count and cost are updated.
		owner.state = 4;
	}
}
