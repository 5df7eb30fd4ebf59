/*
 * Holds one archive row: its bound variable, which may be null, and its message as exactly two
 * strings.
 */
package certa.vics.ide.archive;

import certa.vics.ide.variables.VariableRef;

import java.util.ArrayList;

public class ArchiveItemView {
    public VariableRef var;
    /** Сообщение, две строки */
	public ArrayList<String> text;

	public ArchiveItemView(VariableRef var, String str1, String str2) {
		super();
		this.var = var;
		this.text = new ArrayList<String>(2);
		this.text.add(str1);
		this.text.add(str2);
	}


}
