/*
 * Pauses a running level and checks the pause menu, its settings panel, hiding the canvas, and the
 * two exits that ask first. The class setup goes to the main menu and starts a level. The tests
 * run in name order on that one MIDlet: the first three leave the level running, d returns to the
 * main menu, and e starts a new level before ending the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.toMenu();
        Phone.play();
    }

    /**
     * Pauses with LEFT_SOFT and waits until the pause panel has moved to y 0, so that later key
     * presses reach the pause menu.
     */
    static void pause() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitUntil("pause menu", () -> Phone.flag("paused") && Phone.num("bottomPanelY") == 0, 3000);
    }

    @Test
    public void a_leftSoftKeyPausesAndResumeGoesOn() throws Exception {
        pause();
        assertEquals(0, Phone.num("menuIndex"));
        // moveCount must stay frozen while the game is paused and grow again once it resumes.
        int moves = Phone.num("moveCount");
        Thread.sleep(1500);
        assertEquals(moves, Phone.num("moveCount"));
        // '5' on item 0 resumes.
        Phone.press('5');
        assertFalse(Phone.flag("paused"));
        Phone.waitUntil("a move", () -> Phone.num("moveCount") > moves, 3000);
    }

    @Test
    public void b_settingsSetTheVolumeAndBackReturnsToThePauseMenu() throws Exception {
        pause();
        // '8' then DOWN move the selection from 0 to 2, the item where '5' opens settings.
        Phone.press('8');
        Phone.press(Phone.DOWN);
        Phone.press('5');
        assertTrue(Phone.flag("settingsOpen"));
        // Inside settings, '4' lowers the volume to 1, and one row down '5' turns vibration on.
        Phone.press('4');
        assertEquals(1, Phone.num("volumeLevel"));
        Phone.press(Phone.DOWN);
        Phone.press('5');
        assertEquals(1, Phone.num("vibrateOn"));
        // The first RIGHT_SOFT only closes settings, keeping the pause menu on item 2; the second
        // one resumes.
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.flag("settingsOpen"));
        assertEquals(2, Phone.num("menuIndex"));
        assertTrue(Phone.flag("paused"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.flag("paused"));
    }

    @Test
    public void c_hidingTheCanvasDuringPlayPausesIt() throws Exception {
        // Kept here because Phone.canvas returns null while another screen is current, so the
        // paused flag below is read from this object rather than through Phone.flag.
        Object canvas = Phone.canvas();
        // Waits for the panels to be down at 182 before covering the canvas.
        Phone.waitUntil("panels down", () -> Phone.num("bottomPanelY") == 182, 3000);
        Phone.display().setCurrent(new Form("Call"));
        Phone.waitUntil("paused", () -> Phone.field("paused").getBoolean(canvas), 3000);
        Phone.display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
        // Showing the canvas again brings up the pause panel; RIGHT_SOFT then resumes.
        Phone.waitUntil("shown", () -> Phone.canvas() == canvas && Phone.num("bottomPanelY") == 0, 3000);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(Phone.flag("paused"));
    }

    @Test
    public void d_mainMenuAsksFirst() throws Exception {
        pause();
        // UP wraps from 0 to 3, '2' goes to 2, and UP goes to 1.
        Phone.press(Phone.UP);
        Phone.press('2');
        Phone.press(Phone.UP);
        assertEquals(1, Phone.num("menuIndex"));
        Phone.press('5');
        Phone.waitUntil("dialog", () -> Phone.num("dialogSize") == 122, 3000);
        // RIGHT_SOFT declines, leaving the game paused.
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(Phone.flag("paused"));
        Phone.waitUntil("dialog closed", () -> Phone.num("dialogSize") == 0, 3000);
        Phone.press('5');
        Phone.waitUntil("dialog", () -> Phone.num("dialogSize") == 122, 3000);
        // '5' now confirms, and the game returns to the settled main menu.
        Phone.press('5');
        Phone.waitForMenu();
    }

    @Test
    public void e_quitAsksFirstThenEndsTheMidlet() throws Exception {
        // d left the game on the main menu, so a new level is started first.
        Phone.play();
        pause();
        // UP from item 0 wraps to the last item, 3.
        Phone.press(Phone.UP);
        assertEquals(3, Phone.num("menuIndex"));
        Phone.press('5');
        Phone.waitUntil("dialog", () -> Phone.num("dialogSize") == 122, 3000);
        // '5' confirms the quit dialog; the exit screen shows before the MIDlet ends.
        Phone.press('5');
        Phone.waitUntil("exit screen", () -> Phone.screen() == 20, 3000);
        Phone.waitUntil("MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 8000);
    }
}
