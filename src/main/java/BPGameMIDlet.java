/*
 * Starts the game: the constructor stores a static self-reference and shows the main canvas. The
 * start and pause methods do nothing, and destroying the app opens any pending link.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BPGameMIDlet extends MIDlet {
	Display display;
	MainCanvas mainCanvas = null;
	static BPGameMIDlet midlet;
    
	public BPGameMIDlet() {
		midlet = this;
        display = Display.getDisplay(this);
    	mainCanvas = new MainCanvas(this);
        display.setCurrent(mainCanvas);
    }
    
  
    public void startApp() 
    {
    }
    
    public void pauseApp() 
    {
    }
    
 
    public void destroyApp(boolean unconditional) 
    {
	    if ( MainCanvas.linkRequest != null )
	    {	
			try {
				platformRequest("http://"+MainCanvas.linkRequest);
			} catch (Exception e) { }
        } 
    }

}
