/*
 * Exercises the payment channel under the headless emulator: LTSMS's per-tier cost table and its
 * RMS round trip, FrameTicker's edge-triggered keys, and a whole payment run driven from a second
 * thread by polling SmsCanvas.state and pressing keys.
 */
package com.garsario.channel;

import static org.junit.Assert.*;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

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
        // Each tier holds "current|total": getCurCost reads the first part, getTotalCost(tier) the
        // second, and getTotalCost() sums the totals, 600 + 100 = 700. A missing tier gives 0.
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
        // A key counts as pressed only on the tick where it first appears; mask 131072 counts
        // again after a tick with no keys.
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

    /** Holds a soft key on the payment screen until it reaches the given state, then lets go for a few frames. */
    private static void press(SmsCanvas canvas, int keyCode, int state) throws InterruptedException
    {
        canvas.keyPressed(keyCode);
        while(canvas.state != state)
            Thread.sleep(10);
        canvas.keyReleased(keyCode);
        Thread.sleep(200);
    }

    @Test(timeout = 20000)
    public void aFailedSendCostsNothingAndTheBackKeyEndsThePaymentUnpaid() throws Exception
    {
        LTSMS.costs = new Hashtable();
        SaveStore.saveState("RMS_LT_SMS", 1);
        // the phone's running MIDlet hands itself in, as BillingExample does
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // sendSMS runs on its own thread, and the test waits until SmsCanvas is current before
        // pressing keys.
        Thread payment = new Thread()
        {
            public void run()
            {
                LTSMS.sendSMS(midlet, new Form("game"));
            }
        };
        payment.start();
        while(!(Display.getDisplay(midlet).getCurrent() instanceof SmsCanvas))
            Thread.sleep(10);
        SmsCanvas canvas = (SmsCanvas) Display.getDisplay(midlet).getCurrent();
        while(canvas.state != 2)
            Thread.sleep(10);
        // From state 2, -6 leads to state 4 with smsResult 2, nothing sent and nothing charged.
        press(canvas, -6, 4);
        assertEquals(2, SmsCanvas.smsResult);
        assertEquals(0, SmsCanvas.sentCount);
        assertEquals(0, LTSMS.getTotalCost());
        // -6 goes back to state 2; then -7 ends the flow with sendResult false and another current
        // MIDlet.
        press(canvas, -6, 2);
        canvas.keyPressed(-7);
        payment.join();
        assertFalse(LTSMS.sendResult);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
