/*
 * Enveloped XML signature of a prescription message (RSA-SHA256, exclusive canonicalization,
 * reference to the whole document, the certificate in KeyInfo) with the key of the doctor's
 * signing PKCS12 certificate. Any failure gives the text "false".
 */
package connector;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Document;

public class SignXML {

    private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

    /**
     * Returns the signed document as text without an XML declaration. Any exception, such as a
     * missing file, a wrong password or a broken message, returns the literal "false", so callers
     * must compare against that text.
     */
    public static String sign(String xml, Identity doctor) {
        try {
            // Klíč a certifikát z podpisového certifikátu
            char[] passw = doctor.getPasswCACert().toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(doctor.getFileCACert() + doctor.getNameCACert())) {
                store.load(in, passw);
            }
            String alias = null;
            // The first entry holding a key is used and certificate-only entries are skipped. If
            // there is no key entry, alias stays null.
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
                String next = aliases.nextElement();
                if (store.isKeyEntry(next)) {
                    alias = next;
                    break;
                }
            }
            PrivateKey key = (PrivateKey) store.getKey(alias, passw);
            X509Certificate certificate = (X509Certificate) store.getCertificate(alias);

            // Podpis celého dokumentu
            Document doc = XMLMessage.parse(xml);
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            // URI "" references the whole document. The enveloped transform leaves the Signature
            // element out of the digest, and exclusive canonicalization is applied after it.
            Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
                    java.util.Arrays.asList(
                            factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                            factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                    null, null);
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(RSA_SHA256, null), Collections.singletonList(reference));
            KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
            // The signing context uses the root element as the parent, so the Signature is added
            // as the root's last child; this is why the enveloped transform is needed. The
            // certificate goes into KeyInfo as X509Data.
            factory.newXMLSignature(signedInfo, keyInfoFactory.newKeyInfo(Collections.singletonList(
                    keyInfoFactory.newX509Data(Collections.singletonList(certificate)))))
                    .sign(new DOMSignContext(key, doc.getDocumentElement()));

            // The signed document is serialized through XMLMessage.toText, which leaves out the
            // XML declaration.
            return XMLMessage.toText(doc);
        } catch (Exception e) {
            return "false";
        }
    }
}
