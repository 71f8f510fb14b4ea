/*
 * Holds a shared timestamp format, a name-to-logger map and a public log file reference. Its
 * static lifecycle and logging methods take no arguments and return without doing anything.
 */
package com.obnomex.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public final class Logger {
    private static final SimpleDateFormat timestampFormat 
	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private static HashMap<String, Logger> loggers
            = new HashMap<String, Logger>();

    public static File logFile = null;
    
    public static void initialize() {

    }

    public static void shutdown() {
    }

    public static void flush(){
    }

    public static void debug(){
    }

    public static void error(){
    }
}
