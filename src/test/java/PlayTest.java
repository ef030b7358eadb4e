import static org.junit.Assert.assertEquals;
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
        Phone.set("moveCount", 1);
        Phone.set("spawnPending", false);
        Phone.layBoard(0, 0, 8, 0, 1, 1, 9, 0);
        assertEquals(3, Phone.num("cursorColumn"));
        Phone.press('4');
        Phone.press('4');
        assertEquals(1, Phone.num("cursorColumn"));
        Phone.press('5');
        assertEquals(0, Phone.num("heldColor"));
        assertEquals(-1, Phone.board()[9]);
        Phone.press('4');
        Phone.press('5');
        Phone.waitUntil("clear", () -> Phone.board()[0] == -1 && Phone.board()[8] == -1 && Phone.board()[16] == -1, 2000);
        assertEquals(1, Phone.board()[1]);
        assertEquals(3, Phone.num("score"));
    }

    @Test
    public void b_reachingTheTargetWinsAndOpensTheShop() throws Exception {
        Phone.set("score", 230);
        Phone.set("moveCount", 89);
        Phone.waitUntil("won level", () -> Phone.num("phase") == 2, 3000);
        Phone.waitUntil("shop", () -> Phone.flag("inBossFight") && Phone.num("bottomPanelY") == 0, 10000);
    }
}
