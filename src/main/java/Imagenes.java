import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation strip: frames of equal width side by side in one image.
 */
public class Imagenes {

    public Image Aux_Image;

    public Imagenes(Image imagen) {
        Aux_Image = imagen;
    }

    /**
     * Draws frame number frame (1 for the first) of the strip with its top left corner at x, y.
     */
    public void paint(Graphics g, int frame, int x, int y, int altoFrame, int anchoFrame) {
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();

        // clipRect only narrows, so the frame stays inside any clip the caller set.
        g.clipRect(x, y, anchoFrame, altoFrame);
        // Frame 3 of 40-pixel frames is drawn from x - 80.
        g.drawImage(Aux_Image, x - (frame - 1) * anchoFrame, y, Graphics.TOP | Graphics.LEFT);
        // The clip is restored so later drawing is not limited to this frame.
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
