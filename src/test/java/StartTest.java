import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void introLoadsTheGameAndOpensTheMenu() throws Exception {
        Phone.start();
        assertEquals(100, Phone.type("IntroCanvas").getField("loadProgress").getInt(null));
        Phone.toMenu();
    }
}
