import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Bitmap-font renderer. A strip holds one equal-width cell per printable ASCII character, 32 to
// 126 in order; the cell height is the strip height.
final class TextRenderer {

    private Image strip;
    private int gap;

    final void setFont(Image strip, int gap) {
        this.strip = strip;
        this.gap = gap;
    }

    // Draws the text centred on x with its top at y, and leaves the clip as it found it.
    final void drawString(Graphics g, String text, int x, int y) {
        if (text == null || strip == null) {
            return;
        }
        // 95 cells cover codes 32..126. Integer division drops any leftover strip width.
        int cellWidth = strip.getWidth() / 95;
        int cellHeight = strip.getHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // n characters take n cells and n-1 gaps. Example: 3 characters, cell 6, gap 1 gives width
        // 20, so left = x - 10.
        int left = x - (text.length() * (cellWidth + gap) - gap) / 2;
        for (int i = 0; i < text.length(); i++) {
            int cell = text.charAt(i) - 32;
            int cellX = left + i * (cellWidth + gap);
            // Characters outside 32..126 are not drawn but still take their place.
            if (cell >= 0 && cell < 95) {
                // clipRect can only narrow a clip, so the caller's clip is restored before each
                // cell is cut out.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(cellX, y, cellWidth, cellHeight);
                // Shifts the strip left so the wanted cell lands at cellX.
                g.drawImage(strip, cellX - cell * cellWidth, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
