import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.toMenu();
    }

    static int musicState() throws Exception {
        return ((Player[]) Phone.read(Phone.get("musicPlayer"), "players"))[0].getState();
    }

    /** Which tone sounds the Nokia tone device is playing. */
    static boolean[] tonesPlaying() throws Exception {
        Object[] sounds = (Object[]) Phone.read(Phone.get("sfxPlayer"), "sounds");
        boolean[] playing = new boolean[sounds.length];
        for (int n = 0; n < sounds.length; n++) playing[n] = (Integer) Phone.read(sounds[n], "state") == 0;
        return playing;
    }

    static boolean enabled(String player) throws Exception {
        return (Boolean) Phone.read(Phone.get(player), "enabled");
    }

    @Test
    public void a_musicFromMidiAndTonesFromSoundDatStopEachOther() throws Exception {
        assertEquals("MidiPlayer", Phone.get("musicPlayer").getClass().getName());
        assertEquals(Player.STARTED, musicState());
        byte[][] tones = (byte[][]) Phone.type("SoundPlayer").getField("soundData").get(null);
        assertEquals(8, tones.length);
        assertArrayEquals(new byte[] {0x02, 0x4a, 0x3a, 0x51, (byte) 0x85, (byte) 0xe5, (byte) 0x95, (byte) 0xb0, 0x04}, tones[0]);
        Phone.open(3, 70);
        Phone.press('6');
        assertEquals(Player.PREFETCHED, musicState());
        assertArrayEquals(new boolean[] {false, false, false, false, false, false, false, true}, tonesPlaying());
    }

    @Test
    public void b_volumeRunsFromZeroToFourAndZeroMutesBothPlayers() throws Exception {
        assertEquals(3, Phone.num("volumeLevel"));
        Phone.press(Phone.RIGHT);
        Phone.press('6');
        assertEquals(4, Phone.num("volumeLevel"));
        for (int n = 0; n < 5; n++) Phone.press(n % 2 == 0 ? '4' : Phone.LEFT);
        assertEquals(0, Phone.num("volumeLevel"));
        assertFalse(enabled("sfxPlayer"));
        assertFalse(enabled("musicPlayer"));
        Phone.press('6');
        assertTrue(enabled("sfxPlayer") && enabled("musicPlayer"));
    }

    @Test
    public void c_selectTogglesVibration() throws Exception {
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.num("menuIndex"));
        assertEquals(0, Phone.num("vibrateOn"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.num("vibrateOn"));
        Phone.press('5');
        assertEquals(0, Phone.num("vibrateOn"));
        Phone.press('2');
        assertEquals(0, Phone.num("menuIndex"));
    }

    /** The box that a glyph sheet's colour covers on the screen: left, top, right, bottom. */
    static int[] box(int colour) throws Exception {
        int[] pixels = new int[176 * 208];
        ((Image) Phone.get("bufferImage")).getRGB(pixels, 0, 176, 0, 0, 176, 208);
        int[] box = {176, 208, -1, -1};
        for (int n = 0; n < pixels.length; n++) {
            if ((pixels[n] & 0xffffff) == colour) {
                box[0] = Math.min(box[0], n % 176);
                box[1] = Math.min(box[1], n / 176);
                box[2] = Math.max(box[2], n % 176);
                box[3] = Math.max(box[3], n / 176);
            }
        }
        return box;
    }

    static void waitForBox(int colour, int... expected) throws Exception {
        Phone.waitUntil("text at " + java.util.Arrays.toString(expected) + ", not " + java.util.Arrays.toString(box(colour)), () -> java.util.Arrays.equals(expected, box(colour)), 3000);
    }

    @Test
    public void d_textIsDrawnFromTheGlyphSheetsInFourSizes() throws Exception {
        // Large, centred on x 88: "options" is 67 px of advances, the last cell 14 px wide.
        waitForBox(0x000078, 55, 38, 125, 56);
        // Medium primary sheet, left at x 17: "volume" is six 8 px advances and a 10 px cell.
        waitForBox(0x960000, 17, 88, 66, 102);
        // Medium alternate sheet: "vibration" at x 17 and "on" at x 120.
        waitForBox(0x3c3c3c, 17, 123, 137, 137);
        // Small, centred lines from y 148 to 176.
        int[] small = box(0x141414);
        assertEquals(148, small[1]);
        assertEquals(176, small[3]);
        Phone.back();
        // On the main menu the selected item is clipped to the top scroll, 23 px from y 160.
        int[] item = box(0x960000);
        assertTrue(item[1] >= 158 && item[3] <= 184);
    }

    @Test
    public void e_withoutTheMediaApiOnlyTheTonePlayerStopsAndPlays() throws Exception {
        // initPlayers makes no music player on a phone without the media API.
        Phone.field("musicPlayer").set(null, null);
        Phone.open(3, 70);
        Phone.press('6');
        assertEquals(2, Phone.num("volumeLevel"));
        assertTrue(tonesPlaying()[7]);
    }
}
