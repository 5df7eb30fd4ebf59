/*
 * Maps item class names stored in diagram data to Java classes and builds items by reflection.
 * "var" and "num" (in any letter case) map to FbdVariable and FbdNumber. Any other name is taken
 * as a simple class name in the blocks subpackage. getClassName does the reverse, so names written
 * out resolve back to the same class.
 */
package certa.vics.ide.fbd;

import certa.vics.Utils;
import certa.vics.ide.FbdLoadError;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

public class ItemsFactory
{
	private ItemsFactory()
	{
	}

	public static final String VAR_CLASS_NAME = "var";
	public static final String NUM_CLASS_NAME = "num";

	static final String blockClassPrefix = ItemsFactory.class.getPackage().getName() + ".blocks.";

	static Class<?> getClassByName(String className) throws ClassNotFoundException
	{
		if (VAR_CLASS_NAME.equalsIgnoreCase(className))
		{
			return FbdVariable.class;
		}
		else if (NUM_CLASS_NAME.equalsIgnoreCase(className))
		{
			return FbdNumber.class;
		}
		else
		{
			return Class.forName(blockClassPrefix + className);
		}
	}

	/**
	 * Follows the cause chain until a non-empty message is found; if none has one, returns the
	 * last message seen, which may be empty or null.
	 */
	static String getExceptionMessage(Throwable e)
	{
		String s = e.getMessage();
		if (Utils.strEmpty(s))
		{
			e = e.getCause();
			if (e != null)
			{
				s = getExceptionMessage(e);
			}
		}
		return s;
	}

	public static AFbdItem createItem(String className, FbdPage page, JSONObject src) throws FbdLoadError
	{
		try
		{
			// Every item class needs a public (FbdPage, JSONObject) constructor; any failure,
			// including an unknown class, is wrapped in FbdLoadError.
			Constructor<?> ctor = getClassByName(className).getConstructor(FbdPage.class, JSONObject.class);
			return  (AFbdItem) ctor.newInstance(page, src);
		}
		catch (Throwable e)
		{
			throw new FbdLoadError("Page '" + page.getName() + "': Cannot create \"" + className + "\": " + getExceptionMessage(e), e);
		}
	}

	public static String getClassName(AFbdItem item)
	{
		if (item instanceof FbdVariable)
		{
			return VAR_CLASS_NAME;
		}
		else if (item instanceof FbdNumber)
		{
			return NUM_CLASS_NAME;
		}
		else
		{
			// The simple name resolves back through getClassByName only for classes declared
			// directly in the blocks package.
			return item.getClass().getSimpleName();
		}
	}
}
