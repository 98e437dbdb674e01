import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A UTF-8 text resource held as lines. Lines are numbered from 1, the first line of the file; the
 * whole file is kept, whatever its size.
 */
public class CTextBuffer {

    private Vector m_Lineas = new Vector();

    /**
     * Reads the stream to its end; strRecurso, the resource's name, is not needed for that.
     * iTamano and iLineas are the expected size in bytes and in lines: the buffers start at those
     * sizes and grow past them when the text is longer.
     */
    public void initialize(String strRecurso, InputStream is, int iTamano, int iLineas) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(iTamano);
        byte[] buffer = new byte[512];
        int leidos;
        while ((leidos = is.read(buffer)) >= 0)
            bytes.write(buffer, 0, leidos);

        String texto = new String(bytes.toByteArray(), "UTF-8");
        if (texto.length() > 0 && texto.charAt(0) == '\uFEFF')
            texto = texto.substring(1);

        m_Lineas = new Vector(iLineas);
        int inicio = 0;
        // A final newline adds no empty line, but blank lines inside the text are kept as "". For
        // example, "a\r\n\nb\n" gives "a", "" and "b". An empty stream gives no lines.
        while (inicio < texto.length()) {
            int fin = texto.indexOf('\n', inicio);
            if (fin < 0)
                fin = texto.length();
            String linea = texto.substring(inicio, fin);
            // Lines ending in CRLF lose the CR too.
            if (linea.endsWith("\r"))
                linea = linea.substring(0, linea.length() - 1);
            m_Lineas.addElement(linea);
            inicio = fin + 1;
        }
    }

    /**
     * Line n of the text, or null when the text has no line n.
     */
    public String getText(int n) {
        if (n < 1 || n > m_Lineas.size())
            return null;
        return (String) m_Lineas.elementAt(n - 1);
    }
}
