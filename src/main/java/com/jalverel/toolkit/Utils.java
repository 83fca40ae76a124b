package com.jalverel.toolkit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The Utils class.
 *
 */

public class Utils {

/**
 * Reads the whole text of a file.
 */
public static String readFile(final String path) throws IOException {
	return new String(Files.readAllBytes(Paths.get(path)));
}

} // class
