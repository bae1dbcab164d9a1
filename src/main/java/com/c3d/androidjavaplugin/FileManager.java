/*
 * Two helpers for the plugin's text files: write a whole string to a path, appending or replacing,
 * and delete a path.
 */
package com.c3d.androidjavaplugin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileManager {
    public static void writeIntoLogFile(String logFilePath, String text, boolean isAppend) {
        try (FileWriter writer = new FileWriter(logFilePath, isAppend)) {
            writer.write(text);
        } catch (IOException e) {
            // Write failures are only printed, so callers never learn that the text was not
            // written.
            e.printStackTrace();
        }
    }

    public static void deleteLogFile(String logFilePath) {
        new File(logFilePath).delete();
    }
}
