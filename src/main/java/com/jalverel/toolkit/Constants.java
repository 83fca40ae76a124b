/*
 * Holds fixed strings: the application name and description, and the tags that mark a task's
 * standard output and error blocks in the log.
 */
package com.jalverel.toolkit;

/**
 * The Constants class.
 *
 */

public class Constants {

public static final String APP_NAME = "JobConsolidation";
public static final String APP_DESC = "BlueHouse - Tidal Toolkit for Job Consolidation";

public static final String STDOUT = "OUT";
public static final String STDERR = "ERR";

} // class
