/*
 * Starts the application: the constructor runs GameInit.init once, and each startApp call ends the
 * app unless LTSMS.sendSMS succeeds, then shows the one shared Game canvas.
 */
import com.garsario.channel.LTSMS;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
	public static Game canvas;
	public static CMIDlet instance;
	
	//초기화
	public CMIDlet()
	{
		instance = this;
		GameInit.init();
	}

	//SMS 결제에 실패하면 종료
	public final void startApp() 
	{
		if(!LTSMS.sendSMS(this))
		{
			notifyDestroyed();
			return;
		}

		// The canvas is built only once and reused, so a later startApp shows the same Game.
		if(canvas == null)
		{
			canvas = new Game();  //실질적인 게임 구동 진입
		}

		Display.getDisplay(instance).setCurrent(canvas);
	}

	public final void pauseApp() 
	{
	}
	
	public final void destroyApp(boolean unconditional)
	{
		instance.notifyDestroyed();
		instance = null;
		canvas = null;
	}
}
