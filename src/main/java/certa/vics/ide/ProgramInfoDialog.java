/*
 * Modal dialog that edits the program id and comment of MainFrame.instance.program. showDialog
 * lazily builds one shared instance, fills the controls from the program and blocks while the
 * dialog is visible. After OK it writes the values back and reports whether they changed. Typing
 * into the id field is capped at 16 characters, and each edit revalidates it; the OK button is
 * enabled only while the id holds a non-blank character.
 */
package certa.vics.ide;

import certa.vics.I18n;
import certa.vics.compiler.Program;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

public class ProgramInfoDialog extends IdeUtils.IdeDialog
{
	private static final long serialVersionUID = 1L;
	private static ProgramInfoDialog dialog;
    boolean okPressed;
    JButton btnOk;
    JLabel lblTarget, lblHint, lblNameError;
    JTextField tfProgId;
    JPanel pnlComment;
    JTextArea txtComment;

    public static boolean showDialog(boolean isNew)
    {
    	// Built once and reused, so controls keep their layout between calls and only their
    	// contents are refreshed by setControls.
    	if (dialog == null)
    		dialog = new ProgramInfoDialog(MainFrame.instance);
    	
    	// A new program gets the cursor in the id field; an existing one gets focus on OK so Enter
    	// confirms straight away.
    	if (isNew)
    		dialog.tfProgId.requestFocusInWindow();
    	else
    		dialog.btnOk.requestFocusInWindow();
    	
    	// Reset on every call so an OK from a previous showing does not count.
    	dialog.okPressed = false;
    	Program prog = MainFrame.instance.program;
    	dialog.setControls(prog);
    	dialog.setLocationRelativeTo(dialog.getParent());
    	dialog.setVisible(true);
    	
    	// Returns false on cancel, Escape or closing the window, and also after OK when neither id
    	// nor comment changed.
    	return dialog.okPressed ? dialog.updateProgram(prog) : false;
    }
    
    class LimitDocumentFilter extends DocumentFilter
    {
        private int limit;

        public LimitDocumentFilter(int limit) 
        {
            this.limit = limit;
        }

    	@Override
        public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
            throws BadLocationException 
    	{
            // A limit of zero or less disables truncation.
            if (limit > 0)
            {
        		int currentLength = fb.getDocument().getLength();
        		// Characters that would exceed the limit: current length plus inserted text, minus
        		// the replaced span, minus the limit. For example, with 14 characters and 5 pasted
        		// over nothing, 14 + 5 - 16 - 0 = 3, so only 2 are kept. Pasting 5 over a
        		// 3-character selection gives 0, and all 5 are kept.
        		int overLimit = (currentLength + text.length()) - limit - length;
        		if (overLimit > 0)
        			text = text.substring(0, Math.max(text.length() - overLimit, 0));
            }
            super.replace(fb, offset, length, text, attrs);
        }
    }
    
    DocumentListener editUpdate = new DocumentListener() {
        public void doUpdate()
        {
        	validData();
        }
        
        public void changedUpdate(DocumentEvent e)
        {
        	doUpdate();
        }
        
        public void removeUpdate(DocumentEvent e)
        {
        	doUpdate();
        }
        
        public void insertUpdate(DocumentEvent e)
        {
        	doUpdate();
        }
    };
    
   
    public ProgramInfoDialog(JFrame parent) 
    {
    	super(parent, I18n.str(123));

        ActionListener cancel = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Uses the static dialog field rather than this; by the time a button can be
				// pressed, showDialog has stored this instance there.
				dialog.setVisible(false);
			}
		};
        ActionListener ok = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// OK does nothing while the id is blank, which also covers Enter through the
				// default button.
				if (validData())
				{
					dialog.okPressed = true;
					dialog.setVisible(false);
				}
			}
		};
		
		Container pane = getContentPane();
		// One growing column. The last row is nogrid so the buttons tagged ok and cancel are
		// placed by MigLayout's button ordering rather than in a column.
		pane.setLayout(new MigLayout("", "[grow]", "[grow][nogrid]"));

		/// controls
		JPanel pnlContents = new JPanel();
		pnlContents.setLayout(new MigLayout("insets 0 0 n 0", "", ""));
		pane.add(pnlContents, "alignx center,wrap");

		lblHint = new JLabel(I18n.str(124));
		lblHint.setOpaque(true);
		lblHint.setBackground(SystemColor.info);
		lblHint.setForeground(SystemColor.infoText);
		lblHint.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		
		txtComment = new JTextArea();
		txtComment.setLineWrap(false);
		
		/// make text area font equal to TextField font 
		txtComment.setFont(new JTextField().getFont());
		
		pnlComment = new JPanel(new BorderLayout());
		pnlComment.setBorder(BorderFactory.createTitledBorder(I18n.str(125)));
		JScrollPane scroll = new JScrollPane(txtComment);
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		pnlComment.add(scroll, BorderLayout.CENTER);

		lblNameError = new DialogErrorLabel(" " + I18n.str(126));
		lblNameError.setVisible(false);

		tfProgId = new JTextField(18);
		Font font = tfProgId.getFont();
		// Bold monospaced at 1.5 times the default size, e.g. 12 pt becomes 18 pt via integer
		// arithmetic.
		tfProgId.setFont(new Font("Monospaced", Font.BOLD, font.getSize() * 3 / 2));
	    ((AbstractDocument) tfProgId.getDocument()).setDocumentFilter(
	    	new LimitDocumentFilter(16));
	    tfProgId.getDocument().addDocumentListener(editUpdate);
		
		/// label with a-la hyperlink function - change device dialog invoker
		lblTarget = new JLabel("<>");
		lblTarget.addMouseListener(MainFrame.instance.modelClick);
		lblTarget.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

	    pnlContents.add(lblTarget, "span, gapbottom 6px, wrap");
		pnlContents.add(new JLabel(I18n.str(127)), "alignx right");
		pnlContents.add(tfProgId, "");
		pnlContents.add(lblNameError, "span, wrap");
		pnlContents.add(lblHint, "span, wrap");
		pnlContents.add(pnlComment, "w 500px, growx, h 300px, span");
		
		
		/// buttons
		JButton btn = new JButton(I18n.str(128)); 
		btn.addActionListener(cancel);
		pane.add(btn, "tag cancel");

		btnOk = new JButton("\u041e\u041a");
		btnOk.addActionListener(ok);
		pane.add(btnOk, "tag ok");		
		
		// Enter triggers OK, and Escape anywhere in the window runs cancel.
		getRootPane().setDefaultButton(btnOk);
		getRootPane().registerKeyboardAction(cancel, 
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		pack();
		setResizable(false);
    }
    
    
	/**
	 * Update form controls before showing dialog
	 * @param prg - current program  
	 */
    void setControls(Program prg)
    {
    	lblTarget.setText("<html>" + I18n.str(129) + " <b>" + prg.device.Name + "</b></html>"); 
        tfProgId.setText(prg.getProgId());
        // The comment is trimmed both here and in updateProgram, so leading or trailing whitespace
        // alone never counts as a change.
        txtComment.setText(prg.comment.trim());
        validData();
    }

	/**
	 * Modify program according to new user settings
	 * @param prg - program to modify
	 * @return 'true' if program info changed
	 */
    boolean updateProgram(Program prg)
    {
		String id = tfProgId.getText();
		String c = txtComment.getText().trim();
		// Change is detected against the old values before they are overwritten. setProgId and the
		// comment assignment run even when nothing differs.
		boolean mod = !id.equals(prg.getProgId()) || !c.equals(prg.comment); 
		prg.setProgId(id);
		prg.comment = c;
		return mod;
    }
    
	/**
	 * Enable or disable OK button and error label 
	 */
    boolean validData()
    {
        boolean error = false;
        // The check trims the text, but updateProgram stores the id exactly as typed.
        if (tfProgId.getText().trim().length() == 0)
        {
            lblNameError.setVisible(true);
            error = true;
        }
        else
            lblNameError.setVisible(false);

        btnOk.setEnabled(!error);
        // Repacks because showing or hiding the error label changes the dialog's preferred size.
        pack();
        return !error;
    }
}
