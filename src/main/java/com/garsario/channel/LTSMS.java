/*
 * Runs the SMS charging flow. sendSMS(midlet, parent) loads the bundled config and checks the cost
 * record for slot 0. Once its total reaches the limit, it zeroes the current cost and returns at
 * once; otherwise it shows an SmsCanvas and paints it in a frame loop until sendDone becomes true.
 * Costs live in the shared costs table and are saved by SaveStore under "RMS_LT_SMS". When the
 * loop ends, a successful send returns to the parent screen and a failed one ends the MIDlet.
 */
package com.garsario.channel;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;

public class LTSMS 
{
	private static String channelId;
	private static String supCpId;
	private static String gameId;
	private static int costLimit;//费用限制
	private static String title;//标题
	static Image icon;
	static boolean sendResult;//true 发送成功,false 为失败
    static boolean sendDone;
    /**
     * Keys are slot numbers as strings and values are "current|total", for example "0" mapped to
     * "300|600".
     */
    static Hashtable costs;
    
	static void setConfig(String lsupCpId, String lgameId,
			String channel, int money, String lTitle,
			Image liCon)
	{
		channelId=channel;
		supCpId=lsupCpId;
		gameId=lgameId;
		costLimit=money;
		title=lTitle;
		icon=liCon;
	}
	public static final void sendSMS(MIDlet midlet,Displayable parent,int smsPrice_in)
	{
		long startTime=System.currentTimeMillis();
		new SmsSendThread(startTime, smsPrice_in, midlet, parent).start();
	}
	//始终返回true
	public static boolean sendSMS(MIDlet midlet){
		return true;
	}
	public static void sendSMS(MIDlet midlet,Displayable parent0)
	{
		applyColors(0xFFFFFF,0x00C4FF,0x4B657C,0x3B5269,0x253948,0x3B5269,0x007694);
		
		//先取得本地的配置信息
        try {
            HttpRequest.loadActiveConfig();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
		SaveStore.loadState("RMS_LT_SMS", 1);		
		//若已经超过价格限制，则直接取得结果
		if (LTSMS.getTotalCost(0)>= costLimit)
		{
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
			LTSMS.resetCost(0);
			SaveStore.saveState("RMS_LT_SMS", 1);
			return;
		}
		SmsCanvas canvas=new SmsCanvas(new ChannelInfo(channelId,supCpId,gameId), costLimit, title);
		Display.getDisplay(midlet).setCurrent(canvas);
		LTSMS.sendResult=false;
		LTSMS.sendDone=false;		
		// Blocks the calling thread and repaints about every 50 ms until sendDone is true.
		while(!sendDone){
		    FrameTicker.tick();
			long startTime=System.currentTimeMillis();
		    canvas.repaint();
		    canvas.serviceRepaints(); 
		    startTime=System.currentTimeMillis()-startTime;
		    
		    //每帧至少50毫秒
		    startTime=50-startTime;
		    if(startTime>0){
		        try{
		            Thread.sleep(startTime);
		        }
		        catch (InterruptedException e){
		            e.printStackTrace();
		        }
		    }
        }
		
		icon=null;
		System.gc();
		
		if(sendResult){
			Display.getDisplay(midlet).setCurrent(parent0);
		}
		else{
			midlet.notifyDestroyed();
		}			
    }
	//设置界面颜色(参数未使用)
	private static void applyColors(int bkFillsColor,int headColor,int headTextColor,int btnFillsColor,int headFontColor,int btnBordersColor,int btnTextColor) {
		SmsCanvas.textColor =0xFFFFFF;
		
		SmsCanvas.panelColor =0x4B657C;
		
		SmsCanvas.barColor =0x3B5269;
		
		SmsCanvas.backgroundColor =0x253948;
		
		SmsCanvas.buttonColor =0x3B5269;
		
		SmsCanvas.borderColor =0x007694;
		
	}
	//获取当前对应价格档的费用
	public static int getCurCost(int j){
		if(costs==null||costs.size()==0){
			return 0;
		}
		String temp=(String) costs.get(String.valueOf(j));
		if(temp==null){
			return 0;
		}else{
			// The part before '|' is the current cost, so "300|600" gives 300. A missing table or
			// slot gives 0.
			return Integer.parseInt(temp.substring(0,temp.indexOf("|")));
		}
	}
	//获取对应价格档的总费用
	public static int getTotalCost(int j){
		if(costs==null||costs.size()==0){
			return 0;
		}
		String temp=(String) costs.get(String.valueOf(j));
		if(temp==null){
			return 0;
		}else{
			// The part after '|' is the total, so "300|600" gives 600.
			return Integer.parseInt(temp.substring(temp.indexOf("|")+1));
		}
	}

	//获取总费用
	public static int getTotalCost(){
		if(costs==null||costs.size()==0){
			return 0;
		}
		Enumeration  enu=costs.keys();
		int totalCost=0;
		while(enu.hasMoreElements()){
			String key=(String) enu.nextElement();
			String temp=(String) costs.get(key);
			if(temp==null){
				return 0;
			}else{
				// Sums the totals of all slots: "300|600" plus "100|200" gives 800.
				totalCost+=Integer.parseInt(temp.substring(temp.indexOf("|")+1));
			}
		}
		return totalCost;
	}
	//重新计费 对应档位
	static void resetCost(int j){
		int newCost=getTotalCost(j);
		// Keeps the total and zeroes the current part. The costs table must already exist here.
		costs.put(String.valueOf(j),new StringBuffer().append(0).append("|").append(newCost).toString());
	}
	
	public static MessageConnection getConn(){
		return SmsCanvas.smsConnection;
	}
}
