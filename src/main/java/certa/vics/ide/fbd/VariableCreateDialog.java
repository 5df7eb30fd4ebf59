/*
 * Lets the user pick an existing variable and wraps it in a new FbdVariable block for the given
 * page. One dialog instance is built on first use and reused. Each showDialog call refills the
 * combo box through setControls, packs and positions the window, shows it, and reads okPressed and
 * the selection once setVisible(true) returns. The OK and Cancel listeners set okPressed and hide
 * the window, which ends that wait.
 */
package certa.vics.ide.fbd;

import certa.vics.I18n;
import certa.vics.ide.FbdLoadError;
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
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.json.JSONException;

public class VariableCreateDialog extends IdeUtils.IdeDialog
{
	private static final long serialVersionUID = 1L;

	/**
	 * Created by the first showDialog call and kept, so lastVar and the layout survive between
	 * calls.
	 */
	private static VariableCreateDialog dialog;

    /**
     * Reset to false before every showing and set true only by the OK listener, so Cancel and
     * Escape leave it false.
     */
    boolean okPressed;
    JButton btnOk;
    JComboBox<VariableRef> cmbxVar;
    
    public static FbdVariable showDialog(FbdPage page, Component owner, int screenX, int screenY)
    throws JSONException, FbdLoadError {
    	if(dialog == null){
    		dialog = new VariableCreateDialog(MainFrame.instance);
    	}
		dialog.cmbxVar.requestFocusInWindow();
    	dialog.okPressed = false;
    	dialog.setControls();
	    dialog.pack();
	    
	    Main.setDlgLocation(dialog, owner, screenX, screenY);
	    dialog.setVisible(true);
	    // An empty variable list leaves no selection, and that case returns null just as Cancel
	    // does.
	    if(dialog.okPressed && dialog.cmbxVar.getSelectedItem() != null){
	    	// Stored so the next setControls call can preselect the same variable.
	    	dialog.lastVar = (VariableRef) dialog.cmbxVar.getSelectedItem();
	    	return new FbdVariable(page, dialog.lastVar);
	    } else {
	    	return null;
	    }
	}
    
    public VariableCreateDialog(JFrame parent) {
		super(parent, I18n.str(426));
		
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
		
		Container pane = getContentPane();
		// One growing column; the second row is nogrid so the tagged buttons share it, and
		// MigLayout orders them by their ok/cancel tags.
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));
		
		/* contents */ {
			JPanel pnlContents = new JPanel();
			pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", ""));
			pane.add(pnlContents, "alignx center,wrap");
			
			cmbxVar = new JComboBox<VariableRef>();
			cmbxVar.setMaximumRowCount(20);
			
			pnlContents.add(cmbxVar, "alignx center, wrap");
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
		
		// Enter fires the OK button as the default button, and Escape anywhere in the window runs
		// the same listener as Cancel.
		getRootPane().setDefaultButton(btnOk);
		getRootPane().registerKeyboardAction(cancel, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		
        pack();
        setResizable(false);
	}

	/**
	 * Last variable confirmed with OK; kept across showings because the instance is reused.
	 */
	VariableRef lastVar = null;
	
	void setControls(){
		// The list is fetched again on every showing, so variables added since the last call
		// appear; VariableSelectDialog passes a type in the second argument, here it is 0.
		ArrayList<VariableRef> vars = MainFrame.instance.getVarsEditor().getAllVariables(true, 0);
		Vector<VariableRef> vector = new Vector<VariableRef>(vars);
		cmbxVar.setModel(new DefaultComboBoxModel<VariableRef>(vector));
		if(lastVar != null)
			cmbxVar.setSelectedItem(lastVar);
		// A fresh DefaultComboBoxModel already selects its first element, and JComboBox ignores
		// setSelectedItem for an item not in the list, so this guard ensures a non-empty list ends
		// with an entry selected.
		if(cmbxVar.getSelectedIndex() < 0 && cmbxVar.getItemCount() > 0)
			cmbxVar.setSelectedIndex(0);
	}
}
