/*
 * Chooses a variable for an FbdVariable block, or a variable of a given type when no block is
 * passed. Like the create dialog, it builds one instance on first use and reuses it. showDialog
 * calls setControls, which keeps only variables of the matching type and, for a block whose
 * variable is written, only those writable in FBD. Once setVisible returns with OK, the selection
 * is stored in the block and returned. The update listener keeps the OK button, the comment label
 * and the window size in step with the current selection.
 */
package certa.vics.ide.fbd;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.compiler.Variable;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableRef;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class VariableSelectDialog extends IdeUtils.IdeDialog
{
	private static final long serialVersionUID = 1L;

	private static VariableSelectDialog dialog;

    boolean okPressed;
    JButton btnOk;
    JLabel lblType;
    JLabel lblWrite;
    JLabel lblComment;
    JComboBox<VariableRef> cmbxVar;
    
    /**
     * block may be null, and then type alone filters the list. With a block, its variable's type
     * replaces type and the chosen variable is set on the block.
     */
    public static VariableRef showDialog(FbdVariable block, int type, Component owner, int screenX, int screenY){
    	if(dialog == null){
    		dialog = new VariableSelectDialog(MainFrame.instance);
    	}
		dialog.cmbxVar.requestFocusInWindow();
    	dialog.okPressed = false;
    	dialog.setControls(block, type);
	    dialog.pack();
	    
	    Main.setDlgLocation(dialog, owner, screenX, screenY);
	    dialog.setVisible(true);
	    if(dialog.okPressed){
	    	VariableRef var = (VariableRef) dialog.cmbxVar.getSelectedItem();
	    	if(block != null){
	    		block.setVariable(var);
	    	}
	    	return var;
	    } else {
	    	return null;
	    }
	}
    
    public VariableSelectDialog(JFrame parent) {
		super(parent, I18n.str(421));
		
		ActionListener cancel = new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		};
		
		ActionListener ok = new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.okPressed = true;
				dialog.setVisible(false);
			}
		};
		
		// Fired on combo box selection changes: OK is disabled while nothing is selected, and the
		// comment label appears only when the variable's HTML comment is non-empty.
		ActionListener update = new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				VariableRef var = (VariableRef) dialog.cmbxVar.getSelectedItem();
				btnOk.setEnabled(var != null);
				String comment = var != null ? var.varDef.getCommentHtml() : "";
				lblComment.setVisible(!Utils.strEmpty(comment));
				lblComment.setText("<html>" + comment + "</html>");
				// pack is queued to run after the current event, so the size is computed after the
				// label text and visibility changes.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						pack();
					}
				});
			}
		};
		
		Container pane = getContentPane();
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));
		
		/* contents */ {
			JPanel pnlContents = new JPanel();
			pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", "[]"));
			pane.add(pnlContents, "alignx center,wrap");
			
			lblType = new JLabel("type");
			// Notice shown by setControls only when the block's variable is written, the case
			// where the list is limited to writable variables.
			lblWrite = new JLabel("<html><strong>" + I18n.str(425) + "</strong></html>");
			lblComment = new JLabel("comment");
			
			cmbxVar = new JComboBox<VariableRef>();
			cmbxVar.setMaximumRowCount(20);
			cmbxVar.addActionListener(update);
			
			pnlContents.add(lblType, "gaptop 4px, alignx center, wrap");
			// hidemode 3 removes the hidden label and its gap from the layout, so the dialog
			// shrinks instead of keeping a blank row.
			pnlContents.add(lblWrite, "gaptop 4px, alignx center, wrap, hidemode 3");
			pnlContents.add(cmbxVar, "gaptop 4px, alignx center, wrap");
			// The fixed 200px width makes long comments wrap inside the HTML label rather than
			// widen the dialog.
			pnlContents.add(lblComment, "gaptop 4px, width 200px!, wrap");
		}
		
		/* buttons */ {
			JButton btn;
			btn = new JButton(I18n.str(128));
			btn.addActionListener(cancel);
			pane.add(btn, "tag cancel");
			
			btn = btnOk = new JButton("ОК");
			btn.addActionListener(ok);
			pane.add(btn, "tag ok");
		}
		
		getRootPane().setDefaultButton(btnOk);
		getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		
        pack();
        setResizable(false);
	}
	
	void setControls(FbdVariable block, int type){
		ArrayList<VariableRef> vars = MainFrame.instance.getVarsEditor().getAllVariables(true, type);
		Vector<VariableRef> vector = new Vector<VariableRef>();
		VariableRef var = null;
		// Without a block nothing is written, so every variable of the type qualifies.
		boolean readOnly = true;
		
		if(block != null){
			var = block.getVariable();
			// A block whose variable is written must keep a writable one, and the loop below
			// enforces this.
			readOnly = !block.isWritten();
			type = var.type();
		}
		// The type test is repeated because type may have just been replaced by the block
		// variable's type. For example, with readOnly false, a variable of the right type that is
		// not writable in FBD is skipped, and null entries are always skipped.
		for(VariableRef v : vars){
			if(v != null && v.type() == type && (readOnly || v.isWritableInFbd()))
				vector.add(v);
		}
		
		cmbxVar.setModel(new DefaultComboBoxModel<VariableRef>(vector));
		// Without a block var is null, and setSelectedItem(null) clears the first-item selection
		// the new model made.
		cmbxVar.setSelectedItem(var);
		
		// TYPE_BOOL and TYPE_INT get their own captions; any other type falls through to the
		// third.
		if(type == Variable.TYPE_BOOL){
			lblType.setText(I18n.str(422));
		} else if(type == Variable.TYPE_INT){
			lblType.setText(I18n.str(423));
		} else {
			lblType.setText(I18n.str(424));
		}
		
		lblWrite.setVisible(!readOnly);
		
		// Packs again because the type caption and lblWrite visibility change the needed size.
		pack();
	}
}
