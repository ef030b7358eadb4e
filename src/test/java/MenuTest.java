/*
 * Drives the main menu with key presses and checks the game canvas's fields through Phone. All the
 * tests share one MIDlet started in the class setup and run in name order, each starting from
 * where the last one left the menu. The final test ends the MIDlet, so it must run last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.toMenu();
    }

    /**
     * Waits after each key until the selection bounce settles, so the next press is not taken
     * while the menu is still moving.
     */
    static void step(int key) throws Exception {
        Phone.press(key);
        Phone.waitUntil("bounce", () -> Phone.num("bounceOffset") == 0 && !Phone.flag("menuUp") && !Phone.flag("menuDown"), 3000);
    }

    @Test
    public void a_selectionMovesAndWrapsBothWays() throws Exception {
        assertEquals(6, ((String[]) Phone.get("menuItems")).length);
        // Pairs of key and expected item, starting from item 0: '2' wraps back to 5 and RIGHT
        // wraps on to 0; then '6', DOWN and '8' step forward while LEFT, '4' and UP step back,
        // ending on item 0, where menuTo in the later tests starts.
        int[][] keysAndItems = {{'2', 5}, {Phone.RIGHT, 0}, {'6', 1}, {Phone.DOWN, 2}, {'8', 3}, {Phone.LEFT, 2}, {'4', 1}, {Phone.UP, 0}};
        for (int[] keyAndItem : keysAndItems) {
            step(keyAndItem[0]);
            assertEquals("after key " + keyAndItem[0], keyAndItem[1], Phone.num("itemIndex"));
        }
    }

    @Test
    public void b_aboutShowsTheCreditsAndBackReturns() throws Exception {
        // open waits for screen 42 with the bottom panel at 0; back waits until the main menu has
        // settled again.
        Phone.open(4, 42);
        Phone.back();
    }

    @Test
    public void c_helpHasFivePagesWithTheirDemoBoards() throws Exception {
        Phone.open(2, 41);
        assertEquals(0, Phone.num("helpPage"));
        assertEquals("There are", ((String[]) Phone.get("dialogLines"))[0]);
        // '8' turns to the next page and sets the dialog lines to that page's text.
        Phone.press('8');
        assertEquals(1, Phone.num("helpPage"));
        assertEquals("The Thundering", ((String[]) Phone.get("dialogLines"))[0]);
        // The demo board of page 2 holds the scroll (6); after about 5 s the row is gone.
        Phone.waitUntil("page 2 board", () -> ((int[]) Phone.get("demoBoard"))[10] == 6, 2000);
        Phone.waitUntil("page 2 result", () -> ((int[]) Phone.get("demoBoard"))[10] == -1, 8000);
        // DOWN also turns a page, so together with three '8' presses it goes from page 1 to page
        // 4, the last.
        Phone.press(Phone.DOWN);
        Phone.press('8');
        Phone.press('8');
        Phone.press('8');
        assertEquals(4, Phone.num("helpPage"));
        assertEquals("key configuration:", ((String[]) Phone.get("dialogLines"))[0]);
        // '2' turns one page back.
        Phone.press('2');
        assertEquals(3, Phone.num("helpPage"));
        // Page index 3 has its own demo board, with 8 at cell 13.
        Phone.waitUntil("page 4 board", () -> ((int[]) Phone.get("demoBoard"))[13] == 8, 2000);
        Phone.back();
    }

    @Test
    public void d_scoresShowTheBestAndTheLastScore() throws Exception {
        // Inserts through the canvas's board into its scoreTable; 40 becomes the best and 25,
        // inserted last, the last label, which holds only if no higher score was saved earlier in
        // this run.
        Object board = Phone.get("scoreBoard");
        Phone.invoke(board, "insertScore", 40, Phone.get("scoreTable"));
        Phone.invoke(board, "insertScore", 25, Phone.get("scoreTable"));
        Phone.open(1, 50);
        assertArrayEquals(new String[] {"40", "25"}, (String[]) Phone.read(board, "labels"));
        Phone.back();
    }

    @Test
    public void e_quitAsksFirstAndNoReturnsToTheMenu() throws Exception {
        // menuTo presses '8' from the item the help test left selected until it reaches item 5.
        Phone.menuTo(5);
        Phone.press('5');
        Phone.waitUntil("quit dialog", () -> Phone.num("dialogSize") == 122, 3000);
        // RIGHT_SOFT answers no to the quit dialog.
        Phone.press(Phone.RIGHT_SOFT);
        // The dialog counts as gone only once its size is back to 0 and the top scroll is back at
        // 156.
        Phone.waitUntil("dialog closed", () -> Phone.num("dialogSize") == 0 && Phone.num("topPanelY") == 156, 3000);
        assertFalse(Phone.flag("promptOpen"));
        assertEquals(12, Phone.screen());
    }

    @Test
    public void f_quitYesShowsTheExitScreenThenEndsTheMidlet() throws Exception {
        // Starts on item 5, where the previous test left the selection.
        Phone.press('5');
        Phone.waitUntil("quit dialog", () -> Phone.num("dialogSize") == 122, 3000);
        // LEFT_SOFT answers yes.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil("exit screen", () -> Phone.screen() == 20, 3000);
        // The MIDlet is still current while the exit screen shows, and it ends within the
        // following 8 s.
        assertTrue(MIDletBridge.getCurrentMIDlet() == Phone.midlet);
        Phone.waitUntil("MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 8000);
        // Once it has ended, the emulator holds no context for it.
        assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
    }
}
