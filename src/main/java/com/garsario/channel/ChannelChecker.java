/*
 * Runs on a background thread to decide whether the shared fee point in SmsCanvas.smsSource can be
 * charged. It loads the point, rejects it when its status is neither "1" nor "3" or its price is
 * zero, and otherwise works out how many messages are targeted and how many were already sent. It
 * then caches the point and marks the screen ready. Rejections report a result through
 * SmsCanvas.setResult and move the screen from state 0 to 1.
 */
package com.garsario.channel;

/**
 * 在后台加载计费信息并更新计费界面的状态
 */
final class ChannelChecker implements Runnable {
	private boolean forceRefresh; // 是否重新获取最新的数据

	private SmsCanvas screen;

	ChannelChecker(SmsCanvas screen, boolean refresh) {
		this.screen = screen;
		SmsCanvas.clearPlatformLink(false);
		forceRefresh = refresh;
	}

	public final void run() {
		boolean should_ok = false;
		// 先获取计费点信息
		try {
			// A SecurityException from the network is turned into a failed result here rather than
			// ending the thread.
			should_ok = SmsCanvas.smsSource.load(forceRefresh, false);
		} catch (final SecurityException e) {
			should_ok = false;
			SmsCanvas.setResult(screen, SmsCanvas.getFailedStatus());
		}
		if (should_ok) {
			if ((SmsCanvas.smsSource != null)
					&& (SmsCanvas.smsSource.getStatus() != null)) {
				final boolean sts_enabled = SmsCanvas.smsSource.getStatus()
						.equals("1")
						|| SmsCanvas.smsSource.getStatus().equals("3");
				if (!sts_enabled) {
					should_ok = false;

					SmsCanvas.setResult(screen, SmsCanvas.getSuccessStatus());
				} else {
					// 须要判定价格信息
					if (SmsCanvas.smsSource.getPrice() == 0) {
						should_ok = false;
						SmsCanvas.setResult(screen, SmsCanvas.getIdleStatus());
					}
				}
			} else {
				should_ok = false;
				SmsCanvas.setResult(screen, SmsCanvas.getIdleStatus());
			}
		}
		if (should_ok) {// 返回成功
			// The target count is channelId divided by price, floored at 1: 10 / 2 gives 5, and 1
			// / 2 gives 0, which becomes 1.
			SmsCanvas.targetCount = (SmsCanvas.channelId / SmsCanvas.smsSource
					.getPrice());
			SmsCanvas.targetCount = SmsCanvas.targetCount <= 0 ? 1
					: SmsCanvas.targetCount;

			/***************************************************************************************
			 * 根据实际总价格取得已经下发的条数
			 **************************************************************************************/
			SaveStore.loadState("RMS_LT_SMS", 1);
			// The loadState call above refreshes LTSMS.costs first. The sent count is the current
			// cost of slot 0 divided by price, so "6|12" with price 2 gives 3.
			SmsCanvas.sentCount = LTSMS.getCurCost(0)
					/ SmsCanvas.smsSource.getPrice();

			// 写入到Store中去//
			ChannelInfo chargeinfo = SmsCanvas.smsSource;
			// Only a point with a nonzero price and status "1" or "3" is written to the
			// "RMS_LT_CHANNEL" cache.
			if ((chargeinfo != null) && (0 != chargeinfo.getPrice())
					&& (chargeinfo.getStatus() != null)
					&& (chargeinfo.getStatus().equals("1") || chargeinfo
							.getStatus().equals("3"))) {
				SaveStore.currentInfo = chargeinfo;
				SaveStore.saveState("RMS_LT_CHANNEL", 1);
			}
			screen.state = 2;// 准备就绪，可以开始计费
		} else {
			// The state only moves from 0 to 1, so a state that is already past 0 keeps its value.
			if (screen.state == 0) {// 未能取得可用的计费信息
				screen.state = 1;
			}
		}
	}
}
