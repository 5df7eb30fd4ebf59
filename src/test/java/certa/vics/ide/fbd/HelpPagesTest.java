/*
 * Collects each block class name from a BlocksTree built with null and false, plus PID. Each name
 * needs an HTML help page under the blocks help root, and that page may not contain a '<' that
 * isn't followed by a letter, '/' or '!'. Then each File > New device action needs a description
 * page named after its device file with ".devprops" removed.
 */
package certa.vics.ide.fbd;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.ide.IdeDriver;
import certa.vics.ide.MainActions;
import certa.vics.ide.fbd.blocks.PID;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

class HelpPagesTest {

	@Test
	void everyBlockAndDeviceHasItsPage() throws Exception {
		List<Action> devices = IdeDriver.frame().actions.deviceCreate; // File > New
		List<String> blocks = new ArrayList<>();
		Enumeration<?> e = new BlocksTree(null, false).root.depthFirstEnumeration();
		while (e.hasMoreElements()) {
			Object o = ((DefaultMutableTreeNode)e.nextElement()).getUserObject();
			if (o instanceof BlockDef) blocks.add(((BlockDef)o).blockClass.getSimpleName());
		}
		blocks.add(PID.class.getSimpleName());
		assertTrue(blocks.size() > 1);
		for (String b : blocks) {
			URL url = Utils.getResource(I18n.blocksHelpRoot() + b + ".html");
			assertNotNull(url, b);
			try (InputStream in = url.openStream()) { // a bare '<' would hide the text after it
				// Text such as "a < b" fails the check, while "<p>", "</p>" and "<!--" pass.
				assertFalse(Pattern.compile("<(?![a-zA-Z/!])").matcher(new String(in.readAllBytes(), "UTF-8")).find(), b);
			}
		}

		assertTrue(devices.size() > 0);
		for (Action a : devices) {
			// For example, mentor30.devprops maps to descr_mentor30/contents.html.
			String dev = ((MainActions.NewProg)a).deviceFile.replace(".devprops", "");
			assertNotNull(Utils.getResource(I18n.helpRoot() + "descr_" + dev + "/contents.html"), dev);
		}
	}
}
