/*
 * Sends a message to the SÚKL eRecept service as a SOAP 1.1 request over HTTPS (client certificate
 * and trust store from the javax.net.ssl properties) and hands the first element of the reply's
 * SOAP Body to Reply.
 */
package connector;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSDLConnection {

    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Returns nothing: a connection failure ends in an error dialog, and a readable reply goes on
     * to Reply.
     */
    public static void sendXML(Identity doctor, String xml) {
        String reply;
        try {
            // A leading XML declaration, with any whitespace before it, is removed because it
            // cannot sit inside Body. For example, <?xml version="1.0"?><A/> becomes <A/> before
            // it is wrapped.
            String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS
                    + "\"><soap:Body>" + xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "") + "</soap:Body></soap:Envelope>";
            // The broker address must be an https URL. Any other scheme fails the cast and is
            // reported as a connection error.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(doctor.getBroker()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 sends the action header as an empty quoted string here.
            connection.setRequestProperty("SOAPAction", "\"\"");
            connection.setRequestProperty("Authorization", doctor.getAuthorization());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(envelope.getBytes(StandardCharsets.UTF_8));
            }
            // Chybová odpověď (SOAP Fault) přichází s HTTP 500
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // getErrorStream can return null when the error response has no body.
            if (in == null) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which stops the loop. With a non-empty
            // buffer it never returns 0.
            for (int read; (read = in.read(buffer)) > 0;) {
                data.write(buffer, 0, read);
            }
            in.close();
            reply = new String(data.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            FullReplyDialog.printSystemError("Nelze se spojit se serverem SÚKL", e.toString(), false);
            return;
        }

        // První element v těle SOAP odpovědi
        String body = "";
        try {
            // The parse is namespace-aware, so only a Body in the SOAP 1.1 namespace is found. Any
            // other envelope leaves body as "".
            NodeList bodies = XMLMessage.parse(reply).getElementsByTagNameNS(SOAP_NS, "Body");
            Node node = bodies.getLength() > 0 ? bodies.item(0).getFirstChild() : null;
            // Whitespace text nodes before the payload are skipped to reach the first element.
            while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
                node = node.getNextSibling();
            }
            if (node != null) {
                body = XMLMessage.toText(node);
            }
        } catch (Exception e) {
            // If the reply does not parse, the raw text is passed on. XMLMessage then fails on the
            // same text and reports it as invalid XML.
            body = reply;
        }
        // An empty body also fails to parse, so Reply is created only for a well-formed first
        // element.
        XMLMessage message = new XMLMessage("odpověď SÚKL", body);
        if (message.getValid()) {
            new Reply(message);
        }
    }
}
