/*
 * Reads a whole file into one String, logging and swallowing any IOException so that callers never
 * see an exception.
 */
package com.wellato.binary.utility;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the Base64 text kept in a blob file.
 */
public class BlobFileUtils {

    /**
     * Returns "" when the file is missing or can't be read, which callers take as no content.
     */
    public static String toString(String filePath) {
        try {
            // The bytes are decoded with the platform default charset.
            return new String(Files.readAllBytes(Paths.get(filePath)));
        } catch (IOException e) {
            Log.d(OnDemandUtilityConstants.TAG, "BlobFileUtils.toString could not read " + filePath + " " + e.toString());
            return "";
        }
    }
}
