/*
 * Checks the sprite loader and the score board by calling them inside the MIDlet that the emulator
 * runs, through reflection, since their classes come from the MIDlet's class loader. A local HTTP
 * server answers the board's requests: a test sets the reply body in answer and reads back in
 * query what the board sent. The tests run in name order because the score tests share the record
 * store of one emulator run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * SpriteLoader and ScoreBoard, called as the game calls them inside the running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoaderTest {

    /**
     * Raw query string of the last request the server received; the handler overwrites it on every
     * call.
     */
    static String query;
    /**
     * Body the server sends for the next request; it must be set before any fetch, since the
     * handler encodes it as UTF-8 and sends its byte length as the content length.
     */
    static String answer;

    /** A score server on this machine, named to the MIDlet by its Score-Server attribute. */
    @BeforeClass
    public static void startGame() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the
        // Score-Server address.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/score", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            byte[] body = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // A one-line JAD handed to the emulator, so that the MIDlet's
        // getAppProperty("Score-Server") returns this server's /score URL.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        Files.write(jad.toPath(), ("Score-Server: http://localhost:" + server.getAddress().getPort() + "/score\n").getBytes("UTF-8"));
        Phone.start(jad.getPath());
    }

    /**
     * Runs the first public SpriteLoader method with the given name as a static call; it matches
     * by name only, which works because neither method used here is overloaded.
     */
    static Object sprites(String method, Object... args) throws Exception {
        Class<?> loader = Phone.type("SpriteLoader");
        for (java.lang.reflect.Method candidate : loader.getMethods()) {
            if (candidate.getName().equals(method)) return candidate.invoke(null, args);
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void a_readResourceGivesTheBytesOrNull() throws Exception {
        // A .p resource holds RGB triples, so 21 bytes are seven colours; a missing resource gives
        // null instead of throwing.
        assertEquals(21, ((byte[]) sprites("readResource", "/LRUD.p")).length);
        assertNull(sprites("readResource", "/missing.p"));
    }

    @Test
    public void b_createSpritesPicksTheFrameMapsThePaletteAndKeepsTheTransparentIndex() throws Exception {
        // The palette is red, green and blue for indices 0 to 2; data holds two 2x2 frames, and
        // frame 1 starts at byte 4 with indices 1, 2, 0, 1.
        byte[] palette = {(byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255};
        byte[] data = {0, 0, 0, 0, 1, 2, 0, 1};
        Image frame1 = (Image) sprites("createSprites", 2, 2, 3, data, palette, 0, 1, 0, 0);
        int[] pixels = new int[4];
        frame1.getRGB(pixels, 0, 2, 0, 0, 2, 2);
        // Index 0 is transparent, so the third pixel is 0 and the others are opaque green, blue
        // and green.
        assertArrayEquals(new int[] {0xff00ff00, 0xff0000ff, 0, 0xff00ff00}, pixels);
        Image opaque = (Image) sprites("createSprites", 2, 2, 3, data, palette, -1, 1, 0, 0);
        opaque.getRGB(pixels, 0, 2, 0, 0, 2, 2);
        // With -1 no index is transparent, so that pixel becomes opaque red.
        assertEquals(0xffff0000, pixels[2]);
    }

    /**
     * Each new board reads record 1 of the "scores" store in its constructor, so a second board
     * shows what the first one saved.
     */
    static Object newBoard() throws Exception {
        return Phone.type("ScoreBoard").getConstructor(Phone.type("MainMidlet")).newInstance(Phone.midlet);
    }

    @Test
    public void c_scoresAreKeptBestFirstWithTheBestAndLastLabelsAcrossBoards() throws Exception {
        Object board = newBoard();
        assertArrayEquals(new String[] {"0", "0"}, (String[]) Phone.read(board, "labels"));
        // Trace: 50 takes place 0 among five "0" rows, 120 goes above it, and 80 stops below 120,
        // giving 120, 80, 50, 0, 0; the last label is the last score inserted, not the best one.
        for (int score : new int[] {50, 120, 80}) Phone.invoke(board, "insertScore", score, Phone.read(board, "rows"));
        assertArrayEquals(new String[] {"120", "80"}, (String[]) Phone.read(board, "labels"));
        Object reopened = newBoard();
        assertArrayEquals(new String[] {"120", "80"}, (String[]) Phone.read(reopened, "labels"));
        String[][] rows = (String[][]) Phone.read(reopened, "rows");
        assertEquals(5, rows.length);
        String[] scores = new String[5];
        for (int n = 0; n < 5; n++) scores[n] = rows[n][1];
        assertArrayEquals(new String[] {"120", "80", "50", "0", "0"}, scores);
    }

    @Test
    public void d_fetchAsksTheScoreServerAndShowTakesItsTable() throws Exception {
        Object board = newBoard();
        // The trailing newline adds no empty row, because request keeps a leftover line only when
        // it is not empty.
        answer = "true|Sent\nann|300\nbob|120\n";
        String[][] reply = (String[][]) board.getClass().getMethod("fetch", int.class, int.class).invoke(board, 120, 5);
        // Name and code are empty here, so encode gives empty values.
        assertEquals("score=120&count=5&name=&code=", query);
        assertArrayEquals(new String[] {"true", "Sent"}, reply[0]);
        // show drops the status row, so the best label comes from ann's 300 and the last label is
        // the given 120.
        Phone.invoke(board, "show", "120", reply);
        assertArrayEquals(new String[] {"300", "120"}, (String[]) Phone.read(board, "labels"));
        assertArrayEquals(new String[] {"ann", "300"}, ((String[][]) Phone.read(board, "rows"))[0]);
        // There is no trailing newline here; the final line is still kept from the leftover
        // buffer.
        answer = "false|Name taken";
        reply = (String[][]) board.getClass().getMethod("fetch", String.class, String.class).invoke(board, "a b", "x1");
        // The space becomes %20: 0x100 | 0x20 gives hex 120, which is cut to 20; letters and
        // digits pass unchanged.
        assertEquals("name=a%20b&code=x1", query);
        assertArrayEquals(new String[] {"false", "Name taken"}, reply[0]);
    }
}
