/*
 * Reads vics-version.properties from the classpath once, when the class loads. Any key that is
 * absent becomes "?".
 */
package certa.vics;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class Version {

	public static final String
		major,
		minor,
		id,
		date,
		suffix,
		version;

	public static int release;

	static {
		Properties props = new Properties();

		InputStream in = ClassLoader.getSystemResourceAsStream("vics-version.properties");
		// If the resource is absent, props stays empty and every field becomes "?".
		if (in != null) {
			try {
				Reader reader = new InputStreamReader(in, "UTF8");
				try {
					props.load(reader);
				} finally {
					reader.close();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		major = prop(props, "version.major");
		minor = prop(props, "version.minor");
		id = prop(props, "version.id");
		date = prop(props, "version.date");
		suffix = prop(props, "version.suffix");
		
		// For example, "1", "5" and "-beta" give "1.5-beta".
		version = major + '.' + minor + suffix;
		
		// If minor is "?" or otherwise not an integer, release keeps its default of 0.
		try {
			release = Integer.parseInt(minor);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private static String prop(Properties props, String key) {
		String s = props.getProperty(key);
		return (s == null) ? "?" : s;
	}

}
