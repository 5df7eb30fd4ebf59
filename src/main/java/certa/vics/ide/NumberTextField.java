/*
 * Text field that parses its text as a number and checks it against a range chosen by valueType:
 * 0..1 for bool, the short range for int, and floatMin..floatMax otherwise. On failure it can show
 * a message in errorLabel. Every document edit calls the supplied listener with a null event; only
 * when there is no listener does the field validate itself.
 */
package certa.vics.ide;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.compiler.Variable;

import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NumberTextField extends JTextField implements DocumentListener
{
	private static final long serialVersionUID = 1L;

	/** Float minimum value limit */
	public double floatMin = -999999.0;
	
	/** Float maximum value limit */
	public double floatMax = 999999.0;
	
	/** Value type */
	public int valueType;
	
	/** When non-null: error message shown here */
	public JLabel errorLabel;

	/** Entered value */
	public double value;

	private ActionListener listener;
	
	public NumberTextField(int columns, int valueType, JLabel errorLabel, ActionListener listener)
	{
		super(columns);
		this.valueType = valueType;
		this.errorLabel = errorLabel;
		this.listener = listener;
		getDocument().addDocumentListener(this);
	}

	public void setValue(double value)
	{
    	setText(Utils.numToString(value));
	}
	
	/**
	 * Empty text is not an error: value stays NaN and the result is true.
	 */
	public boolean validData()
	{
		/// parse and validate numbers
		value = Double.NaN;   
		boolean error = false;
		double min = floatMin, max = floatMax;

		if (valueType == Variable.TYPE_BOOL)
		{
			min = 0; max = 1;
		}
		else if (valueType == Variable.TYPE_INT)
		{
			min = Short.MIN_VALUE;
			max = Short.MAX_VALUE;
		}
		
		String s = getText();
		if (!Utils.strEmpty(s))
		{
			try
			{
				// A comma is taken as the decimal point, so "2,5" reads as 2.5.
				value = Double.parseDouble(s.replace(',','.'));
				if (valueType != Variable.TYPE_FLOAT)
					value = (int) value;
				if (value < min || value > max)
					error = true;
			}
			catch (NumberFormatException e) 
			{
				error = true;
			}
		}
		
		if (error)
		{
			if (errorLabel != null)
			{
				errorLabel.setText(I18n.str(121) + " " + Utils.numToString(min) + " "
					+ I18n.str(122) + " " + Utils.numToString(max));
    			errorLabel.setVisible(true);
			}
		}
		else
		{
			if (errorLabel != null)
				errorLabel.setVisible(false);
		}
		return !error;
	}
	
	private void checkChanges() {
		if (listener != null)
			listener.actionPerformed(null);
		else
			validData();
	}
	
	
	public void insertUpdate(DocumentEvent e) {
		checkChanges();
	}

	
	public void removeUpdate(DocumentEvent e) {
		checkChanges();
	}
	
	public void changedUpdate(DocumentEvent e) {
		checkChanges();
	}
	
}
