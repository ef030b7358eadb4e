import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.microemu.device.j2se.J2SEMutableImage;

// Scratch: not committed
public class Shots {
    static void shot(String name) throws Exception {
        J2SEMutableImage image = (J2SEMutableImage) Phone.get("bufferImage");
        BufferedImage copy = new BufferedImage(176, 208, BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image.getImage(), 0, 0, null);
        ImageIO.write(copy, "png", new File("/tmp/shots/" + name + ".png"));
    }
}
