/*
 * Draws strings using bitmap fonts stored in four sprite-sheet images, each laid out 10 glyph
 * cells per row. drawText clips to the full 176x208 screen and hands off to drawTextClipped.
 * drawTextClipped lowercases the text and sums per-character advance widths from glyphWidth to
 * justify it. For each character it finds the cell with charIndex, then draws the whole sheet
 * offset so that only that cell shows through a one-cell clip. The static highlightIndex is shared
 * by every animated medium-font call and moves one character per call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   
    // Fonts
    public static Image smallFont;
    public static Image mediumFont;
    public static Image mediumFontAlt;
    public static Image largeFont;
    
    /**
     * Cell sizes in the sheets: a glyph's cell is found by multiplying its column and row by
     * these, while the pen advances only by the narrower glyphWidth value.
     */
    public static int smallCharWidth = 9;
    public static int smallCharHeight = 9;
    public static int mediumCharWidth = 10;
    public static int mediumCharHeight = 15;
    public static int largeCharWidth = 14;
    public static int largeCharHeight = 19;
    
    /**
     * Position of the character drawn from the primary medium sheet while animating; it runs from
     * 0 to the text length, and the value equal to the length highlights no character.
     */
    public static int highlightIndex = 0;

    static {
        // Sheets load once when the class is first used; a failed load is swallowed, leaving that
        // sheet and any later ones null.
        try {
            smallFont = Image.createImage("/SmallChars.i");
            mediumFont = Image.createImage("/MediumChars.i");
            mediumFontAlt = Image.createImage("/MediumChars2.i");
            largeFont = Image.createImage("/LargeChars.i");
        }
        catch (Exception e) {}
    }
    
        // Returns the character's cell index in the font image (10 cells per row)
    private static int charIndex(char c) {
            // Alphabet characters...
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a';
        
            // Numbers
        if (c >= '1' && c <= '9') return 26 + c - '1';
        // Digits 1 to 9 take cells 26 to 34, and zero plus punctuation follow from cell 35 in this
        // string's order, so '0' is cell 35 and ':' is cell 36, which sits in row 3, column 6.
        return 35 + "0:-()./&'@!,?#* ".indexOf(c);
    }
    
        // Font size 1 is small, 2 and 4 are medium, anything else is large
    private static int glyphWidth(char c, int fontSize) {
       
        // Advance widths in pixels, narrower than the cells, so text is proportionally spaced. The
        // lists hold lowercase letters, which is why drawTextClipped lowercases first. The first
        // list that matches wins.
        if (fontSize == 1) {
            if ("@".indexOf(c) != -1) return 9;
            if ("q".indexOf(c) != -1) return 8;
            if ("[] ".indexOf(c) != -1) return 4;
            if ("i1:.'!,".indexOf(c) != -1) return 3;
            if (" ".indexOf(c) != -1) return 6;
            return 7;
        }
        
        if (fontSize == 2 || fontSize == 4) {
            if (":.',".indexOf(c) != -1) return 5;
            if ("i[]!".indexOf(c) != -1) return 6;
            if ("1".indexOf(c) != -1) return 7;
            if ("4&*#".indexOf(c) != -1) return 9;
            if ("@".indexOf(c) != -1) return 10;
            return 8;            
        }
        
        // Large font, used for any size other than 1, 2 and 4; characters in no list advance 9
        // pixels.
        if ("mv@".indexOf(c) != -1) return 14;
        if ("t".indexOf(c) != -1) return 13;
        if ("ahrwxz&*".indexOf(c) != -1) return 12;
        if ("n/#".indexOf(c) != -1) return 11;
        if ("cefgkloqs40".indexOf(c) != -1) return 10;
        if ("bj38*".indexOf(c) != -1) return 8;
        if ("[]".indexOf(c) != -1) return 6;       
        if ("1:,".indexOf(c) != -1) return 5;
        if ("i.'!".indexOf(c) != -1) return 4;
        return 9;
    }
    
    public static void drawText(String text, int x, int y, int fontSize, int justifyMode, int animation) {
        // The clip spans the whole screen, so characters are cut only at the screen edges.
        drawTextClipped(text, x, y, fontSize, justifyMode, animation, 0, 0, 176, 208);           
    }
    
    
    /**
     * Drawing stops at the first character whose pen reaches the right or bottom screen edge.
     * Afterwards the clip is reset to the full screen so that later drawing is not restricted.
     */
    public static void drawTextClipped(String text, int x, int y, int fontSize, int justifyMode, int animation, int clipX, int clipY, int clipWidth, int clipHeight) {
        
            // Put text to lower case
        text = text.toLowerCase();
            // Justify modes: 0 left, 1 centre, otherwise right (2 shifts one pixel left)
        if (justifyMode == 2) x--;

            // Length of text to be drawn
        int drawingLength = 0;
        // py never changes, so every character is drawn on one line at y.
        int x0 = x;
        int y0 = y;
        
            // Find length of text
        int length = text.length();
        
            // Increment count for highlight
        if (animation == 1 && fontSize == 2) {
            // Advances once per call, so the highlight steps along the text each time the caller
            // redraws it, wrapping to 0 after passing the length.
            highlightIndex++;
            if (highlightIndex > length) highlightIndex = 0;
        }
        
        // The total width is needed before drawing so that centre and right justification can move
        // the start point. For example, medium "ab" is 8+8=16 pixels, so centred on x=88 it starts
        // at 80.
        for (int n = 0; n < length; n++)
            drawingLength += glyphWidth(text.charAt(n), fontSize);
        
        int px = x0;
        int py = y0;
        
            // Determine x offset when justifying text
        if (justifyMode != 0) {
            if (justifyMode == 1) px -= drawingLength / 2;
            else px -= drawingLength;
        }

            // Next pixel x
        int deltaX = px;
        int index = 0;
        
            // Draw each character
        for (int i = 0; i < length; i++) {
            
                // Select character
            index = BitmapFont.charIndex(text.charAt(i));
            int charLength = glyphWidth(text.charAt(i), fontSize);
            
                // Determine row of text
            int startY = index / 10;
            
                // Determine cropped area top/left coords
            int croppedX = (px >= clipX ? px : clipX);
            // The clip origin is the later of the pen position and the clip rectangle's edge, so a
            // glyph starting left of or above the clip is cut on that side.
            int croppedY = (py >= clipY ? py : clipY);
                        
                // Clipped text should not feature characters beyond screen
            if (px >= 176 || py >= 208) break;
                                 
                // Small font
            if (fontSize == 1) {
                                
                    // Determine cropped area width/height
                int croppedWidth = (px + smallCharWidth > clipX + clipWidth ?
                    (clipX + clipWidth - px > clipWidth ? clipWidth : clipX + clipWidth - px) :
                    (px < clipX ? px + smallCharWidth - clipX : smallCharWidth)
                );
                
                // Width and height follow the same rule. When the cell runs past the clip's far
                // edge, it shrinks to the space left, capped at the clip size. When it starts
                // before the near edge, the overhang is removed. For example, with the full-screen
                // clip and px 170, a 9-pixel small cell is cut to 176-170=6.
                int croppedHeight = (py + smallCharHeight > clipY + clipHeight ? 
                    (clipY + clipHeight - py > clipHeight ? clipHeight : clipY + clipHeight - py) :
                    (py < clipY ? py + smallCharHeight - clipY : smallCharHeight)
                );
                
                    // Set cropped area
                GameCanvas.graphics.setClip(croppedX, croppedY, croppedWidth, croppedHeight);
                
                        // Draw character
                GameCanvas.graphics.drawImage(smallFont, px - (index - 10 * startY) * smallCharWidth, y - startY * smallCharHeight, Graphics.LEFT | Graphics.TOP);
            }
            
                // Large font
            else if (fontSize != 2 && fontSize != 4) {

                    // Determine cropped area width/height
                int croppedWidth = (px + largeCharWidth > clipX + clipWidth ?
                    (clipX + clipWidth - px > clipWidth ? clipWidth : clipX + clipWidth - px) :
                    (px < clipX ? px + largeCharWidth - clipX : largeCharWidth)
                );
                
                // The sheet is drawn shifted left by column times cell width and up by row times
                // cell height, so the wanted cell lands at the pen. For example, cell 36 in the
                // 14x19 sheet shifts 84 left and 57 up.
                int croppedHeight = (py + largeCharHeight > clipY + clipHeight ? 
                    (clipY + clipHeight - py > clipHeight ? clipHeight : clipY + clipHeight - py) :
                    (py < clipY ? py + largeCharHeight - clipY : largeCharHeight)
                );
                
                    // Set cropped area
                GameCanvas.graphics.setClip(croppedX, croppedY, croppedWidth, croppedHeight);
                
                    // Draw character
                GameCanvas.graphics.drawImage(largeFont, px - (index - 10 * startY) * largeCharWidth, y - startY * largeCharHeight, Graphics.LEFT | Graphics.TOP);
            }
                // Medium font
            else {

                    // Determine cropped area width/height
                int croppedWidth = (px + mediumCharWidth > clipX + clipWidth ?
                    (clipX + clipWidth - px > clipWidth ? clipWidth : clipX + clipWidth - px) :
                    (px < clipX ? px + mediumCharWidth - clipX : mediumCharWidth)
                );
                
                int croppedHeight = (py + mediumCharHeight > clipY + clipHeight ? 
                    (clipY + clipHeight - py > clipHeight ? clipHeight : clipY + clipHeight - py) :
                    (py < clipY ? py + mediumCharHeight - clipY : mediumCharHeight)
                );
                
                    // Set cropped area
                GameCanvas.graphics.setClip(croppedX, croppedY, croppedWidth, croppedHeight);

                // Size 2 uses the primary sheet for every character when not animating, and only
                // for the highlighted one when animating; size 4 always uses the alternate sheet.
                if (fontSize == 2 && (animation == 0 || highlightIndex == i)) {
                        // Draw character in the primary medium font (highlight when animating)
                    GameCanvas.graphics.drawImage(mediumFont, px - (index - 10 * startY) * mediumCharWidth, y - startY * mediumCharHeight, Graphics.LEFT | Graphics.TOP);
                }
                else {
                        // Draw character
                    GameCanvas.graphics.drawImage(mediumFontAlt, px - (index - 10 * startY) * mediumCharWidth, y - startY * mediumCharHeight, Graphics.LEFT | Graphics.TOP);
                }
            }
            
                // Advance pen position
            px += charLength;
        }

            // Reset cropped area
        GameCanvas.graphics.setClip(0, 0, 176, 208);
    }
}
