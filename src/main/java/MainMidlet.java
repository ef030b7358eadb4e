/*
 * Acts as the MIDlet entry point. The constructor builds the intro canvas, loads the text lines,
 * creates the OK and Back commands from them, and fetches the display. The first startApp runs the
 * intro thread and shows the intro canvas. commandAction handles the name and code form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet implements CommandListener {

      // State
   public boolean firstStart = true;
   
      // Display
   public Display display;
   public IntroCanvas introCanvas;
   public GameCanvas gameCanvas;
   
      // Commands
   public Command okCommand;
   public Command backCommand;

      // Text boxes
   public TextField nameField;
   public TextField codeField;
   
      // Player Data
   public String playerName;
   public String playerCode;
  
  public MainMidlet() {

    playerName = "";
    playerCode = "";
    introCanvas = new IntroCanvas(this);
    GameCanvas.texts = GameCanvas.loadLines("/myText.txt");
    // Command labels come from the loaded text lines, so the texts must load before these commands
    // are built.
    backCommand = new Command(GameCanvas.texts[1], Command.BACK, 1);
    okCommand = new Command(GameCanvas.texts[6], Command.OK, 1);
    display = Display.getDisplay(this);
  }
    public void startApp() throws MIDletStateChangeException {
                
        // startApp runs again after each pause; the flag makes the intro thread start only once.
        if (firstStart) {
            firstStart = false;
        
                // Start Intro Canvas Animator
            introCanvas.animThread = new Thread(introCanvas);
            introCanvas.animThread.start();
            display.setCurrent(introCanvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        try {
            // gameCanvas stays null until the intro builds it, so the exception from an early exit
            // is swallowed.
            gameCanvas.timer.cancel();
        }
        catch (Exception e) {}
        System.gc();
    }
    
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
                // Don't store data
            gameCanvas.menuOpen = false;
            gameCanvas.goToScreen(12);
        }
        else if (c == okCommand) {
                // Store name and code
            gameCanvas.menuOpen = false;
            playerName = nameField.getString();
            playerCode = codeField.getString();
            // A blank name returns before the display is switched, leaving the form on screen.
            if (playerName.trim().equals("")) return;
            
            GameCanvas.nameReady = true;
            GameCanvas.codeReady = true;
            // Setting both the position and the target to 182 leaves no distance between them.
            GameCanvas.slideTarget = 182;
            GameCanvas.bottomPanelY = GameCanvas.slideTarget;
            gameCanvas.goToScreen(81);
        }
        else return;

            // Return to Game
        display.setCurrent(gameCanvas);
    }
}
