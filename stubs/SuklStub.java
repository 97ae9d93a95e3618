/*
 * Stand-in for the SÚKL eRecept web service, for trying and testing the connector on this machine
 * only; it is not the real service. SOAP 1.1 over HTTPS on 127.0.0.1 with a required client
 * certificate and Basic authorization; prescriptions are kept in memory.
 *
 * Run: java stubs/SuklStub.java <port> <login> <password> <server.p12> <server.p12 password>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SuklStub {

    static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String ERP_NS = "http://www.sukl.cz/erp/201704";
    static final Map<String, Element> PRESCRIPTIONS = new HashMap<>();
    static int lastId = 0;
    static String authorization;

    /** A request the service refuses: answered as a SOAP Fault. */
    static class Refusal extends Exception {
        final String code;

        Refusal(String code, String description) {
            super(description);
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        authorization = Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
        char[] passw = args[4].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[3])) {
            keys.load(in, passw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, passw);
        // Any valid client certificate is accepted, but one must be presented
        TrustManager clients = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                chain[0].checkValidity();
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), new TrustManager[]{clients}, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            public void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        server.createContext("/", SuklStub::handle);
        server.start();
        System.out.println("SÚKL stand-in listening on https://127.0.0.1:" + args[0] + "/");
    }

    static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        Document reply = newDocument();
        Element body = (Element) reply.appendChild(reply.createElementNS(SOAP_NS, "soap:Envelope"))
                .appendChild(reply.createElementNS(SOAP_NS, "soap:Body"));
        int status = 200;
        try {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            if (header == null || !header.matches("(?i)basic " + java.util.regex.Pattern.quote(authorization))) {
                throw new Refusal("ERR_AUTH", "Neplatné přihlašovací jméno nebo heslo");
            }
            Element request = firstElement(parse(exchange.getRequestBody()).getElementsByTagNameNS(SOAP_NS, "Body").item(0));
            if (request == null) {
                throw new Refusal("ERR_REQUEST", "Požadavek neobsahuje zprávu");
            }
            answer(request, body);
        } catch (Exception e) {
            // Odmítnutý požadavek nebo chyba zpracování - SOAP Fault
            status = 500;
            boolean refused = e instanceof Refusal;
            String text = refused ? e.getMessage() : e.toString();
            Element fault = add(body, SOAP_NS, "soap:Fault", null);
            add(fault, null, "faultcode", refused ? "soap:Client" : "soap:Server");
            add(fault, null, "faultstring", text);
            Element error = add(add(fault, null, "detail", null), ERP_NS, "Chyba", null);
            add(error, ERP_NS, "Kod", refused ? ((Refusal) e).code : "ERR_SERVER");
            add(error, ERP_NS, "Popis", text);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(reply), new StreamResult(out));
        } catch (Exception e) {
            throw new java.io.IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, out.size());
        try (OutputStream stream = exchange.getResponseBody()) {
            out.writeTo(stream);
        }
    }

    // Odpověď na jednotlivé dotazy
    static void answer(Element request, Element body) throws Exception {
        String root = request.getLocalName();
        String id = text(request, "ID_Dokladu");
        if (root.equals("VyhledaniPredpisuDotaz")) {
            // Seznam uložených eReceptů
            Element reply = add(body, ERP_NS, "VyhledaniPredpisuOdpoved", null);
            add(reply, ERP_NS, "PocetDokladu", String.valueOf(PRESCRIPTIONS.size()));
            for (String stored : new java.util.TreeSet<>(PRESCRIPTIONS.keySet())) {
                add(reply, ERP_NS, "ID_Dokladu", stored);
            }
            return;
        }
        if (!root.matches("(Zalozeni|Zmena|Zruseni|Nacteni)PredpisuDotaz")) {
            throw new Refusal("ERR_UNKNOWN", "Neznámý požadavek " + root);
        }
        Element prescription = PRESCRIPTIONS.get(id);
        if (prescription == null && !root.equals("ZalozeniPredpisuDotaz")) {
            throw new Refusal("ERR_ID", "eRecept s ID_Dokladu '" + id + "' neexistuje");
        }
        if (root.equals("ZalozeniPredpisuDotaz") || root.equals("ZmenaPredpisuDotaz")) {
            Element stored = verifySignature(request);
            if (root.equals("ZalozeniPredpisuDotaz")) {
                id = String.format("EREC%08d", ++lastId);
            }
            PRESCRIPTIONS.put(id, stored);
        } else if (root.equals("ZruseniPredpisuDotaz")) {
            PRESCRIPTIONS.remove(id);
        }
        Element reply = add(body, ERP_NS, root.replace("Dotaz", "Odpoved"), null);
        add(reply, ERP_NS, "ID_Dokladu", id);
        if (root.equals("NacteniPredpisuDotaz")) {
            for (Node child = prescription.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element && !child.getLocalName().matches("Signature|ID_Dokladu")) {
                    reply.appendChild(reply.getOwnerDocument().importNode(child, true));
                }
            }
        }
        // Varování: počet balení nad 5
        NodeList counts = request.getElementsByTagNameNS("*", "Pocet");
        for (int i = 0; i < counts.getLength(); i++) {
            if (Integer.parseInt(counts.item(i).getTextContent().trim()) > 5) {
                Element warning = add(reply, ERP_NS, "Varovani", null);
                add(warning, ERP_NS, "Kod", "WARN_POCET");
                add(warning, ERP_NS, "Popis", "Počet balení " + counts.item(i).getTextContent().trim() + " je vyšší než obvyklý (5)");
                break;
            }
        }
    }

    // Ověření obalového podpisu zprávy - zpráva se ověřuje jako samostatný dokument
    static Element verifySignature(Element request) throws Exception {
        Document message = newDocument();
        message.appendChild(message.importNode(request, true));
        NodeList signatures = message.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (signatures.getLength() == 0) {
            throw new Refusal("ERR_SIGNATURE", "Zpráva není elektronicky podepsána");
        }
        KeySelector fromCertificate = new KeySelector() {
            public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) {
                for (Object info : keyInfo.getContent()) {
                    if (info instanceof X509Data) {
                        for (Object data : ((X509Data) info).getContent()) {
                            if (data instanceof X509Certificate) {
                                final Key key = ((X509Certificate) data).getPublicKey();
                                return () -> key;
                            }
                        }
                    }
                }
                return () -> null;
            }
        };
        DOMValidateContext context = new DOMValidateContext(fromCertificate, signatures.item(0));
        try {
            if (!XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context)) {
                throw new Refusal("ERR_SIGNATURE", "Elektronický podpis zprávy není platný");
            }
        } catch (javax.xml.crypto.MarshalException | javax.xml.crypto.dsig.XMLSignatureException e) {
            throw new Refusal("ERR_SIGNATURE", "Elektronický podpis zprávy nelze ověřit: " + e.getMessage());
        }
        return message.getDocumentElement();
    }

    static Document newDocument() {
        try {
            return parse(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // Nový prázdný dokument (in == null) nebo načtený požadavek
    static Document parse(java.io.InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return in == null ? factory.newDocumentBuilder().newDocument() : factory.newDocumentBuilder().parse(in);
    }

    static Element firstElement(Node parent) {
        for (Node child = parent == null ? null : parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        return null;
    }

    static String text(Element element, String tag) {
        NodeList list = element.getElementsByTagNameNS("*", tag);
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
    }

    static Element add(Element parent, String namespace, String name, String text) {
        Element child = parent.getOwnerDocument().createElementNS(namespace, name);
        if (text != null) {
            child.setTextContent(text);
        }
        parent.appendChild(child);
        return child;
    }
}
