/*
 * Builds receipt text in an in-memory buffer using fixed-width line formats, encodes it with
 * IBM850, or ISO-8859-1 when the platform lacks that charset, and sends the bytes over Bluetooth.
 * Callers fill the buffer through the print, feed and XML-loading methods, or restore it with
 * load, then call sendToPrinter; toString exposes the current text for saving.
 */
package fi.dallatra.ape.printer;

import android.util.Log;

import fi.dallatra.ape.bt.BluetoothService;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MTP40ReceiptFormatter extends ReceiptFormatter {
    private static final String TAG = "MTP40";
    /**
     * Left text is padded to 24 columns and right text right-aligned in 17, so a line spans 42
     * characters before the break; longer text is not cut.
     */
    final String FORMAT_LR = "%-24s %17s%n";  //!!! Tulosteen leveys epasuhteisilla kirjaimilla !!!
    final String FORMAT_L = "%s%n";
    final String UNDERLINE = "_________________________________________";

    private StringBuilder sb;
    private Charset charset;


    public MTP40ReceiptFormatter() {
        sb = new StringBuilder();

        try {
            charset = Charset.forName("IBM850");
            Log.d(TAG,"Charset: " + charset.displayName());
        } catch (UnsupportedCharsetException ucs) {
            // IBM850 not supported, fallback to ISO-8859-1
            Log.e(TAG,"Charset IBM850 not supported, fallback to ISO-8859-1");
            charset = Charset.forName("ISO-8859-1");
        }
    }


    @Override
    public void printL(String text) {
        sb.append(String.format(FORMAT_L, text));
    }


    @Override
    public void printLR(String text_left, String text_right) {
        sb.append(String.format(FORMAT_LR, text_left, text_right));
    }


    @Override
    public void printUnderline() {
        sb.append(UNDERLINE);
        sb.append('\n');
    }


    @Override
    public boolean isConnectedPrintable() {
        return true;
    }


    @Override
    public void sendToPrinter(BluetoothService btService) throws IOException {
        // A null service is silently ignored; the buffer is kept after sending, so a second call
        // sends the same receipt again.
        if (btService != null) {
            if (btService.isEndPointConnected()) {
                btService.send(sb.toString().getBytes(charset));
            }
            else {
                throw new IOException("BT endpoint is not connected");
            }
        }
    }


    @Override
    public void feed(int lines) {
        for (int i = 0; i < lines; i++) {
            // Each blank line holds a single space.
            sb.append(String.format(FORMAT_L, " "));
        }
    }


    @Override
    public String toString() {
        return sb.toString();
    }


    @Override
    public void load(String saveContent) {
        sb = new StringBuilder(saveContent);
    }


    // Loads lines from <Line> tags, each with an <L> and optional <R> part
    public void loadLineXml(Element rootElement) {
        try {
            // Matches Line elements at any depth below the root, in document order.
            NodeList lines = rootElement.getElementsByTagName("Line");
            for (int i = 0; i < lines.getLength(); i++) {
                Element line = (Element) lines.item(i);

                Log.d(TAG,"Line " + i + ": " + line.getTextContent());

                Node node_l = line.getElementsByTagName("L").item(0);
                Node node_r = line.getElementsByTagName("R").item(0);

                // A Line with an R part but no L part prints nothing.
                if ((node_l != null) && (node_r != null)) {
                    //LR
                    printLR(node_l.getTextContent(), node_r.getTextContent());
                }
                else if (node_l != null) {
                    //L
                    printL(node_l.getTextContent());
                }
            }
        }
        catch(Exception e) {
            // Any failure is written into the receipt text as the exception message instead of
            // being thrown.
            sb.append(e.getMessage());
        }
    }
}
