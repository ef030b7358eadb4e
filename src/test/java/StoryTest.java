/*
 * Runs story and tutorial screens in one game that is brought to the menu once. The three cases
 * are paging through the story, a level played without the tutorial, and the tutorial's tips
 * through level one into the shop and the next level. Tests read the first dialogue line to tell
 * which text is showing. Test b goes back to the menu through the pause menu so that test c can
 * open a screen from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.toMenu();
    }

    static String firstLine() throws Exception {
        return ((String[]) Phone.get("dialogLines"))[0];
    }

    @Test
    public void a_storyPagesUpAndDownAndBackReturns() throws Exception {
        Phone.open(0, 60);
        assertEquals("Magic was a common", firstLine());
        // Each pair is a key and the scrollY it should give: '8' and DOWN move 120 further down
        // and stop at -240, while '2' and UP move back toward 0 and stop there.
        int[][] keysAndScroll = {{'8', -120}, {Phone.DOWN, -240}, {'8', -240}, {'2', -120}, {Phone.UP, 0}, {'2', 0}};
        for (int[] keyAndScroll : keysAndScroll) {
            Phone.press(keyAndScroll[0]);
            assertEquals(keyAndScroll[1], Phone.num("scrollY"));
        }
        Phone.back();
    }

    /** Grabs in column 2 and throws into column 3, making a group of three. */
    static void grabAndClear() throws Exception {
        Phone.set("moveCount", 1);
        Phone.set("spawnPending", false);
        // Column 2 holds a 1 over a 0 and column 3 holds 0s at cells 3 and 11; starting from the
        // cursor's column 3, '4' moves left and '5' grabs the 0 at cell 10.
        Phone.layBoard(3, 0, 11, 0, 2, 1, 10, 0);
        Phone.press('4');
        Phone.press('5');
    }

    @Test
    public void b_withoutTheTutorialNoTipShows() throws Exception {
        Phone.play();
        grabAndClear();
        assertFalse(Phone.flag("messageShown"));
        // Throwing into column 3 makes three 0s there, and cell 3 then clears.
        Phone.press('6');
        Phone.press('5');
        Phone.waitUntil("clear", () -> Phone.board()[3] == -1, 2000);
        assertFalse(Phone.flag("messageShown"));
        // Back to the menu through the pause menu.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press('8');
        Phone.press('5');
        // The test waits for dialogSize to reach 122 before it confirms.
        Phone.waitUntil("dialog", () -> Phone.num("dialogSize") == 122, 3000);
        Phone.press('5');
        Phone.waitForMenu();
    }

    @Test
    public void c_theTutorialShowsItsTipsThroughTheFirstLevel() throws Exception {
        Phone.open(0, 60);
        // LEFT_SOFT on this screen brings up a prompt, and '5' accepts it, which starts the level
        // with a tip on landing.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil("prompt", () -> Phone.num("dialogSize") == 122, 3000);
        Phone.press('5');
        Phone.waitUntil("tip on landing", () -> Phone.screen() == 90 && Phone.flag("messageShown"), 10000);
        assertEquals("Move left/right using", firstLine());
        Phone.press('5');
        while (Phone.flag("dialogueActive") || !Phone.flag("dropReady")) Phone.press(Phone.FIRE);
        grabAndClear();
        assertTrue(Phone.flag("messageShown"));
        // Grabbing shows a tip, and pressing '5' to throw dismisses it.
        assertEquals("Press 5 again to", firstLine());
        Phone.press('5');
        assertFalse(Phone.flag("messageShown"));
        Phone.press('6');
        Phone.press('5');
        Phone.waitUntil("tip after the first clear", () -> Phone.flag("messageShown"), 2000);
        assertEquals("Try banishing several", firstLine());
        Phone.press('5');
        // A score of 200 and a move counter of 89 end the level; the next tip expected after the
        // shop is for key 1.
        Phone.set("score", 200);
        Phone.set("moveCount", 89);
        Phone.waitUntil("shop", () -> Phone.flag("inShop") && Phone.num("bottomPanelY") == 0, 10000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("tip on the next landing", () -> Phone.flag("messageShown"), 10000);
        assertEquals("Key 1 to use Thundering", firstLine());
    }
}
