/*
 * Reads the setup file and the message files from the working directory, and lists the
 * prescriptions saved in ./SystemXML/Recepty.
 */
package connector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class XMLLoader {

    // Načtení XML souboru - "setup" je nastavení aplikace, jinak zpráva ve složce COMMUNICATE_FILE
    public static String loadXML(String name) {
        String path = name.equals("setup") ? "./SystemXML/setup.xml" : Identity.COMMUNICATE_FILE + name + ".xml";
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            FullReplyDialog.printSystemError("Soubor " + path + " nelze načíst", e.toString(), false);
            return "";
        }
    }

    // Výpis uložených eReceptů
    public static void nactiRecepty() {
        File[] files = new File(SavePrescription.FOLDER).listFiles((dir, name) -> name.endsWith(".xml"));
        if (files == null || files.length == 0) {
            FullReplyDialog.printSystemReply("Nejsou uloženy žádné eRecepty");
            return;
        }
        Arrays.sort(files);
        SimpleDateFormat format = new SimpleDateFormat("d.M.yyyy HH:mm");
        String printout = "Uložené eRecepty: " + files.length + "\n---------------------------------------------";
        for (File file : files) {
            printout += "\nID_Dokladu: " + file.getName().replaceFirst("\\.xml$", "")
                    + "  (" + format.format(new Date(file.lastModified())) + ")";
        }
        FullReplyDialog.printSystemReply(printout);
    }
}
