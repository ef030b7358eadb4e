/*
 * Checks startup in order. The first test checks the intro's counters and load progress after
 * Phone.start and that the game canvas is current; the second checks that the right soft key
 * chooses muted sound and then leads on through the title to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_introRunsWhileTheGameLoadsThenTheSplashShows() throws Exception {
        Phone.start();
        Class<?> intro = Phone.type("IntroCanvas");
        // The test expects these exact intro counts once start returns.
        assertEquals(18, intro.getField("landedCount").getInt(null));
        assertEquals(6, intro.getField("hitCount").getInt(null));
        assertEquals(1, Phone.num("logoVisible"));
        assertEquals(100, intro.getField("loadProgress").getInt(null));
        assertSame(Phone.canvas(), Phone.display().getCurrent());
    }

    @Test
    public void b_rightSoftKeyStartsMutedThenTitleThenMenu() throws Exception {
        // RIGHT_SOFT on the splash sets volume 0 and disables both the effects player and the
        // music player.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.num("volumeLevel"));
        assertFalse((Boolean) Phone.read(Phone.get("sfxPlayer"), "enabled"));
        assertFalse((Boolean) Phone.read(Phone.get("musicPlayer"), "enabled"));
        // This waits until squareGrowB reaches 24 or the screen has moved on from 10.
        Phone.waitUntil("covered", () -> Phone.num("squareGrowB") == 24 || Phone.screen() != 10, 3000);
        Phone.waitUntil("title settled", () -> Phone.screen() == 11 && Phone.num("scrollTarget") == 5, 10000);
        Phone.press('5');
        Phone.waitForMenu();
    }
}
