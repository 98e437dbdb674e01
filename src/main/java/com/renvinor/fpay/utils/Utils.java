/*
 * Static helpers that read the phone's country from the microedition.locale property and name it
 * from a packed code table, pull delimited parts out of a string, fetch a URL over HTTP and parse
 * it with kXML into a kDOM Document, read a nested tag's text from such a document, hex-encode
 * bytes, and read a whole stream into a trimmed string. The methods share no mutable state, since
 * the only fields are two constant tables, and none of them calls another, so they can be used in
 * any order.
 */
package com.renvinor.fpay.utils;

import com.renvinor.fpay.log.Log;

import java.io.ByteArrayOutputStream;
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

    /**
     * Lower-case hex digits indexed by nibble value 0 to 15, read by asHex.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /** ISO 3166-1 alpha-2 codes with their English names, each as ";CODE=Name". */
    private static final String COUNTRY_NAMES =
        ";AD=Andorra;AE=United Arab Emirates;AF=Afghanistan;AG=Antigua and Barbuda;AI=Anguilla"
        + ";AL=Albania;AM=Armenia;AO=Angola;AQ=Antarctica;AR=Argentina;AS=American Samoa;AT=Austria"
        + ";AU=Australia;AW=Aruba;AX=Aland Islands;AZ=Azerbaijan;BA=Bosnia and Herzegovina"
        + ";BB=Barbados;BD=Bangladesh;BE=Belgium;BF=Burkina Faso;BG=Bulgaria;BH=Bahrain;BI=Burundi"
        + ";BJ=Benin;BL=Saint Barthelemy;BM=Bermuda;BN=Brunei Darussalam;BO=Bolivia"
        + ";BQ=Bonaire, Sint Eustatius and Saba;BR=Brazil;BS=Bahamas;BT=Bhutan;BV=Bouvet Island"
        + ";BW=Botswana;BY=Belarus;BZ=Belize;CA=Canada;CC=Cocos (Keeling) Islands"
        + ";CD=Congo, Democratic Republic of the;CF=Central African Republic;CG=Congo"
        + ";CH=Switzerland;CI=Cote d'Ivoire;CK=Cook Islands;CL=Chile;CM=Cameroon;CN=China"
        + ";CO=Colombia;CR=Costa Rica;CU=Cuba;CV=Cabo Verde;CW=Curacao;CX=Christmas Island"
        + ";CY=Cyprus;CZ=Czechia;DE=Germany;DJ=Djibouti;DK=Denmark;DM=Dominica"
        + ";DO=Dominican Republic;DZ=Algeria;EC=Ecuador;EE=Estonia;EG=Egypt;EH=Western Sahara"
        + ";ER=Eritrea;ES=Spain;ET=Ethiopia;FI=Finland;FJ=Fiji;FK=Falkland Islands;FM=Micronesia"
        + ";FO=Faroe Islands;FR=France;GA=Gabon;GB=United Kingdom;GD=Grenada;GE=Georgia"
        + ";GF=French Guiana;GG=Guernsey;GH=Ghana;GI=Gibraltar;GL=Greenland;GM=Gambia;GN=Guinea"
        + ";GP=Guadeloupe;GQ=Equatorial Guinea;GR=Greece"
        + ";GS=South Georgia and the South Sandwich Islands;GT=Guatemala;GU=Guam;GW=Guinea-Bissau"
        + ";GY=Guyana;HK=Hong Kong;HM=Heard Island and McDonald Islands;HN=Honduras;HR=Croatia"
        + ";HT=Haiti;HU=Hungary;ID=Indonesia;IE=Ireland;IL=Israel;IM=Isle of Man;IN=India"
        + ";IO=British Indian Ocean Territory;IQ=Iraq;IR=Iran;IS=Iceland;IT=Italy;JE=Jersey"
        + ";JM=Jamaica;JO=Jordan;JP=Japan;KE=Kenya;KG=Kyrgyzstan;KH=Cambodia;KI=Kiribati;KM=Comoros"
        + ";KN=Saint Kitts and Nevis;KP=North Korea;KR=South Korea;KW=Kuwait;KY=Cayman Islands"
        + ";KZ=Kazakhstan;LA=Laos;LB=Lebanon;LC=Saint Lucia;LI=Liechtenstein;LK=Sri Lanka"
        + ";LR=Liberia;LS=Lesotho;LT=Lithuania;LU=Luxembourg;LV=Latvia;LY=Libya;MA=Morocco"
        + ";MC=Monaco;MD=Moldova;ME=Montenegro;MF=Saint Martin;MG=Madagascar;MH=Marshall Islands"
        + ";MK=North Macedonia;ML=Mali;MM=Myanmar;MN=Mongolia;MO=Macao;MP=Northern Mariana Islands"
        + ";MQ=Martinique;MR=Mauritania;MS=Montserrat;MT=Malta;MU=Mauritius;MV=Maldives;MW=Malawi"
        + ";MX=Mexico;MY=Malaysia;MZ=Mozambique;NA=Namibia;NC=New Caledonia;NE=Niger"
        + ";NF=Norfolk Island;NG=Nigeria;NI=Nicaragua;NL=Netherlands;NO=Norway;NP=Nepal;NR=Nauru"
        + ";NU=Niue;NZ=New Zealand;OM=Oman;PA=Panama;PE=Peru;PF=French Polynesia"
        + ";PG=Papua New Guinea;PH=Philippines;PK=Pakistan;PL=Poland;PM=Saint Pierre and Miquelon"
        + ";PN=Pitcairn;PR=Puerto Rico;PS=Palestine;PT=Portugal;PW=Palau;PY=Paraguay;QA=Qatar"
        + ";RE=Reunion;RO=Romania;RS=Serbia;RU=Russia;RW=Rwanda;SA=Saudi Arabia;SB=Solomon Islands"
        + ";SC=Seychelles;SD=Sudan;SE=Sweden;SG=Singapore;SH=Saint Helena;SI=Slovenia"
        + ";SJ=Svalbard and Jan Mayen;SK=Slovakia;SL=Sierra Leone;SM=San Marino;SN=Senegal"
        + ";SO=Somalia;SR=Suriname;SS=South Sudan;ST=Sao Tome and Principe;SV=El Salvador"
        + ";SX=Sint Maarten;SY=Syria;SZ=Eswatini;TC=Turks and Caicos Islands;TD=Chad"
        + ";TF=French Southern Territories;TG=Togo;TH=Thailand;TJ=Tajikistan;TK=Tokelau"
        + ";TL=Timor-Leste;TM=Turkmenistan;TN=Tunisia;TO=Tonga;TR=Turkey;TT=Trinidad and Tobago"
        + ";TV=Tuvalu;TW=Taiwan;TZ=Tanzania;UA=Ukraine;UG=Uganda"
        + ";UM=United States Minor Outlying Islands;US=United States;UY=Uruguay;UZ=Uzbekistan"
        + ";VA=Holy See;VC=Saint Vincent and the Grenadines;VE=Venezuela;VG=British Virgin Islands"
        + ";VI=U.S. Virgin Islands;VN=Viet Nam;VU=Vanuatu;WF=Wallis and Futuna;WS=Samoa;YE=Yemen"
        + ";YT=Mayotte;ZA=South Africa;ZM=Zambia;ZW=Zimbabwe;";

    /**
     * The phone's two-letter country, upper case, from microedition.locale ("fi-FI" or "fi_FI"),
     * or "" when the locale names none.
     */
    public static String getCountryCode()
    {
        // Only a locale shaped ll-CC or ll_CC yields a country: "fi-FI" gives "FI", while a bare
        // "en", a missing property or "eng-GB" (separator at index 3) give "". Anything after
        // index 5, such as a variant, is ignored.
        String locale = System.getProperty("microedition.locale");
        if (locale != null && locale.length() >= 5 && (locale.charAt(2) == '-' || locale.charAt(2) == '_'))
        {
            return locale.substring(3, 5).toUpperCase();
        }
        return "";
    }

    /**
     * The English name of an ISO 3166-1 alpha-2 code in upper case, or null when it is not known.
     */
    public static String getCountryRealName(String code)
    {
        // The leading ';' and trailing '=' anchor the match to a whole code, so a fragment of a
        // name or a longer code never matches; an empty or lower-case code finds nothing and gives
        // null.
        int at = COUNTRY_NAMES.indexOf(";" + code + "=");
        if (at < 0)
        {
            return null;
        }
        // Skips the ';', the code and the '=': for "FI" the name starts four characters after the
        // match and runs to the next ';', which the table's trailing ';' provides even for the
        // last entry, ZW.
        int start = at + code.length() + 2;
        return COUNTRY_NAMES.substring(start, COUNTRY_NAMES.indexOf(';', start));
    }

    /**
     * Returns the text after each delimiter up to the next endChar or the end of the string,
     * dropping text outside such spans: "a[x]b[yz]" with '[' and ']' gives {"x", "yz"}. A
     * delimiter inside a span is copied, so "[a[b]" gives {"a[b"}; a delimiter as the last
     * character adds "", and an empty source gives an empty array.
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
                // Steps past the delimiter; once the inner loop stops on endChar, the outer
                // increment steps past that too, so neither marker lands in a part.
                i++;
                for (; i<len && source.charAt(i) != endChar; i++)
                {
                    buffer.append(source.charAt(i));
                }
                parts.addElement(buffer.toString());
                buffer = new StringBuffer();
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
        Log.debug("loading XML from " + url);
        HttpConnection c = null;
        InputStream is = null;
        try
        {
            // Only IOException and XmlPullParserException become a null result; any other
            // exception, such as a failed cast when the URL's scheme does not give an
            // HttpConnection, reaches the caller.
            c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(HttpConnection.GET);
            is = c.openInputStream();

            Document doc = new Document();
            KXmlParser parser = new KXmlParser();
            // The reader decodes with the platform's default character encoding, and the whole
            // response is parsed before the document is returned.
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
            // Runs after the return in the try as well, so the stream and then the connection are
            // closed whether parsing ends or fails; a close failure is swallowed.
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
        // Searches only the direct children of the document's first child for the first element
        // named str, expects that element's first child to be an element too, and returns the
        // first child text of that inner element: for <r><price><v>42</v></price></r> and "price"
        // it gives "42". Text placed directly inside the named element makes the cast to Node
        // fail.
        return ((Node) ((Element) doc.getChild(0)).getElement(null,str).getChild(0)).getText(0);
    }

    public static String asHex(byte[] hash)
    {
        // Two characters per byte, high nibble first. The mask after >>> drops the sign extension:
        // byte -1 shifts to 0x0fffffff, masks to 15, and encodes as "ff"; byte 10 gives "0a"; an
        // empty array gives "".
        char[] buf = new char[hash.length * 2];
        for (int i = 0, x = 0; i < hash.length; i++)
        {
            buf[x++] = HEX_DIGITS[(hash[i] >>> 4) & 0xf];
            buf[x++] = HEX_DIGITS[hash[i] & 0xf];
        }
        return new String(buf);
    }

    public static String loadStreamToString(InputStream is) throws IOException
    {
        // A null stream yields "" instead of an exception.
        if (is != null)
        {
            ByteArrayOutputStream srcFileBytes = new ByteArrayOutputStream();
            try
            {
                DataInputStream dataInputStream = new DataInputStream(is);
                while (true)
                {
                    byte[] readBuffer = new byte[1000];
                    // read returns -1 only at end of stream and may return fewer than 1000 bytes,
                    // so only readByte bytes are copied.
                    int readByte = dataInputStream.read(readBuffer);
                    if (readByte < 0)
                    {
                        break;
                    }
                    srcFileBytes.write(readBuffer, 0, readByte);
                }
            }
            finally
            {
                // The caller's stream is closed here whether reading ends normally or throws.
                is.close();
            }
            // Decoded once, with the platform charset, so a character split across two reads
            // comes out whole.
            return new String(srcFileBytes.toByteArray()).trim();
        }
        else
        {
            return "";
        }
    }
}
