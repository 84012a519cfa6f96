/*
 * Reads a WebVTT file line by line into a CaptionDocument of CaptionTrackSelection entries. The
 * first line must begin with WEBVTT, with a byte-order mark ignored, or an IOException is thrown.
 * Each line that matches TIMING starts a caption whose text runs to the next blank line. Other
 * lines are skipped, except a Language: line seen before the first caption.
 */
package A6;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import m6.CaptionDocument;

/**
 * Parses a WebVTT caption file. The language is the header's "Language:" line, given to every
 * caption of the file.
 */
public class CaptionParser {
    /**
     * Matches the start and end times, each with optional hours; any cue settings after the end
     * time are accepted and ignored.
     */
    private static final Pattern TIMING = Pattern.compile(
            "((?:\\d+:)?\\d{2}:\\d{2}\\.\\d{3})\\s+-->\\s+((?:\\d+:)?\\d{2}:\\d{2}\\.\\d{3}).*");

    public CaptionDocument parse(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.replace("\uFEFF", "").startsWith("WEBVTT")) {
            throw new IOException("not a WebVTT file");
        }
        String language = null;
        List<CaptionTrackSelection> captions = new ArrayList<>();
        while ((line = reader.readLine()) != null) {
            Matcher timing = TIMING.matcher(line.trim());
            if (!timing.matches()) {
                // Only a header Language: line counts. A later one in the header replaces an
                // earlier one, and any that comes after the first caption is ignored.
                if (captions.isEmpty() && line.startsWith("Language:")) {
                    language = line.substring("Language:".length()).trim();
                }
                continue;
            }
            StringBuilder text = new StringBuilder();
            // Several text lines are joined with newlines, and the blank line that ends the
            // caption is consumed here.
            while ((line = reader.readLine()) != null && !line.trim().isEmpty()) {
                if (text.length() > 0) text.append('\n');
                text.append(line);
            }
            captions.add(new CaptionTrackSelection(toMs(timing.group(1)), toMs(timing.group(2)), text.toString(), language));
        }
        stream.close();
        return new CaptionDocument(captions);
    }

    /**
     * Folds every field except the last into seconds in base 60, then adds the milliseconds.
     * 01:02:03.456 gives 3723 seconds, so 3723456 ms; 02:03.456 gives 123456 ms.
     */
    private static long toMs(String time) {
        String[] parts = time.split("[:.]");
        long ms = 0;
        for (int i = 0; i < parts.length - 1; i++) {
            ms = ms * 60 + Long.parseLong(parts[i]);
        }
        return ms * 1000 + Long.parseLong(parts[parts.length - 1]);
    }
}
