/*
 * Checks the board's rules in one game that is started once. The cases are a throw that sets off a
 * combo, a throw that makes fewer than three, the periodic row push, and a loss from a throw that
 * reaches the bottom row. Each test lays its own board and forces the score or the move counter,
 * so only the game session carries over from one ordered test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The board's rules, played with keys on boards laid through the game's own fields.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.play();
    }

    /** Lays a board, grabs in one column and throws into another. */
    static void grabAndThrow(int from, int to, int... cellsAndColours) throws Exception {
        Phone.set("moveCount", 1);
        Phone.set("spawnPending", false);
        // The cursor is placed before the board is laid, so the grab happens in the chosen column.
        Phone.set("cursorColumn", from);
        Phone.layBoard(cellsAndColours);
        // A key press is sent only once inputEnabled is set.
        Phone.waitUntil("input", () -> Phone.flag("inputEnabled"), 1000);
        Phone.press('5');
        // A holdState of 1 confirms the grab before the cursor moves.
        assertEquals(1, Phone.num("holdState"));
        while (Phone.num("cursorColumn") > to) Phone.press('4');
        while (Phone.num("cursorColumn") < to) Phone.press('6');
        Phone.press('5');
    }

    @Test
    public void a_aGroupThatSlidesIntoPlaceClearsAsAComboForDoubleGold() throws Exception {
        Phone.set("score", 0);
        // Row 0: 0 0 _ ; row 1: 1 1 1; the 0 thrown into column 2 clears row 0, row 1 rises.
        grabAndThrow(5, 2, 0, 0, 1, 0, 8, 1, 9, 1, 10, 1, 5, 0, 6, 2);
        // The wait ends when cells 8 and 9 are empty and the score reaches 3 + 12 = 15.
        Phone.waitUntil("chain", () -> Phone.board()[8] == -1 && Phone.board()[9] == -1 && Phone.num("score") == 15, 3000);
        assertEquals(-1, Phone.board()[10]);
        // The thrown group pays 3 x 1, the combo of colour 1 pays 3 x 2 x 2.
        assertEquals(15, Phone.num("score"));
    }

    @Test
    public void b_fewerThanThreeStayAsTheThrownColour() throws Exception {
        Phone.set("score", 0);
        // The 0 grabbed from cell 5 lands at cell 10 under the 1 at cell 2, with no match of
        // three, so nothing clears and no gold is paid.
        grabAndThrow(5, 2, 2, 1, 3, 0, 5, 0, 6, 1);
        Phone.waitUntil("shot resolved", () -> Phone.num("shotPending") == 0 && Phone.board()[10] == 0, 2000);
        assertEquals(1, Phone.board()[2]);
        assertEquals(-1, Phone.board()[5]);
        assertEquals(0, Phone.num("score"));
    }

    @Test
    public void c_aRowIsPushedEveryStepLimitMoves() throws Exception {
        // Row 0 holds cell % 3.
        Phone.layBoard(0, 0, 1, 1, 2, 2, 3, 0, 4, 1, 5, 2, 6, 0, 7, 1);
        Phone.set("moveCount", 8);
        Phone.set("spawnPending", false);
        // Even at move 9 no row has come in yet.
        Phone.waitUntil("move 9", () -> Phone.num("moveCount") == 9, 2000);
        assertEquals(-1, Phone.board()[8]);
        // At move 10 the laid row moves down into row 1 and a new row 0 comes in with colours from
        // 0 to 2.
        Phone.waitUntil("push", () -> Phone.num("moveCount") == 10 && Phone.board()[8] == 0, 2000);
        int[] board = Phone.board();
        for (int cell = 0; cell < 8; cell++) {
            assertEquals(cell % 3, board[8 + cell]);
            assertTrue(board[cell] >= 0 && board[cell] < 3);
        }
        assertEquals(-1, board[16]);
    }

    @Test
    public void d_aThrowIntoTheBottomRowLosesAtOnce() throws Exception {
        // Column 0 is filled in rows 0 to 6, so the 1 grabbed from cell 1 lands at cell 56 in row
        // 7, and the game is lost before the move counter reaches 90.
        grabAndThrow(1, 0, 0, 0, 8, 1, 16, 0, 24, 1, 32, 0, 40, 1, 48, 0, 1, 1);
        Phone.waitUntil("lost", () -> Phone.flag("gameLost"), 2000);
        assertEquals(1, Phone.board()[56]);
        assertTrue(Phone.num("moveCount") < 90);
    }
}
