/*
 * A diagram item holding one constant number, with a single output pin and no inputs. The pin's
 * type code decides how a loaded value is coerced and which constant is allocated when compiling.
 * A new item starts from a type with value 0, while a loaded one reads the type and value from
 * JSON. saveToJson writes both back. compileOutputVars binds the pin to a constant that the editor
 * allocates, so resolveLinks and compileInputVars have nothing to do.
 */
package certa.vics.ide.fbd;

import certa.vics.Utils;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.variables.VariableDef;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import org.json.JSONException;
import org.json.JSONObject;

public class FbdNumber extends AFbdItem
{
	static final Color BODY_COLOR = VariableDef.FLASH_COLOR;
	static final Color HOVER_COLOR = BODY_COLOR;

	//--- constructor for manual add
	public FbdNumber( FbdPage page, int type ) throws JSONException, FbdLoadError
	{
		// No JSON source is given for a manual add; the pin is assigned only after super returns,
		// so the base constructor cannot see it.
		super(page, null);
		// value keeps its default of 0.0 until setValue is called.
		outPin = new OutputPin(this, type, null, 0);
	}
	
	//--- constructor for load from JSON
	public FbdNumber( FbdPage page, JSONObject src ) throws JSONException, FbdLoadError
	{
		super(page, src );
		
		assert src != null;
		String s = src.getString(JSON_TYPE);
		int type = Variable.stringToType(s);
		// A result of 0 means the stored type name was not recognized, and the load is aborted.
		if( type == 0 )
			throw new FbdLoadError("Unknown num type: \"" + s + "\"");
			
		// The stored double is normalized to the pin type, e.g. 2.7 becomes 1 for boolean and 2
		// for integer; -0.5 becomes 0 for integer because the cast truncates toward zero.
		value = src.getDouble(JSON_VALUE);
		// type 1: boolean, type 2: integer
		if( type == Variable.TYPE_BOOL )
			value = value != 0 ? 1 : 0;
		else if( type == Variable.TYPE_INT )
			value = (int)value;

		outPin = new OutputPin(this, type, null, 0);
	}

	//--- edits
	
	public void setValue( double v ) 
	{
		// Only a real change marks the page modified; the new value is not coerced to the pin type
		// here.
		if( value != v )
		{
			value = v;
			markModified();
		}
	}
	
	//-----------------------------------------------------------
	
	static final String JSON_TYPE = "type";
	static final String JSON_VALUE = "value";
	
	protected OutputPin outPin;
	protected double value;
	
	@Override
	protected void init( JSONObject src ) throws JSONException, FbdLoadError
	{
		// One padding cell on the left plus two content cells gives a width of 3 cells and a
		// height of 1.
		padLeft = 1; 
		padTop = 0;
		cellBounds.width = 2 + padLeft;
		cellBounds.height = 1 + padTop; 
	}
	
	@Override
	public void saveToJson( JSONObject jso ) throws JSONException
	{
		super.saveToJson(jso);
		jso.put(JSON_TYPE,Variable.typeToString(outPin.type));
		jso.put(JSON_VALUE,Utils.numToString(value));
	}

	//=================================== DRAW ===========================================

	static final Font VALUE_FONT = new Font("Sans", Font.PLAIN, 12);

	@Override 
	public void paintShape( Graphics2D g2d ) 
	{
		updateBounds();
		
		g2d.setColor(page.editor.hoveredView == this ? HOVER_COLOR : BODY_COLOR);
		g2d.fillRect(pxBounds.x, pxBounds.y, pxBounds.width, pxBounds.height);
		g2d.setStroke(SHAPE_STROKE);
		g2d.setColor(Color.DARK_GRAY);
		g2d.drawRect(pxBounds.x, pxBounds.y, pxBounds.width, pxBounds.height);

		String vs = Utils.numToString(value);
		g2d.setFont(VALUE_FONT);
		FontMetrics fm = g2d.getFontMetrics();
		Rectangle2D rect = fm.getStringBounds(vs, g2d);
		
		g2d.setColor(Color.BLACK);
		// The text is right-aligned 4 px from the box's right edge, with its baseline 3 px above
		// the bottom.
		g2d.drawString(vs, pxBounds.x + pxBounds.width - (int)rect.getWidth() - 4, pxBounds.y + pxBounds.height - 3);

		paintFocus(g2d);
	}

	@Override 
	public void paintLinks( Graphics2D g2d ) 
	{
		outPin.paint(g2d);
	}

	//================================== ITEM INTERFACE ==========================================

	@Override 
	protected void resolveLinks( boolean strict ) throws FbdLoadError
	{}

	@Override
	public OutputPin getOutput(int index)
	{
		if( index == 0 )
			return outPin;
		return null;
	}

	@Override
	public int getOutputIndex(OutputPin pin)
	{
		// The null check keeps a null argument from matching a missing pin.
		if( outPin != null && outPin == pin )
			return 0;
		return -1;
	}

	//---------------------------- COMPILER INTERFACE ------------------------------

	@Override
	public void compileOutputVars() throws SyntaxError
	{
		// The constant is built from the current value and pin type on every compile.
		outPin.setCompiledVar(page.editor.allocNumberConst(outPin.type, value));
	}

	@Override
	public void compileInputVars() throws SyntaxError
	{}

	//============================ ITEM GEOMETRY ========================================
	
	@Override
	public void updateBounds()
	{
		// The pixel box skips the left padding cell and is inset 5 px at the top and 6 px at the
		// bottom; for cellBounds width 3 it is 2 cells wide.
		pxBounds.x = (cellBounds.x + 1) * CELL_SIZE;
		pxBounds.y = cellBounds.y * CELL_SIZE + 5;
		pxBounds.width = (cellBounds.width-1) * CELL_SIZE;
		pxBounds.height = cellBounds.height * CELL_SIZE - 11;
	}

	@Override
	public AFbdPin getPinAt(int x, int y)
	{
		if( outPin.bounds.contains(x, y) )
			return outPin;
		return null;
	}
	
	@Override
	public AFbdPin getPinAt( Rectangle r )
	{
		if( outPin.bounds.intersects(r) )
			return outPin;
		return null;
	}
	
	@Override
	public void disconnectAll()
	{
		outPin.disconnectTargets();
	}
}
