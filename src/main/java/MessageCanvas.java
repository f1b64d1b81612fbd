/*
 * Shows one line of coloured text on a black full-screen canvas, centred horizontally with its
 * line vertically centred. showMessage stores the text and colour, requests a repaint, then waits
 * one millisecond on the canvas's own monitor before returning.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MessageCanvas extends Canvas {

    private String text;
    private int color;
    private Font  font;
    private int width, height, lineHeight;

    public final void paint(Graphics g) {
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(color);
        // The text is centred horizontally and one line sits vertically centred.
        g.drawString(text, width/2, (height - lineHeight)/2, Graphics.HCENTER | Graphics.TOP);
    }

    public final void showMessage(String s, int col) {
        text = s;
        color = col;
        repaint();
        try {
            synchronized (this){ this.wait(1); }
        } catch (Exception e) { }
    }

    public MessageCanvas() {
        //Set fullscreen mode
        setFullScreenMode(true);
        // The size is read once, after switching to full screen, so paint fills that area and
        // ignores later size changes.
        width = getWidth(); height = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        text = "null";
    }
}
