import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn with a bitmap font: the font image is a grid with one cell per entry of the
 * character map, each cell as high as the font and as wide as the image divided by the columns.
 */
public class Util_2 {

    /**
     * Draws texto with its top at y. With Graphics.HCENTER the measured text is centred on x,
     * otherwise it starts at x. Characters missing from the map are skipped. When restaurarClip is
     * true the clip in force before the call is set again at the end.
     */
    public static void drawString(Graphics g, int x, int y, int anchor, Image fuente, String texto,
            int[] anchos, char[][] mapa, int alto, boolean restaurarClip) {
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int columnas = mapa[0].length;
        // A 260-pixel font image with 26 columns has 10-pixel cells.
        int anchoCelda = fuente.getWidth() / columnas;

        // The first pass measures the text so HCENTER can move x before drawing; 51 pixels of text
        // start 25 left of x.
        int[] celdas = new int[texto.length()];
        int total = 0;
        for (int i = 0; i < texto.length(); i++) {
            celdas[i] = Busca_Caracter(mapa, texto.charAt(i));
            if (celdas[i] >= 0)
                total += anchos[celdas[i]];
        }
        // Only HCENTER is read from anchor; any other flag draws from x.
        if ((anchor & Graphics.HCENTER) != 0)
            x -= total / 2;

        for (int i = 0; i < celdas.length; i++) {
            if (celdas[i] < 0)
                continue;
            int fila = celdas[i] / columnas;
            int columna = celdas[i] % columnas;
            // The caller's clip is set again before each character, since clipRect only narrows
            // and each cell would otherwise be cut by the one before.
            g.setClip(clipX, clipY, clipW, clipH);
            g.clipRect(x, y, anchos[celdas[i]], alto);
            g.drawImage(fuente, x - columna * anchoCelda, y - fila * alto, Graphics.TOP | Graphics.LEFT);
            x += anchos[celdas[i]];
        }
        // When false, the clip is left on the last drawn character's cell.
        if (restaurarClip)
            g.setClip(clipX, clipY, clipW, clipH);
    }

    // Cell of c in the map as fila*columnas+columna, or -1 when the map does not hold it.
    static int Busca_Caracter(char[][] mapa, char c) {
        // '\0' never matches, so empty map cells are never drawn. The number uses the row's own
        // length, which matches drawString only when every row is as long as the first.
        for (int fila = 0; fila < mapa.length; fila++)
            for (int columna = 0; columna < mapa[fila].length; columna++)
                if (mapa[fila][columna] == c && c != '\0')
                    return fila * mapa[fila].length + columna;
        return -1;
    }
}
