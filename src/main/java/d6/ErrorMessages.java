/*
 * Fills one table of messages keyed by error code when the class loads, and messageFor reads from
 * it. put gives every listed code the same message, so related codes share one text; messageFor
 * returns a general message for any code not in the table.
 */
package d6;

import android.util.SparseArray;

/**
 * The player's built-in message for each error code. The first digit tells the family: 1 setup,
 * 2 license server answers, 3 metadata, 4 init params, 5 network, 6 device and decoding.
 */
public final class ErrorMessages {
    /**
     * SparseArray keys are plain ints, with no boxing; the static block fills it before messageFor
     * can run.
     */
    private static final SparseArray<String> MESSAGES = new SparseArray<>();

    static {
        put("Playback is not allowed while USB debugging is on", 1202);
        put("The player engine is not available", 1203);
        put("This device cannot play protected video", 1250, 1251);
        put("This device needs to be set up for protected video", 1253);
        put("The license server refused the request", 2005);
        put("The video's information could not be read", 3100);
        put("The video to play is not set correctly", 4101);
        put("The video could not be loaded", 5110);
        put("The video's data was refused by its server", 5112);
        put("The video's server had an error", 5113);
        put("The video's data could not be downloaded", 5114);
        put("The video's information could not be fetched", 5120, 5124);
        put("The video's information was refused by its server", 5122);
        put("The video's information server had an error", 5123);
        put("The video's manifest could not be read", 5130);
        put("The video's manifest was refused by its server", 5132);
        put("The video's manifest server had an error", 5133);
        // Four codes share this message: messageFor(5153) gives "The license could not be
        // fetched".
        put("The license could not be fetched", 5150, 5151, 5153, 5155);
        put("The license server had an error", 5152);
        put("A secure connection to the license server failed", 5154);
        put("The downloaded video could not be read", 5160);
        put("The downloaded video's files are missing", 5161);
        put("The video's playlist could not be loaded", 5162);
        put("Playback stopped unexpectedly", 6101);
        put("The video could not be decoded", 6120, 6122);
        put("The video surface is not available", 6121);
        put("The video's data is malformed", 6130);
        // Codes of this family that are not listed, e.g. 6152, fall through to the general
        // message.
        put("The protected video could not be played", 6151, 6155, 6156, 6157, 6161, 6163, 6164, 6166, 6172,
                6176, 6177, 6178, 6179, 6181, 6186, 6196, 6197, 6198);
        put("The video's license has expired", 6187, 6191);
        put("The video's license is missing", 6190);
        put("The device's protection is busy", 6192);
        put("The display does not allow protected video", 6193);
        put("The protected video's session is closed", 6194);
    }

    private ErrorMessages() {
    }

    /**
     * A code given again in a later put takes the later message, since SparseArray.put replaces; a
     * call with no codes adds nothing.
     */
    private static void put(String message, int... codes) {
        for (int code : codes) {
            MESSAGES.put(code, message);
        }
    }

    public static String messageFor(int code) {
        // The second argument is the fallback for unlisted codes, e.g. 5121.
        return MESSAGES.get(code, "An error occurred while playing the video");
    }
}
