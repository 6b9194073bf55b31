package com.garsario.channel;

import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class BillingTest
{
    @BeforeClass
    public static void start()
    {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Phone"});
    }

    @Test
    public void costsAreKeptPerPriceTierAndReadBackFromRms()
    {
        LTSMS.costs = new Hashtable();
        LTSMS.costs.put("0", "200|600");
        LTSMS.costs.put("1", "100|100");
        assertEquals(200, LTSMS.getCurCost(0));
        assertEquals(600, LTSMS.getTotalCost(0));
        assertEquals(700, LTSMS.getTotalCost());
        assertEquals(0, LTSMS.getTotalCost(2));
        LTSMS.resetCost(0);
        assertEquals(0, LTSMS.getCurCost(0));
        SaveStore.saveState("RMS_LT_SMS", 1);
        LTSMS.costs = null;
        assertEquals(0, LTSMS.getTotalCost());
        SaveStore.loadState("RMS_LT_SMS", 1);
        assertEquals(600, LTSMS.getTotalCost(0));
        assertEquals(100, LTSMS.getCurCost(1));
    }

    @Test
    public void aKeyCountsAsPressedOnlyAtTheTickItGoesDown()
    {
        FrameTicker.setKeys(FrameTicker.toKeyMask(Canvas.FIRE));
        FrameTicker.tick();
        assertTrue(FrameTicker.isPressed(65536));
        assertFalse(FrameTicker.isPressed(131072));
        FrameTicker.tick();
        assertFalse(FrameTicker.isPressed(65536));
        FrameTicker.setKeys(0);
        FrameTicker.tick();
        FrameTicker.setKeys(131072);
        FrameTicker.tick();
        assertTrue(FrameTicker.isPressed(131072));
    }

    @Test
    public void aFailedSendLeavesThePaymentUnpaid()
    {
        LTSMS.costs = new Hashtable();
        ChannelInfo info = new ChannelInfo("3003", "1001", "2002");
        assertTrue(info.load(false, false));
        SmsCanvas canvas = new SmsCanvas(info, 400, "title");
        canvas.state = 3;
        new SmsSendTask(canvas).run();
        assertEquals(2, SmsCanvas.smsResult);
        assertEquals(4, canvas.state);
        assertEquals(0, SmsCanvas.sentCount);
        assertEquals(0, LTSMS.getTotalCost());
        assertFalse(LTSMS.sendResult);
    }
}
