/*
 * Filename filter that keeps names ending in ".java" (case-sensitive) and ignores the directory
 * argument.
 */
package com.solvavo.middleware.connectors.soap;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts .java files.
 */
public class JavaFilter implements FilenameFilter {

	public boolean accept(File dir, String name) {
		return name.endsWith(".java");
	}
}
