package certa.vics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import javax.swing.ImageIcon;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    public static final String RootDir;

    static final String
        CRASH_FILE      = "crash.log",
        LAST_ERROR_FILE = "last_error.log";

    static {
        RootDir = System.getProperty("user.dir");
    }

    /**
     * Write RIP message to given file
     *
     * @param msg             Message to write
     * @param fileName        Name of the file in the root directory to write to
     */
    public static void WriteRip(String msg, String fileName) {
        try {
            // The file is truncated on each call, so only the latest report is kept.
            PrintWriter pw = new PrintWriter(RootDir + File.separatorChar + fileName, "UTF-8");
            try {
                pw.write(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                pw.write("\nVersion: " + Version.version + ", id: " + Version.id + ", date: " + Version.date);
                pw.write("\nThread: " + Thread.currentThread().getName() + "\n\n");
                pw.write(msg);
            } finally {
                pw.close();
            }
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            e.printStackTrace();  // no luck with crash log, display as is
        }
    }

    /**
     * Write RIP-Exception to given file
     *
     * @param ex              Exception to write
     * @param comment         Optional comment, put before stack trace
     * @param fileName        Name of the file in the root directory to write to
     */
    public static void WriteRip(Throwable ex, String comment, String fileName) {
        try {
            PrintWriter pw = new PrintWriter(RootDir + File.separatorChar + fileName, "UTF-8");
            try {
                pw.write(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                pw.write("\nVersion: " + Version.version + ", id: " + Version.id + ", date: " + Version.date);
                pw.write("\nThread: " + Thread.currentThread().getName());
                pw.write("\nComment: " + comment + "\n\n");
                if (ex != null)
                    ex.printStackTrace(pw);
            } finally {
                pw.close();
            }
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            e.printStackTrace();  // no luck with crash log, display as is
        }
    }

    /**
     * This procedure should be performed when unexpected exception happens. It prints exception stack, writes
     * the error log, and stops program in case of parameter set.
     *
     * @param e               Exception to process. NULL value allowed; then nothing is reported unless halt is set.
     * @param halt            If true - program will halt after writing the crash log
     */
    public static void ProcessException(Throwable e, boolean halt) {
        ProcessException(e, null, halt);
    }

    /**
     * This procedure should be performed when unexpected exception happens. It prints exception stack, writes
     * the error log, and stops program in case of parameter set.
     *
     * @param e               Exception to process. NULL value allowed; then nothing is reported unless halt is set.
     * @param comment         Optional comment, put before stack trace
     * @param halt            If true - program will halt after writing the crash log
     */
    public static void ProcessException(Throwable e, String comment, boolean halt) {
        // With e null and halt false, nothing is printed or written.
        if (e != null) {
            System.err.println("EXCEPTION" + ((comment != null) ? (" (" + comment + ")") : ""));
            e.printStackTrace();
            WriteRip(e, comment, LAST_ERROR_FILE);
        }

        if (halt) {
            System.err.println("HALTED!");
            // Written even when e is null; the crash log then holds only the header and the
            // comment.
            WriteRip(e, comment, CRASH_FILE);
            // halt skips shutdown hooks, so nothing else runs after the crash log is written.
            Runtime.getRuntime().halt(1);
        }
    }

    /**
     * This procedure should be performed when unexpected situation happens. It prints a stack dump, writes the
     * error log, and stops program in case of parameter set.
     *
     * @param message         Error message to process
     * @param halt            If true - program will halt after writing the crash log
     */
    public static void ProcessError(String message, boolean halt) {
        System.err.println("ERROR: '" + message + "'");
        // Created only to capture the caller's stack; it is never thrown.
        Exception e = new Exception("stack dump");
        e.printStackTrace();
        WriteRip(e, message, LAST_ERROR_FILE);

        if (halt) {
            System.err.println("HALTED!");
            WriteRip(message, CRASH_FILE);
            Runtime.getRuntime().halt(1);
        }
    }

    /**
     * Rounds given double value
     *
     * @param d value
     * @return rounded integer value
     */
    public static int Round(double d) {
        // Rounds half away from zero: 2.5 gives 3, -2.5 gives -3, 2.4 gives 2. The cast clamps
        // values outside the int range to Integer.MIN_VALUE or MAX_VALUE.
        return (d >= 0) ? ((int) (d + 0.5)) : ((int) (d - 0.5));
    }

    public static long RoundLong(double d) {
        return (d >= 0) ? ((long) (d + 0.5)) : ((long) (d - 0.5));
    }

    /**
     * Converts string to double, supports both . and , as decimal separator
     *
     * @param s String with double value
     * @return Double value or NaN in error case
     */
    public static double StringToDouble(String s) {
        // Null is treated as empty text, which parses to NaN. Commas become dots, so "1,5" gives
        // 1.5 but "1,000.5" gives NaN.
        if (s == null)
            s = "";
        double d;
        try {
            d = Double.parseDouble(s.replace(',', '.'));
        } catch (NumberFormatException nfe) {
            d = Double.NaN;
        }
        return d;
    }

    public static String numToString(double d) {
        // Whole values print without a fraction: 3.0 gives "3" and 3.5 gives "3.5". NaN and values
        // beyond the long range fail this test and go through Double.toString.
        if (d == (long) d) {
            return Long.toString((long) d);
        } else {
            return Double.toString(d);
        }
    }

    /**
     * Fixed separators keep output independent of the default locale, so 1234.5 never comes out as
     * "1234,5".
     */
    public static final DecimalFormatSymbols DECIMAL_SYMBOLS = new DecimalFormatSymbols();

    static {
        DECIMAL_SYMBOLS.setDecimalSeparator('.');
        DECIMAL_SYMBOLS.setGroupingSeparator(',');
    }

    public static String FormatDouble(double value, String format) {
        DecimalFormat df = new DecimalFormat(format, DECIMAL_SYMBOLS);
        // HALF_UP rounds ties upward in magnitude: 0.125 with two decimals gives "0.13".
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(value);
    }

    public static String FormatDouble(double value, int decimals) {
        // Builds "0.000" for 3 decimals. Zero or negative counts give "0", meaning no fractional
        // part.
        String fmt = decimals > 0
                ? String.format("0.%0" + decimals + "d", 0)
                : "0";
        return FormatDouble(value, fmt);
    }

    public static int StringToIntDef(String s, int def) {
        int i = def;
        if (s != null) {
            try {
                i = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                i = def;
            }
        }
        return i;
    }

    public static boolean StringToBool(String s) {
        // Only integer text counts: "2" is true, while "0", "true" and null are false.
        return StringToIntDef(s, 0) != 0;
    }

    public static String FullPath(String FileName) {
        return RootDir + File.separator + FileName;
    }

    public static String FullPath(String SubDir, String FileName) {
        return RootDir + File.separator + SubDir + File.separator + FileName;
    }

    public static boolean strEmpty(String str) {
        return (str == null) || str.isEmpty();
    }

    public static URL getResource(String name) {
        // Null or empty names return null without querying the class loader.
        if (!strEmpty(name))
            return ClassLoader.getSystemResource(name);
        else
            return null;
    }

    public static InputStream getResourceStream(String name) {
        if (!strEmpty(name))
            return ClassLoader.getSystemResourceAsStream(name);
        else
            return null;
    }

    public static String loadStringFromFile(String fileName) {
        InputStream in = getResourceStream(fileName);
        if (in != null) {
            try {
                try {
                    @SuppressWarnings("resource") Scanner scanner = new Scanner(in, "UTF-8");
                    try {
                        // "\A" matches only at the start of input, so the whole stream is one
                        // token. An empty resource makes next() throw, which is reported and
                        // yields null.
                        return scanner.useDelimiter("\\A").next();
                    } finally {
                        scanner.close();
                    }
                } finally {
                    in.close();
                }
            } catch (Throwable e) {
                ProcessException(e, fileName, false);
                return null;
            }
        } else
            return null;
    }

    public static JSONObject loadJsonFile(String fileName) {
        String s = loadStringFromFile(fileName);
        if (s != null)
            return new JSONObject(s);
        else
            return null;
    }

    public static JSONArray loadJsonArrayFile(String fileName) {
        String s = loadStringFromFile(fileName);
        if (s != null)
            return new JSONArray(s);
        else
            return null;
    }

    /**
     * Loads Java image icon found in resources
     *
     * @param fileName relative path in resources
     * @return Image icon or null, if file not found
     */
    public static ImageIcon loadImageIcon(String fileName) {
        if (fileName != null) {
            URL imgURL = getResource(fileName);
            if (imgURL != null) {
                return new ImageIcon(imgURL, fileName);
            } else {
                System.err.println("Couldn't find file: " + fileName);
                return null;
            }
        }
        return null;
    }

    public static String clearFileExt(String fileName, String ext) {
        ext = '.' + ext;

        int p;
        // Strips repeated trailing extensions: "a.txt.txt" with "txt" gives "a". An occurrence
        // that is not at the end stops the loop.
        while ((p = fileName.lastIndexOf(ext)) >= 0 && p == (fileName.length() - ext.length())) {
            fileName = fileName.substring(0, p);
        }
        return fileName;
    }

}
