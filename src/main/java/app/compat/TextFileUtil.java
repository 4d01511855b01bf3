package app.compat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class TextFileUtil {
    /**
     * Write a text file.
     *
     * @param target target file to be written
     * @param text text
     */
    public static void writeText(File target, String text) throws IOException {
        // No charset is given, so text is encoded with the platform default; the streams close in
        // reverse order of opening.
        try (OutputStream os = FileUtils.openFileOutput(target);
             OutputStreamWriter osw = new OutputStreamWriter(os);
             BufferedWriter bw = new BufferedWriter(osw)) {

            bw.write(text);
            bw.flush();
        }
    }
}
