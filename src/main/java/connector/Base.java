/*
 * Base64 encoding of text, used for the BASIC authorization header.
 */
package connector;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base {

    // Zakódování textu (UTF-8) do Base64
    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
