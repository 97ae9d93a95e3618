/*
 * An XML message (a request loaded from a file or a reply of the SÚKL service) together with what
 * the connector needs to know about it: its root element, whether it is a SOAP fault or carries a
 * warning, and the fault or warning code and description.
 */
package connector;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLMessage {

    private final String message;
    private Document doc;
    private boolean valid;

    public XMLMessage(String name, String xml) {
        this.message = xml;
        try {
            this.doc = parse(xml);
            this.valid = true;
        } catch (Exception e) {
            this.valid = false;
            FullReplyDialog.printSystemError("Zpráva " + name + " není platné XML", e.toString(), false);
        }
    }

    // Parsování XML stejně jako ve FullReplyDialog
    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setNamespaceAware(true);
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbFactory.newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
    }

    // Text uzlu XML bez deklarace (podepsaná zpráva, tělo odpovědi SÚKL)
    static String toText(Node node) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    // Text prvního elementu daného jména v dokumentu, "" pokud neexistuje
    private static String getText(String tag, Document document) {
        NodeList list = document.getElementsByTagNameNS("*", tag);
        return list.getLength() > 0 ? list.item(0).getTextContent() : "";
    }

    public static String getElementText(String tag, String xml) {
        try {
            return getText(tag, parse(xml));
        } catch (Exception e) {
            return "";
        }
    }

    public boolean getValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }

    public String getRootElement() {
        return doc.getDocumentElement().getLocalName();
    }

    // SOAP Fault
    public boolean getFault() {
        return getRootElement().equals("Fault");
    }

    public boolean getWarning() {
        return doc.getElementsByTagNameNS("*", "Varovani").getLength() > 0;
    }

    public String getFaultNumber() {
        String number = getText("Kod", doc);
        return number.isEmpty() && getFault() ? getText("faultcode", doc) : number;
    }

    public String getFaultDescription() {
        String description = getText("Popis", doc);
        return description.isEmpty() && getFault() ? getText("faultstring", doc) : description;
    }

    // Název dotazu, na který zpráva odpovídá
    public String getReplyTo() {
        return getRootElement().replace("Odpoved", "Dotaz");
    }
}
