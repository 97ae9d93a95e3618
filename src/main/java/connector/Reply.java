/*
 * Turns a parsed server reply into feedback for the user and, for prescription create, cancel and
 * change replies, updates the locally saved prescriptions through SavePrescription. Work starts in
 * the constructor. fullReply chooses between a full FullReplyDialog window, used for faults,
 * warnings and every other reply type, and a short ShortReplyDialog notice for clean prescription
 * replies.
 */
package connector;

public class Reply {
    
    // Proměnná nesoucí zprávu, kterou má program vypsat
        XMLMessage message;
  
    // Konstruktor
        public Reply(XMLMessage zprava){
            // Printing happens inside the constructor, so creating a Reply is enough to store the
            // data and show the output.
            this.message = zprava;
            print();
        }
        
    // Metoda rozhodující, zda-li má být výpis plný nebo zda-li má stačit malý 
        private void print(){
            // A fault calls printSUKLFault. If no warning is set, printSUKLReply is still called
            // below, but the REPLY_EXIST guard in FullReplyDialog lets only the first of these
            // dialogs appear.
            if (fullReply()){
               // Pokud zpráva neni validní
                if (message.getFault())
                    FullReplyDialog.printSUKLFault(message.getRootElement(),message.getMessage(),
                        message.getFaultNumber(),message.getFaultDescription());
                // Replies with a warning are still stored. A change is handled as a delete
                // followed by a save of the same message, and any root other than the three listed
                // stores nothing.
                if (message.getWarning()){
                    // Uložení změn i u receptů, které byly zpracovány s varováním
                    switch (message.getRootElement()) {
                        case "ZalozeniPredpisuOdpoved"  :   SavePrescription.ulozUdaje(message);
                                                            break;
                        case "ZruseniPredpisuOdpoved"   :   SavePrescription.vymazUdaje(message);
                                                            break;
                        case "ZmenaPredpisuOdpoved"     :   SavePrescription.vymazUdaje(message);
                                                            SavePrescription.ulozUdaje(message);
                                                            break;
                    }
                    FullReplyDialog.printSUKLWarn(message.getRootElement(),message.getMessage(),
                        message.getFaultNumber(),message.getFaultDescription());
                }
                else{
                    FullReplyDialog.printSUKLReply(message);
                }
            }
            else{
                //Přidání eReceptu
                switch (message.getRootElement()) {
                    // This branch runs only for create, cancel or change replies with no fault and
                    // no warning; as above, a change deletes the old record before saving the new
                    // one.
                    case "ZalozeniPredpisuOdpoved"  :   SavePrescription.ulozUdaje(message);
                                                        ShortReplyDialog.printShortReply("Elektronický recept byl úspěšně založen");
                                                        break;
                    case "ZruseniPredpisuOdpoved"   :   SavePrescription.vymazUdaje(message);
                                                        ShortReplyDialog.printShortReply("Elektronický recept byl úspěšně zrušen");
                                                        break;
                    case "ZmenaPredpisuOdpoved"     :   SavePrescription.vymazUdaje(message);
                                                        SavePrescription.ulozUdaje(message);
                                                        ShortReplyDialog.printShortReply("Elektronický recept byl úspěšně změněn");
                                                        break;
                    // The switch compares case exactly while fullReply ignores case, so a matching
                    // root written in other letter case ends up here without anything being
                    // stored.
                    default : ShortReplyDialog.printShortReply("Zpráva byla úspěšně odeslána");
                }
            }
        }
        
    // Zjištění, zda-li jde o plný výpis (true) nebo malé oznámení (false)    
        private boolean fullReply(){
            boolean full = true;

                // Short output is chosen only when there is neither a fault nor a warning and the
                // root is one of the three prescription replies, compared ignoring case. Example:
                // ZruseniPredpisuOdpoved with a warning still gets the full dialog.
                if(!message.getFault() && !message.getWarning() && (message.getRootElement().equalsIgnoreCase("ZalozeniPredpisuOdpoved") ||
                         message.getRootElement().equalsIgnoreCase("ZruseniPredpisuOdpoved") || 
                                 message.getRootElement().equalsIgnoreCase("ZmenaPredpisuOdpoved")) ){
                    full = false;
            }
            return full;
        }
}
