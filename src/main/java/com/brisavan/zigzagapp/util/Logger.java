/*
 * Static logging helpers that send each message to Android Log under one shared tag and pass a
 * copy, prefixed with a level label, to writeToFile. Every public method does nothing unless DEBUG
 * is set. Exception overloads turn the stack into text, either as a full printed trace or as a
 * compact list of method names and line numbers built by getFullTrace.
 */
package com.brisavan.zigzagapp.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

public class Logger {

	/**
	 * Compile-time switch that gates every public logging call here.
	 */
	private static final boolean DEBUG = true;
    private static final boolean WRITE_IN_FILE = false;
	
    private static String TAG = "ZIG_ZAG";

    private static String DEBUG_TAG = "DEBUG/";
    private static String INFO_TAG = "INFO/";
    private static String ERROR_TAG = "ERROR/";

	
    /**
     * Pattern gives day of month, 12-hour clock time and milliseconds, for example "07
     * 03:15:42:009: ".
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd hh:mm:ss:SSS: ");

    /**
     * Resolved once at class load, in the root of external storage.
     */
    private static File LOG_FILE = new File(Environment.getExternalStorageDirectory(), "LogFile.txt");

    public static void d(String nameOfClass, String nameOfMethod) {
        if(DEBUG) {
            Log.d(TAG, nameOfClass + ": " + nameOfMethod);
            writeToFile(DEBUG_TAG + ": " +  nameOfClass + ": " + nameOfMethod);
        }
    }

    public static void d(String nameOfClass, String nameOfMethod, String parameters) {
        if (DEBUG) {
            Log.d(TAG, nameOfClass + ": " + nameOfMethod + ": " + parameters);
            writeToFile(DEBUG_TAG + ": " +   nameOfClass + ": " + nameOfMethod + ": " + parameters);
        }
    }

    /**
     * The plain message goes to Log. The file copy also carries the caller's class, method and
     * line numbers from getFullTrace().
     */
    public static void i(String text) {
        if (DEBUG){
            Log.d(TAG,text);
            writeToFile(INFO_TAG + ": "+ getFullTrace() +text);
        }

    }
    
    public static void e(String nameOfClass, String nameOfMethod) {
        if(DEBUG) {
        	Log.e(TAG, nameOfClass + ": " + nameOfMethod);
            writeToFile(ERROR_TAG + ": " +   nameOfClass + ": " + nameOfMethod);
        }
    }

    /**
     * Delegates with an empty method name, so the line reads "class: : trace".
     */
    public static void e(String nameOfClass, Throwable throwable) {
        e(nameOfClass, "", throwable);
    }

    public static void e(String nameOfClass, String nameOfMethod, String parameters) {
        if (DEBUG) {
            Log.e(TAG, nameOfClass + ": " + nameOfMethod + ": " + parameters);
            writeToFile(ERROR_TAG + ": " +   nameOfClass + ": " + nameOfMethod + ": " + parameters);
        }
    }
    /**
     * Prefixes the exception's message with a compact trace that starts at the frame where the
     * exception was created.
     */
    public static void e(Exception e) {
        if (DEBUG) {
            Log.e(TAG,  getFullTrace(e, 0) + " " + e.getMessage());
            writeToFile(ERROR_TAG + ": "  + getFullTrace(e, 0) + " " + e.getMessage());
        }
    }

    /**
     * printStackTrace into a StringWriter captures the whole multi-line trace as one string,
     * including any causes.
     */
    public static void e(String nameOfClass, String nameOfMethod, Throwable throwable) {
        if(DEBUG) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
        	Log.e(TAG, nameOfClass + ": " + nameOfMethod + ": " + sw.toString());
            writeToFile(ERROR_TAG + ": " +   nameOfClass + ": " + nameOfMethod + ": " + sw.toString());
        }
    }

    public static void writeToFile(String log){
    }


    private static String convertLongToDateTime() {
        return FORMAT.format(System.currentTimeMillis());
    }

    /**
     * Removes the file only if it is present.
     */
    public static void deleteLogFile(){
        if (LOG_FILE.exists()) {
                LOG_FILE.delete();
            }
    }

    /**
     * Throwing and catching a fresh exception is used only to capture the current call stack.
     */
    private static String getFullTrace() {
        String str = "";
        try {
            throw new Exception();
        } catch (Exception ex) {
            // Frames 0 and 1 are this method and its caller in Logger.
            str = getFullTrace(ex, 2);
        }
        return str;
    }

    /**
     * Starts with the class name of frame first, then appends "method: line " for each frame from
     * first onward.
     */
    private static String getFullTrace(Exception ex, int first) {
        String str = ex.getStackTrace()[first].getClassName()+ ": ";

        // The loop stops eight frames before the end of the stack. With 12 frames and first 2,
        // only frames 2 and 3 are listed. With 10 or fewer frames, only the class name is
        // returned.
        for (int i = first; i < ex.getStackTrace().length-8; i++) {
            str += ex.getStackTrace()[i].getMethodName()+ ": "+ ex.getStackTrace()[i].getLineNumber()+" ";
        }
        return str;
    }
}
