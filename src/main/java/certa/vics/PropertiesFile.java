package certa.vics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Stores application settings in a text properties file. Access is thread-safe and data is saved to the file
 * immediately as a part of the save methods.
 */
public class PropertiesFile {

	/**
	 * Loads properties from correct file
	 * @param fileName
	 *            Relative file name
	 */
	public PropertiesFile(String fileName) {
		loadFile(new File(fileName));
	}

	/**
	 * Loads properties from correct file
	 * @param url
	 *            URL of the file
	 */
	public PropertiesFile(URL url) {
		File file = null;
		try {
			file = new File(url.toURI());
		} catch (URISyntaxException e) {
			Utils.ProcessException(e, url.toString(), false);
		}
		loadFile(file);
	}

	protected void loadFile(File file) {
		try {
			// Creates the file first because toRealPath fails on a missing file. If this fails,
			// path stays null: getters return defaults and saves write nothing.
			file.createNewFile();
			path = file.toPath().toRealPath();
		} catch (IOException e) {
			path = null;
			Utils.ProcessException(e, "Cannot create: " + file.getPath(), false);
		}

		props = new Properties();
		if (path != null) {
			try {
				FileInputStream in = new FileInputStream(path.toString());
				try {
					props.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Utils.ProcessException(e, "Load error: " + path.toString(), false);
			}
		}
	}

	/**
	 * Rewrites the whole file on every save call, so each changed key costs one full write.
	 */
	private void saveData() {
		if (path != null) {
			try {
				FileOutputStream out = new FileOutputStream(path.toString());
				try {
					props.store(out, "Do not modify this file while program runs. Changes will be lost.");
				} finally {
					out.close();
				}
			} catch (IOException e) {
				Utils.ProcessException(e, "Write error: " + path.toString(), false);
			}
		}
	}

	/**
	 * Get string property value from file
	 * @param key
	 *            Property name
	 * @param defValue
	 *            Default value if not exists
	 * @return Value from file
	 */
	public synchronized String getString(String key, String defValue) {
		return props.getProperty(key, defValue);
	}

	/**
	 * Get double property value from file
	 * @param key
	 *            Property name
	 * @param defValue
	 *            Default value if not exists or invalid
	 * @return Value from file
	 */
	public synchronized double getDouble(String key, double defValue) {
		String s = props.getProperty(key, null);
		double d = defValue;
		if (s != null) {
			// Accepts either ',' or '.' as the decimal separator. Unparsable text is logged and
			// the default is returned.
			d = Utils.StringToDouble(s);
			if (Double.isNaN(d)) {
				Utils.ProcessError("Invalid double number: " + key + " = " + s + " in " + path.toString(), false);
				return defValue;
			}
		}

		return d;
	}

	/**
	 * Get integer property value from file
	 * @param key
	 *            Property name
	 * @param defValue
	 *            Default value if not exists or invalid
	 * @return Value from file
	 */
	public synchronized int getInt(String key, int defValue) {
		String s = props.getProperty(key, null);
		if (s != null)
			try {
				// Unparsable text is logged and the default is returned.
				return Integer.parseInt(s);
			} catch (NumberFormatException e) {
				Utils.ProcessError("Invalid integer number: " + key + " = " + s + " in " + path.toString(), false);
			}

		return defValue;
	}

	/**
	 * Get boolean property value from file
	 * @param key
	 *            Property name
	 * @param defValue
	 *            Default value if not exists
	 * @return Value from file
	 */
	public synchronized boolean getBool(String key, boolean defValue) {
		// An absent key falls back to "1" or "", so the default survives the test below. Case is
		// ignored, and anything other than TRUE, YES or 1 reads false, including the "0" written
		// by saveBool.
		String s = props.getProperty(key, defValue ? "1" : "").toUpperCase();
		return s.equals("TRUE") || s.equals("YES") || s.equals("1");
	}

	/**
	 * Save property to file
	 * @param key
	 *            Property name
	 * @param value
	 *            Value to save
	 */
	public synchronized void saveString(String key, String value) {
		// Null is stored as an empty string because Properties rejects null values.
		props.setProperty(key, (value != null) ? value : "");
		saveData();
	}

	/**
	 * Save property to file
	 * @param key
	 *            Property name
	 * @param value
	 *            Value to save
	 */
	public synchronized void saveDouble(String key, double value) {
		props.setProperty(key, Double.toString(value));
		saveData();
	}

	/**
	 * Save property to file
	 * @param key
	 *            Property name
	 * @param value
	 *            Value to save
	 */
	public synchronized void saveInt(String key, int value) {
		props.setProperty(key, Integer.toString(value));
		saveData();
	}

	/**
	 * Save property to file
	 * @param key
	 *            Property name
	 * @param value
	 *            Value to save
	 */
	public synchronized void saveBool(String key, boolean value) {
		props.setProperty(key, value ? "1" : "0");
		saveData();
	}

	private Path path;
	private Properties props;
}
