package nextapp.sp.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import nextapp.sp.AppConstants;

/**
 * File reading utilities.
 */
public final class FileValueReader {

    /**
     * Reads the first line from the contents of a file, and attempts to parse as an integer.
     *
     * @param fileName Name of the file to read from.
     * @param defaultValue Value to return if the value cannot be read or not an integer.
     * @return Integer value read, or default if not successful.
     */
    public static int readIntValue(final String fileName, final int defaultValue) {
        final String firstLine = readFirstLine(fileName);
        if (firstLine == null) {
            return defaultValue;
        }
        try {
            // Any surrounding whitespace in the line makes parsing fail, so the default is
            // returned.
            return Integer.parseInt(firstLine);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Reads the first line from the contents of a file.
     *
     * @param fileName Name of the file to read from.
     * @return string or null in the event the value cannot be read.
     */
    public static String readFirstLine(final String fileName) {
        if (fileName == null) {
            return null;
        }
        File file = new File(fileName);
        BufferedReader reader = null;
        try {
            try {
                reader = new BufferedReader(new FileReader(file), 256);
                // An empty file yields null here, which readIntValue turns into the default.
                String line = reader.readLine();
                return line;
            } catch (FileNotFoundException e) {
                return null;
            } catch (IOException e) {
                Log.d(AppConstants.LOG_TAG, "File error.", e);
                return null;
            }
        } finally {
            // reader stays null if opening failed, so there is nothing to close.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.d(AppConstants.LOG_TAG, "File error.", e);
                }
            }
        }
    }
}
