/*
 * MIDlet lifecycle entry point: the first startApp call launches the game canvas, later calls
 * resume it, and every call makes the canvas the current display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet{
	public static MainMidlet instance=null;
	public static boolean destroyed=false;
	public static boolean started= false;
	public MainMidlet(){
		instance=this;
	}
	public final void startApp(){
		if (!started){
			// first launch: record the start time and run the initial state changes
			GameCanvas.startTime=System.currentTimeMillis();
			GameCanvas.launch(-1);
			GameCanvas.launch(-1);
			GameCanvas.launch(-2);
			started=true;
		}else{
			// On a later start, such as a resume after pauseApp, the canvas is notified instead of
			// relaunched.
			GameCanvas.instance.showNotify();
		}
		Display.getDisplay(this).setCurrent(GameCanvas.instance);			
	}
	public final void pauseApp(){
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional){
		destroyed=true;
		notifyDestroyed();
	}
}
