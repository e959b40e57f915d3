import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 *The final class GameMIDlet extends MIDlet.
 */
public final class GameMIDlet extends MIDlet
{
   //the display of this MIDlet.
   public Display display = null;
		     
   //the game canvas. 
   private GameScreen canvas = null; 
    

  /*
   * Core code for MIDlet lifecycle
   */      
   /*
    * called by the application manager to start the MIDlet
    * entry point of GameMIDlet.
    */
   public final void startApp() 
    { 
         //obtain a display object from the handset's implemention.
         display = Display.getDisplay(this); 
         
         //create the canvas if needed, start its thread and show it.
         //any exception is ignored.
         try
         {
            // The canvas is created once and kept across pause and resume, so game state survives
            // a pause. The loop thread is started on every call because pauseApp stops it.
            if (canvas == null) 
            canvas = new GameScreen(this);//creates a true new-instance of object canvas.
            canvas.startThread();
            // Showing the canvas comes after the thread start; any exception in this block is
            // swallowed and leaves the previous screen current. A canvas that is still current
            // is not shown again, as that would hide it and drop a running game to the menu.
            if (display.getCurrent() != canvas)
            display.setCurrent(canvas);
         }
         catch(Exception ex)         
         { 
         } 
   }

   //called when the MIDlet is paused: stops the thread and the music.
   public final void pauseApp() 
    {
      canvas.stopThread();
      canvas.stopMusic();
    }
	
    /*
    * called by the application manager to end the MIDlet's execution.
    * the void destroyApp(boolean) method is used to notify the elimination 
    * of a MIDlet application. 
    */
    public final void destroyApp(boolean unconditional)
    { 
      // The unconditional flag is ignored; destruction always proceeds.
      exitApp();//exit the application
    }
    
    /**
     *this method is used to exit the application.
     */ 
    public final void exitApp() 
    { 
      // Only tells the application manager the MIDlet has ended; threads and music are not stopped
      // here.
      notifyDestroyed(); 
    } 

}//end of the GameMIDlet class
