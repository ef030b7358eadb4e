/*
 * Plays one game through in a fixed order, and each test goes on from the state the previous one
 * left behind. The order is a clear by grab and throw, a forced win, the shop, the three items in
 * level 2, and then a loss, with the last two tests each losing again. NAME_ASCENDING ordering
 * turns the letter prefixes into that sequence, and the BeforeClass start, menu and play run once
 * for all of them. Game state is forced by writing fields through Phone.set and read back through
 * num, flag, get and board, while input goes through Phone.press.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game played through: a clear, a won level, the shop, items in level 2, a loss.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.play();
    }

    @Test
    public void a_grabAndThrowClearsAGroupOfThreeForGold() throws Exception {
        // This preamble comes before every laid board here: the move counter is set low and
        // spawnPending is cleared, and only then is the board laid.
        Phone.set("moveCount", 1);
        Phone.set("spawnPending", false);
        // layBoard takes cell and colour pairs with 8 cells to a row, so colour 0 goes to cells 0
        // and 8 and colour 1 goes to cells 1 and 9.
        Phone.layBoard(0, 0, 8, 0, 1, 1, 9, 0);
        assertEquals(3, Phone.num("cursorColumn"));
        Phone.press('4');
        Phone.press('4');
        assertEquals(1, Phone.num("cursorColumn"));
        // The grab in column 1 takes the lower piece, the 0 at cell 9, into heldColor, which
        // leaves cell 9 empty (-1).
        Phone.press('5');
        assertEquals(0, Phone.num("heldColor"));
        assertEquals(-1, Phone.board()[9]);
        // The held 0 is thrown into column 0 and lands under the 0s at cells 0 and 8, which makes
        // three at cells 0, 8 and 16; the colour 1 at cell 1 is not touched.
        Phone.press('4');
        Phone.press('5');
        Phone.waitUntil("clear", () -> Phone.board()[0] == -1 && Phone.board()[8] == -1 && Phone.board()[16] == -1, 2000);
        assertEquals(1, Phone.board()[1]);
        // Three pieces at 1 gold each give 3.
        assertEquals(3, Phone.num("score"));
    }

    @Test
    public void b_reachingTheTargetWinsAndOpensTheShop() throws Exception {
        // A score of 230 and a move counter of 89 force the level to end; the test then waits for
        // phase 2 and for the shop with its bottom panel at 0.
        Phone.set("score", 230);
        Phone.set("moveCount", 89);
        Phone.waitUntil("won level", () -> Phone.num("phase") == 2, 3000);
        Phone.waitUntil("shop", () -> Phone.flag("inShop") && Phone.num("bottomPanelY") == 0, 10000);
    }

    static String[] lines() throws Exception {
        return (String[]) Phone.get("dialogLines");
    }

    static int[] ints(String name) throws Exception {
        return (int[]) Phone.get(name);
    }

    @Test
    public void c_shopShowsItemsSellsThemAndStartsTheNextLevel() throws Exception {
        assertEquals("Thundering", lines()[1]);
        // Both '6' and RIGHT step to the next item; the second RIGHT wraps back to the first item,
        // Thundering, which costs 10, so buying it takes the score from 230 to 220.
        Phone.press('6');
        assertEquals("Viper's Elixir", lines()[1]);
        Phone.press(Phone.RIGHT);
        assertEquals("Blasphemous", lines()[1]);
        Phone.press(Phone.RIGHT);
        Phone.press('5');
        assertEquals(220, Phone.num("score"));
        assertEquals(1, ints("weaponReady")[0]);
        // Buying an item already owned changes nothing but the owned warning.
        Phone.press('5');
        assertEquals(220, Phone.num("score"));
        assertTrue(Phone.num("ownedWarning") >= 0);
        // '4' wraps from item 0 to item 2 and LEFT then goes to item 1, which costs 15, so with 14
        // gold FIRE fails and shows the gold warning.
        Phone.press('4');
        Phone.press(Phone.LEFT);
        assertEquals(1, Phone.num("selectedWeapon"));
        Phone.set("score", 14);
        Phone.press(Phone.FIRE);
        assertEquals(0, ints("weaponReady")[1]);
        assertTrue(Phone.num("goldWarning") >= 0);
        Phone.set("score", 100);
        // With 100 gold, LEFT_SOFT buys item 1 for 15 and '5' on item 2 buys it for 20: 100 - 15 -
        // 20 = 65.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT);
        Phone.press('5');
        assertEquals(65, Phone.num("score"));
        assertArrayEquals(new int[] {1, 1, 1}, ints("weaponReady"));
        // RIGHT_SOFT leaves the shop, and level 2 expects each item cost raised by 2 from 10, 15
        // and 20.
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.flag("inShop"));
        assertEquals(2, Phone.num("level"));
        assertArrayEquals(new int[] {12, 17, 22}, ints("weaponCost"));
        assertEquals(9, Phone.num("stepLimit"));
        assertEquals(420, Phone.num("targetScore"));
        assertEquals(3, Phone.num("colorCount"));
        Phone.waitUntil("level 2", () -> Phone.flag("dropReady"), 10000);
    }

    /**
     * Lays a board, presses an item key and waits until the effects settle; every board passed
     * here leaves cell 11 unset, and the wait requires it to still read -1.
     */
    static void fire(int key, int... cellsAndColours) throws Exception {
        Phone.set("moveCount", 1);
        Phone.set("spawnPending", false);
        Phone.layBoard(cellsAndColours);
        Phone.press(key);
        Phone.waitUntil("item used", () -> Phone.board()[11] == -1 && !Phone.flag("chainActive") && !Phone.flag("clearPending"), 2000);
    }

    @Test
    public void d_itemsClearARowAColourAndConvertAColour() throws Exception {
        // Row 0 alternates colours 0 and 1, and row 1 holds mixed colours in every cell but 11.
        int[] rows = {0, 0, 1, 1, 2, 0, 3, 1, 4, 0, 5, 1, 6, 0, 7, 1, 8, 1, 9, 0, 10, 1, 12, 1, 13, 0, 14, 1, 15, 0};
        // Key '1' empties row 1, cells 8 to 15, and leaves row 0 as laid.
        fire('1', rows);
        int[] board = Phone.board();
        for (int cell = 8; cell < 16; cell++) assertEquals(-1, board[cell]);
        for (int cell = 0; cell < 8; cell++) assertEquals(cell % 2, board[cell]);
        assertEquals(0, ints("weaponReady")[0]);

        // Key '2' removes colour 2, which sits at cells 2, 3, 9 and 13; the asserts expect the 0
        // laid at cell 10 and the 1 laid at cell 12 to end up at cells 2 and 4.
        fire('2', 0, 0, 1, 1, 2, 2, 3, 2, 8, 1, 9, 2, 10, 0, 12, 1, 13, 2);
        board = Phone.board();
        for (int cell = 0; cell < 64; cell++) assertTrue(board[cell] != 2);
        assertEquals(0, board[2]);
        assertEquals(1, board[4]);

        // Key '3' turns every colour-1 piece into one other colour, 0 or 2, which is read back
        // from cell 1.
        fire('3', rows);
        board = Phone.board();
        int converted = board[1];
        assertTrue(converted == 0 || converted == 2);
        for (int cell = 0; cell < 16; cell++) {
            // Because rows skips cell 11, cells after 11 map to pair cell - 1; for example cell 12
            // maps to pair 11, and rows[23] is 1, so cell 12 expects the converted colour.
            if (cell != 11) assertEquals(rows[2 * (cell < 11 ? cell : cell - 1) + 1] == 1 ? converted : 0, board[cell]);
        }
        assertArrayEquals(new int[] {0, 0, 0}, ints("weaponReady"));
    }

    /**
     * A score of 0 and a move counter of 89 force a loss; the closing text must then be up with
     * its panel at 0 before RIGHT_SOFT hides it.
     */
    static void loseAndReadTheClosingText() throws Exception {
        Phone.set("score", 0);
        Phone.set("moveCount", 89);
        Phone.waitUntil("lost", () -> Phone.flag("gameLost"), 3000);
        Phone.waitUntil("closing text", () -> Phone.flag("gameOverShown") && Phone.num("bottomPanelY") == 0, 8000);
        assertEquals("You have failed", lines()[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.flag("gameOverShown"));
    }

    @Test
    public void e_aLossShowsTheClosingTextThenLeftSoftKeyStartsLevelOne() throws Exception {
        loseAndReadTheClosingText();
        // After the closing text, LEFT_SOFT starts over at level 1 with 0 gold and the level-1
        // costs.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil("new game", () -> Phone.screen() == 90 && Phone.num("level") == 1 && !Phone.flag("gameLost"), 5000);
        assertEquals(0, Phone.num("score"));
        assertArrayEquals(new int[] {10, 15, 20}, ints("weaponCost"));
        Phone.throughDialogue();
    }

    @Test
    public void f_afterALossRightSoftKeyOpensTheScores() throws Exception {
        loseAndReadTheClosingText();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("scores", () -> Phone.screen() == 50, 3000);
        // The expected labels are the 230 forced before the win in test b, followed by 0.
        assertArrayEquals(new String[] {"230", "0"}, (String[]) Phone.read(Phone.get("scoreBoard"), "labels"));
    }
}
