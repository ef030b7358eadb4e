/*
 * Plays an intro animation while the game loads, then hands over to the game screen. The
 * constructor loads the logo and six enemy images into GameCanvas statics. run places 18 enemies
 * in three rows of six, drops them into formation, jiggles the formation until the logo appears,
 * and then flies them off until six front-row enemies have landed. It then starts a loader thread
 * that repaints the progress bar and builds the GameCanvas. When advanceProgress has pushed
 * loadProgress to 100, the loader thread switches to screen 10.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class IntroCanvas extends FullCanvas implements Runnable {
   
      // Timing
   public boolean running = true;
   public boolean loading = true;
   /**
    * Raised by 20 per advanceProgress call, so five calls reach 100; paint uses it as the bar
    * width in pixels.
    */
   public static int loadProgress = 0;
   
   /**
    * Static counters used by run: landedCount counts enemies that reached their row, phaseCounter
    * times each pause in ticks, and hitCount counts front-row enemies that landed at 178.
    */
   public static int landedCount = 0;
   public static int phaseCounter = 0;
   public static int hitCount = 0;
   
      // Game enemy members
   public int enemyX[] = new int[18];
   public int enemyY[] = new int[18];
   public int enemyType[] = new int[18];
   public int enemyRange[] = new int[18];
   public int enemyMode[] = new int[18];
   public int enemyTargetY[] = new int[18];
   public int enemyCounter[] = new int[18];
   public int enemyFalling[] = new int[18];
   
      // Reference to MIDlet
   public MainMidlet midlet;
   public Thread animThread;

   public IntroCanvas(MainMidlet midlet) {

        // Get reference to MIDlet
    this.midlet = midlet;

    try {
        GameCanvas.finalPosterImage = GameCanvas.loadImage("/CompanyLogo.i");

        for (int i = 0; i < 6; i++) {
            GameCanvas.monsterImages[i] = GameCanvas.loadImage("/Enemy0" + (i + 1) + ".i");
        }
        
        // Each enemy image stacks four animation frames vertically, so a cell is one quarter of
        // its height.
        GameCanvas.cellW = GameCanvas.monsterImages[0].getWidth();
        GameCanvas.cellH = GameCanvas.monsterImages[0].getHeight() / 4;
    } catch (Exception e) {
            System.out.println("logo image not found\n" + e);
    }
   }

   public final void paint(Graphics graphics) {

      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, getWidth(), getHeight());
         // Draw logo 
      if (GameCanvas.logoVisible == 1)
	graphics.drawImage(GameCanvas.finalPosterImage, getWidth() / 2,
        getHeight() / 2 + (GameCanvas.finalPosterImage.getHeight() / 2),
        Graphics.HCENTER | Graphics.BOTTOM);
      for (int n = 0; n < 18; n++) {
	 GameCanvas.drawCell(graphics, enemyX[n], enemyY[n], enemyType[n], GameCanvas.cellFrame);
      }
      graphics.setColor(155, 155, 155);
      // The bar starts 50 pixels left of centre and grows to 100 pixels wide at full progress.
      graphics.fillRect(getWidth() / 2 - 50, getHeight() - 10, loadProgress, 2);
   }

   public final void run() {

      int rowOffsetY = 0;
      int enemyInitialX = 0;
        
      // Rows of six: enemies 0–5 get target Y 114 and mode 0, 6–11 get 96, and 12–17 get 78. In
      // the back rows, odd n gives mode 2 (drifts right) and even n gives mode 1 (drifts left).
      // Columns sit at x 34, 52, … 124.
      for (int n = 0; n < 18; n++) {
            // Determine enemy's formation starting coords
	 if (n <= 5) {
            rowOffsetY = 0;
            enemyInitialX = n;
            enemyMode[n] = 0;
	 }
        else if (n > 5 && n < 12) {
            rowOffsetY = 18;
            enemyInitialX = n - 6;
            enemyMode[n] = n % 2 + 1;
        }
        else if (n >= 12) {
            rowOffsetY = 36;
            enemyInitialX = n - 12;
            enemyMode[n] = n % 2 + 1;
        }
        // Type 0–5 picks one of the six loaded images; range 0–68 is how far above its row the
        // enemy rises before falling.
        enemyType[n] = Math.abs(GameCanvas.random.nextInt() % 6);
        enemyX[n] = 34 + (enemyInitialX * 18);
        // Every enemy starts at least 30 pixels above the top, randomly staggered so they arrive
        // on different ticks.
        enemyY[n] = -30 - enemyTargetY[n] * 2 - Math.abs(GameCanvas.random.nextInt() % 100);
        enemyTargetY[n] = (114 - rowOffsetY);
        enemyRange[n] = Math.abs(GameCanvas.random.nextInt() % 69);
        enemyFalling[n] = 0;
        enemyCounter[n] = 0;
      }
      while (running) {
	 GameCanvas.tick();
         // Drop phase: each enemy falls 30 pixels per tick, clamped to its row, and is counted
         // once on landing, while the frame alternates between 0 and 1.
         if (landedCount < 18) {
            for (int i = 0; i < 18; i++) {
                if (enemyY[i] < enemyTargetY[i]) {
                    enemyY[i] = enemyY[i] + 30;
                    if (enemyY[i] > enemyTargetY[i])
                        enemyY[i] = enemyTargetY[i];
                    if (enemyY[i] == enemyTargetY[i])
                        landedCount++;
                }
            }
            if (GameCanvas.cellFrame == 0)
                GameCanvas.cellFrame = 1;
            else
                GameCanvas.cellFrame = 0;
         }
         else {
            // The formation moves one step by shiftDir and then reverses, jiggling in place; after
            // 12 ticks the logo is shown.
            if (GameCanvas.logoVisible == 0) {
               for (int i = 0; i < 18; i++)
                  enemyX[i] = enemyX[i] + GameCanvas.shiftDir;
               GameCanvas.shiftDir = -GameCanvas.shiftDir;
               phaseCounter++;
               if (phaseCounter > 12) {
                  GameCanvas.shiftDir = 1;
                  phaseCounter = 12;
               }
               if (phaseCounter == 12)
                  GameCanvas.logoVisible = 1;
            }
            else {
               // Back rows drift sideways 5 pixels per tick while rising and falling. Front-row
               // enemies stop at 178, each landing restarting the pause counter.
               GameCanvas.cellFrame = 2;
               for (int n2 = 0; n2 < 18; n2++) {
		  switch (enemyMode[n2]) {
                     case 1:
			enemyX[n2] -= 5;
			moveEnemy(n2);
			break;

                     case 2:
			enemyX[n2] += 5;
			moveEnemy(n2);
			break;

                     case 0:
			if (enemyY[n2] < 178) {
                            moveEnemy(n2);
                            if (enemyY[n2] > 178) {
				enemyY[n2] = 178;				
				phaseCounter = 0;
                                hitCount++;
                            }
			}
			break;
                  }
               }
            }
            // After all six front-row enemies land, the loop ends once 13 more ticks have passed.
            if (hitCount == 6) {
               GameCanvas.cellFrame = 3;
               phaseCounter++;
               if (phaseCounter > 12) {
                  phaseCounter = 0;
                  running = false;
               }
            }
         }
	 // 83 ms per tick gives about 12 frames per second.
	 GameCanvas.sleep(83);
	 repaint();
      }
          // Until loading is complete...
      animThread = new Thread() {
	
          public final void run() {

              // Relies on midlet.gameCanvas having been assigned by the time loadProgress reaches
              // 100.
              while (loading) {
                  
                  if (loadProgress >= 100) {
                            loading = false;
                            midlet.gameCanvas.goToScreen(10);
                   }
                    GameCanvas.sleep(83);
                    repaint();
                    serviceRepaints();
              }
          }
      };
      animThread.start();
      // Built on this thread after the loader thread starts, so the progress bar keeps repainting
      // while it is constructed.
      midlet.gameCanvas = new GameCanvas(midlet);
      System.gc();
      repaint();
    }
   
      // Move enemy up until it passes its range, then down
   private void moveEnemy(int i) {
       // Rises 10 pixels per call until above its row minus its range, then falls 15 per call. For
       // example, with row 114 and range 40 it turns once y drops below 74.
       if (enemyFalling[i] == 0)
      enemyY[i] = enemyY[i] - 10;
      else
      enemyY[i] = enemyY[i] + 15;
      if (enemyY[i] < enemyTargetY[i] - enemyRange[i])
      enemyFalling[i] = 1;
   }
   
public static void advanceProgress(){
	loadProgress += 20;
}
}
