/*
 * Application entry point: the first startApp creates the display and the Game, and every startApp
 * restarts it. pauseApp only sets Game.paused, and destroyApp releases the game's resources before
 * notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class msmiiplay extends MIDlet  
{   
    public static Game game = null;
    public static Display display;
	public static boolean closeRequested;

	public final void startApp() throws MIDletStateChangeException    
	{ 
        // startApp is called again on each resume, so the Game is created only once.
        if (game == null)
        {
            display = Display.getDisplay(this);
            game = new Game(this);
        }
        game.restart();
    }
      
    public final void pauseApp()
    {
        Game.paused = true;
    }
    public final void destroyApp(boolean unconditional)
    {

        if (game != null)
        {
            Game.releaseResources();
            game = null;
        }
        this.notifyDestroyed();


    }
    
    public msmiiplay()
    {
		closeRequested = false;
   }
}
