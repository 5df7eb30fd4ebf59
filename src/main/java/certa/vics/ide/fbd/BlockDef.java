/*
 * Pairs a block class with its display name, which the tree shows through toString. Blocks are
 * created reflectively through the class's public (FbdPage, JSONObject) constructor, passing a
 * null JSON source. Any failure, including a missing constructor, is reported and yields null.
 */
package certa.vics.ide.fbd;

import certa.vics.Utils;

import java.lang.reflect.Constructor;

import org.json.JSONObject;

class BlockDef {
	final Class<? extends AFbdBlock> blockClass;
	final String name;

	public BlockDef(Class<? extends AFbdBlock> blockClass, String name) {
		this.blockClass = blockClass;
		this.name = name;
	}

	public AFbdBlock createBlock(FbdPage page) {
		try {
			Constructor<?> ctor = blockClass.getConstructor(FbdPage.class, JSONObject.class);
			return (AFbdBlock) ctor.newInstance(page, null);
		} catch (Throwable e) {
			Utils.ProcessException(e, false);
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}

}
