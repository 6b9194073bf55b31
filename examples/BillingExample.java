import com.garsario.channel.LTSMS;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** How a game asks the SMS billing library for payment: its screen comes back once paid, else the MIDlet ends. */
public class BillingExample extends MIDlet
{
    private final Canvas screen = new Canvas()
    {
        protected void paint(Graphics g)
        {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.drawString("Paid: the game goes on", 10, 10, Graphics.TOP | Graphics.LEFT);
        }
    };

    protected void startApp()
    {
        Display.getDisplay(this).setCurrent(screen);
        // sendSMS waits until the payment is done: call it off the system's thread
        new Thread()
        {
            public void run()
            {
                LTSMS.sendSMS(BillingExample.this, screen);
            }
        }.start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
