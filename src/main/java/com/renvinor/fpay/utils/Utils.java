package com.renvinor.fpay.utils;

import com.renvinor.fpay.log.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class Utils
{

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Collects each run of text that starts just after a delimiter and runs up to endChar or the
     * end of the string; text outside such runs is skipped.
     */
    public static String[] splitString(String source, char delimeter, char endChar)
    {
        Vector parts = new Vector();
        int len = source.length();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < len; i++)
        {
            if (source.charAt(i) == delimeter)
            {
                // Skips the delimiter itself, so it never lands in the part.
                i++;
                for (; i<len && source.charAt(i) != endChar; i++)
                {
                    buffer.append(source.charAt(i));
                }
                parts.addElement(buffer.toString());
                buffer = new StringBuffer();
                // Steps past endChar; with the loop's own i++ the character right after endChar is
                // never tested as a delimiter, so "[a][b]" gives only "a".
                i++;
            }
        }
        String[] strings = new String[parts.size()];
        parts.copyInto(strings);
        return strings;
    }

    /**
     * Load XML document from specified URL
     *
     * @param url must point to valid XML
     * @return return null if fails, else xml kdom document
     */
    public static Document loadXmlDoc(String url)
    {
        // Returns null on any I/O or XML parse failure; the stream and connection are closed in
        // every case.
        Log.debug("loading XML from " + url);
        HttpConnection c = null;
        InputStream is = null;
        try
        {
            c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(HttpConnection.GET);
            is = c.openInputStream();

            Document doc = new Document();
            KXmlParser parser = new KXmlParser();
            parser.setInput(new InputStreamReader(is));
            doc.parse(parser);
            return doc;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
                if (c != null)
                {
                    c.close();
                }
            }
            catch (IOException ignore)
            {
            }
        }
        return null;
    }

    public static String getTagValue(String str, Document doc)
    {
        // Reads the text of the first child of the first element named str under the document's
        // first child; throws if any of these is absent.
        return ((Node) ((Element) doc.getChild(0)).getElement(null,str).getChild(0)).getText(0);
    }

    public static String asHex(byte[] hash)
    {
        char[] buf = new char[hash.length * 2];
        for (int i = 0, x = 0; i < hash.length; i++)
        {
            // Unsigned shift then mask yields the high nibble even for negative bytes, e.g. 0xAB
            // gives "ab".
            buf[x++] = HEX_DIGITS[(hash[i] >>> 4) & 0xf];
            buf[x++] = HEX_DIGITS[hash[i] & 0xf];
        }
        return new String(buf);
    }

    /**
     * Reads the stream to its end, always closes it, and returns the text trimmed; a null stream
     * gives "".
     */
    public static String loadStreamToString(InputStream is) throws IOException
    {
        if (is != null)
        {
            StringBuffer srcFileStringBuffer = new StringBuffer();
            try
            {
                DataInputStream dataInputStream = new DataInputStream(is);
                while (true)
                {
                    byte[] readBuffer = new byte[1000];
                    int readByte = dataInputStream.read(readBuffer);
                    if (readByte < 0)
                    {
                        break;
                    }
                    // Decodes each chunk on its own with the platform charset, so a multi-byte
                    // character split across two reads may decode wrongly.
                    srcFileStringBuffer.append(new String(readBuffer, 0, readByte));
                }
            }
            finally
            {
                is.close();
            }
            return srcFileStringBuffer.toString().trim();
        }
        else
        {
            return "";
        }
    }
}
