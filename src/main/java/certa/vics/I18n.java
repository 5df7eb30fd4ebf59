/*
 * Loads localized UI strings and block names from classpath resources under a folder named after
 * the "language" setting, which defaults to "uk". init must run before str, blockName or locale
 * give real results. It fills a fixed array from main.lang, one entry per numeric key, then loads
 * the block-name table from the blocks help folder. A missing file or any missing numeric key
 * makes init throw.
 */
package certa.vics;

import certa.vics.ide.Main;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;
import java.util.Properties;

public class I18n {

    public static final String
        PROP_LANGUAGE                   = "language";

    private static String language = "uk";
    private static Locale locale = null;
    private static Properties blockNames;
    /**
     * Holds 453 entries, so main.lang must define every key from "0" through "452".
     */
    private static final String[] strings = new String[453];

    public static void init() throws Exception {
        language = Main.props.getString(PROP_LANGUAGE, "uk");
        locale = Locale.forLanguageTag(language);

        Properties props = loadProps(resRoot() + "main.lang");

        for (int i = 0; i < strings.length; i++)
            strings[i] = require(props, Integer.toString(i));

        blockNames = loadProps(blocksHelpRoot() + "names.lang");
    }

    public static String resRoot() {
        return language + '/';
    }

    public static String helpRoot() {
        return language + "/help/";
    }

    public static String blocksHelpRoot() {
        return language + "/help/blocks/";
    }

    /**
     * Returns null when the class has no entry, and fails if init has not run.
     */
    public static String blockName(String blockClass) {
        return blockNames.getProperty(blockClass);
    }

    private static Properties loadProps(String fileName) throws Exception {
        Properties props = new Properties();
        
        InputStream in = Utils.getResourceStream(fileName);
        if (in == null) {
            throw new Exception("Cannot load file: " + fileName);
        }

        // The stream is decoded as UTF-8, because Properties.load on a raw stream would assume
        // ISO-8859-1.
        Reader reader = new InputStreamReader(in, "UTF8");
        try {
            props.load(reader);
            return props;
        } finally {
            reader.close();
        }
    }

    private static String require(Properties props, String key) throws Exception {
        String s = props.getProperty(key);
        if (s == null)
            throw new Exception("I18n key \"" + key + "\" not found");
        return s;
    }

    /**
     * An out-of-range key gives "???". An in-range key still gives null before init.
     */
    public static String str(int key) {
        if ((key >= 0) && key < strings.length)
            return strings[key];
        return "???";
    }

    public static Locale locale() {
        return locale;
    }

}
