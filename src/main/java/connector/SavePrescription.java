/*
 * Keeps the locally saved prescriptions: one reply of the SÚKL service per file
 * ./SystemXML/Recepty/<ID_Dokladu>.xml.
 */
package connector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class SavePrescription {

    static final String FOLDER = "./SystemXML/Recepty/";

    /**
     * The file name is the text of the first ID_Dokladu element in the message, so a reply with
     * ID_Dokladu "ABC1" maps to ./SystemXML/Recepty/ABC1.xml; a message without that element, or
     * one that does not parse, gives "" and so the name ".xml".
     */
    private static File file(XMLMessage message) {
        return new File(FOLDER + XMLMessage.getElementText("ID_Dokladu", message.getMessage()) + ".xml");
    }

    // Uložení eReceptu
    public static void ulozUdaje(XMLMessage message) {
        try {
            // The folder is created on the first save. Files.write replaces any earlier file with
            // the same ID_Dokladu.
            new File(FOLDER).mkdirs();
            Files.write(file(message).toPath(), message.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            FullReplyDialog.printSystemError("eRecept nelze uložit - volejte správce", e.toString(), false);
        }
    }

    // Vymazání eReceptu
    public static void vymazUdaje(XMLMessage message) {
        // The boolean result of delete is ignored, so a missing file leaves nothing changed and
        // shows no message.
        file(message).delete();
    }
}
