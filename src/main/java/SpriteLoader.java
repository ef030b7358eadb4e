import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Builds images from palette sprites: a .p resource holds RGB triples, a .d resource one palette
 * index per pixel, frame after frame.
 */
public final class SpriteLoader {

    /**
     * The bytes of a classpath resource, or null when it is missing or cannot be read.
     */
    public static byte[] readResource(String path) {
        InputStream input = path.getClass().getResourceAsStream(path);
        if (input == null) return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int data;
            while ((data = input.read()) != -1) bytes.write(data);
            input.close();
            return bytes.toByteArray();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * One frame of width x height pixels. Frames follow each other in data, and x, y move the
     * start inside the frame. Pixels whose index is transparentIndex stay transparent; -1 keeps
     * every pixel.
     */
    public static Image createSprites(int width, int height, int colorCount, byte[] data, byte[] palette, int transparentIndex, int frame, int x, int y) {

            // Palette triples to opaque ARGB
        int[] colors = new int[colorCount];
        for (int n = 0; n < colorCount; n++) {
            colors[n] = 0xff000000 | (palette[n * 3] & 0xff) << 16 | (palette[n * 3 + 1] & 0xff) << 8 | (palette[n * 3 + 2] & 0xff);
        }

        int start = frame * width * height + y * width + x;
        int[] pixels = new int[width * height];
        for (int n = 0; n < pixels.length; n++) {
            int index = data[start + n] & 0xff;
            pixels[n] = index == transparentIndex ? 0 : colors[index];
        }
        return Image.createRGBImage(pixels, width, height, true);
    }
}
