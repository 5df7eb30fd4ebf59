/*
 * A diagram item standing for a variable reference. Its output pin always exposes the variable,
 * and an input pin exists only while the reference is writable in the diagram, so another item's
 * output can drive it. Loading finds the reference through the page by full name and stores the
 * input's source id, which resolveLinks later turns into a link; saving writes the same two keys.
 * Compiling binds both pins to the reference's single compiled variable. Editor actions may swap
 * in a same-typed reference, and updatePins rebuilds pins when type or writability changed.
 */
package certa.vics.ide.fbd;

import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.geom.Rectangle2D;

import org.json.JSONException;
import org.json.JSONObject;

public class FbdVariable extends AFbdItem
{
	protected OutputPin outPin;
	/**
	 * Null whenever the reference is not writable, so every use checks for null first.
	 */
	private InputPin inPin;
	
	private VariableRef var;
	
	//----------------------------------------------------------------
	static final String JSON_VAR_REF = "ref";
	static final String JSON_VAR_INPUT = "input";

	//--- constructor for manual add
	public FbdVariable( FbdPage page, VariableRef vr ) throws JSONException, FbdLoadError
	{
		super(page, null);
		var = vr;
		outPin = new OutputPin(this, vr.type(), null, 0);
		if( vr.isWritableInFbd() )
			inPin = new InputPin(this, vr.type(), null, 0);
	}
	
	@Override
	public String getTipText()
	{
		return var.varDef.getCommentHtml();
	}
	
	//--- constructor for load from JSON
	public FbdVariable( FbdPage page, JSONObject src ) throws JSONException, FbdLoadError
	{
		super(page, src );
		
		assert src != null;
		String s = src.getString(JSON_VAR_REF);
		// An unknown full name aborts the load with FbdLoadError.
		var = page.locateVar(s);
		if( var == null )
			throw new FbdLoadError("Unknown variable: \"" + s + "\"");
			
		outPin = new OutputPin(this, var.type(), null, 0);
		if( var.isWritableInFbd() )
		{
			inPin = new InputPin(this, var.type(), null, 0);
			// A missing key yields -1; the id becomes a real link only when resolveLinks runs
			// after all items are loaded.
			inPin.initSourceId(src.optInt(JSON_VAR_INPUT,-1));
		}
	}

	
	@Override
	protected void init( JSONObject src ) throws JSONException, FbdLoadError
	{
		padLeft = 1; 
		padTop = 0;
		// One padding cell plus seven content cells gives a width of 8 cells.
		cellBounds.width = 7 + padLeft;
		cellBounds.height = 1 + padTop; 
	}
	
	@Override
	public void saveToJson( JSONObject jso ) throws JSONException
	{
		super.saveToJson(jso);
		jso.put(JSON_VAR_REF,var.fullName());
		if( inPin != null )
			jso.put(JSON_VAR_INPUT, inPin.getSourceId());
	}

	//=================================== DRAW ===========================================

	static final Font NAME_FONT = new Font("Sans", Font.PLAIN, 12);
	static final Font SYS_NAME_FONT = new Font("Sans",Font.BOLD | Font.ITALIC,12);
	static final Font SYS_MARK_FONT = new Font("Sans",Font.BOLD,10);

	static final Stroke FOCUS_STROKE = new BasicStroke(3);
	
	@Override 
	public void paintShape( Graphics2D g2d ) 
	{
		// The name is highlighted when the editor's selected variable is this reference's
		// definition.
		boolean selVar = page.editor.selVar == var.varDef;
		
		updateBounds();

		boolean sys = var.varDef.isSystem();
		boolean alarm = var.varDef.isAlarm();
		
		// The alarm color takes precedence over the definition's memory color.
		Color body = alarm ? VariableDef.ALARM_COLOR : var.varDef.getMemColor();
		Color hover = body;
		
		g2d.setColor(page.editor.hoveredView == this ? hover : body);
		g2d.fillRect(pxBounds.x, pxBounds.y, pxBounds.width, pxBounds.height);
		if( selVar )
		{
			g2d.setColor(SystemColor.textHighlight);
			// The highlight band is inset 10 px on each side, so the body color stays visible at
			// both ends.
			g2d.fillRect(pxBounds.x + 10, pxBounds.y, pxBounds.width - 20, pxBounds.height);
		}
		g2d.setStroke(SHAPE_STROKE);
		g2d.setColor(Color.DARK_GRAY);
		g2d.drawRect(pxBounds.x, pxBounds.y, pxBounds.width, pxBounds.height);

		g2d.setFont( sys ? SYS_NAME_FONT : NAME_FONT );
		String s = var.shortName();

		FontMetrics fm = g2d.getFontMetrics();
		Rectangle2D rect = fm.getStringBounds(s, g2d);
		
		g2d.setColor(selVar ? SystemColor.textHighlightText : Color.BLACK);
		// The name is centered in the box, then shifted 6 px right; its baseline sits 4 px above
		// the bottom.
		g2d.drawString(s, pxBounds.x + (pxBounds.width - (int)rect.getWidth())/2 + 6, pxBounds.y + pxBounds.height - 4 ); 
		
		if( sys )
		{
			g2d.setFont(SYS_MARK_FONT);
			g2d.setColor(Color.BLACK);
			g2d.drawString("S", pxBounds.x + pxBounds.width - 8, pxBounds.y + 10 );
		}
		
		if( alarm )
		{
			g2d.setFont(SYS_MARK_FONT);
			g2d.setColor(Color.BLACK);
			g2d.drawString("A", pxBounds.x + pxBounds.width - 8, pxBounds.y + 10 );
		}

		paintFocus(g2d);
		
		// The input pin is drawn with the shape, while the output pin is drawn in paintLinks.
		if( inPin != null )
			inPin.paint(g2d);
	}

	@Override 
	public void paintLinks( Graphics2D g2d ) 
	{
		outPin.paint(g2d);
	}

	//================================== ITEM INTERFACE ==========================================

	@Override 
	protected void resolveLinks( boolean strict ) throws FbdLoadError
	{
		if( inPin != null )
			inPin.resolveLink(strict);
	}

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
		if( pin != null && pin == outPin )
			return 0;
		return -1;
	}

	//---------------------------- COMPILER INTERFACE ------------------------------

	@Override
	public void compileOutputVars()
	{
		// Both pins share one compiled variable, so writes through the input and reads through the
		// output use the same storage.
		Variable v = var.getCompiledVar();
		outPin.setCompiledVar( v );
		if( inPin != null )
			inPin.setCompiledVar( v );
	}

	@Override
	public void compileInputVars() throws SyntaxError
	{}

	//------------------------------------------------------

	public boolean isWritten()
	{
		// Only a writable reference with a connected source counts as written.
		return inPin != null && inPin.getSource() != null;
	}

	//============================= EDITOR ACTIONS =======================================
	
	public VariableRef getVariable()
	{
		return var;
	}
	
	public void setVariable( VariableRef var )
	{
		// A change is accepted only if the new reference is non-null, different and of the same
		// type, so the existing output links stay type-correct and the output pin is kept.
		if( this.var != var && var != null && var.type() == this.var.type() )
		{
			this.var = var;
			
			if( var.isWritableInFbd() )
			{
				if( inPin == null )
				{
					inPin = new InputPin(this, var.type(), null, 0);
					// The new pin's bounds, which getPinAt tests, are set at once.
					inPin.updateBounds();
				}
			}
			else
			{
				if( inPin != null )
				{
					// The source link is cut before the pin is dropped so the source does not keep
					// a link to a discarded pin.
					inPin.connectSource(null);
					inPin = null;
				}
			}
			
			markModified();
		}
	}

	//============================ ITEM GEOMETRY ========================================

	@Override
	public void updateBounds()
	{
		pxBounds.x = (cellBounds.x + 1) * CELL_SIZE;
		// The pixel box skips the left padding cell and is inset 4 px at the top and 5 px at the
		// bottom.
		pxBounds.y = cellBounds.y * CELL_SIZE + 4;
		pxBounds.width = (cellBounds.width - 1) * CELL_SIZE;
		pxBounds.height = cellBounds.height * CELL_SIZE - 9;
	}

	@Override
	public AFbdPin getPinAt(int x, int y)
	{
		// The output pin is tested first, so it wins where the two pins overlap.
		if( outPin.bounds.contains(x, y) )
			return outPin;
		else if( inPin != null && inPin.bounds.contains(x, y) )
			return inPin;
		return null;
	}
	
	@Override
	public AFbdPin getPinAt( Rectangle r )
	{
		if( outPin.bounds.intersects(r) )
			return outPin;
		else if( inPin != null && inPin.bounds.intersects(r) )
			return inPin;
		return null;
	}

	//------------------------------------------------------------
	@Override
	public void disconnectAll()
	{
		outPin.disconnectTargets();
		if( inPin != null )
			inPin.connectSource(null);
	}
	
	protected void updateVarRef()
	{
		// The item is registered with the definition only if it is read or written; w tells the
		// definition which.
		boolean w = isWritten(); 
		boolean r = outPin.hasTargets();
		if( r || w )
			var.varDef.addFbdRef( this, w );
	}

	/** re-creates input/output pins depending on var type & writable properties */
	public void updatePins()
	{
		// For example, if a reference becomes read-only with the same type, the input pin is
		// disconnected and dropped but the output and its links survive. A type change instead
		// rebuilds both pins and drops every output link.
		boolean typeChanged = var.type() != outPin.type;
		boolean wrChanged = var.isWritableInFbd() != (inPin != null);
		if( typeChanged || wrChanged )
		{
			if( inPin != null )
				inPin.connectSource(null);
			inPin = var.isWritableInFbd() ? new InputPin(this, var.type(), null, 0) : null;
			if( typeChanged )
			{
				outPin.disconnectTargets();
				outPin = new OutputPin(this, var.type(), null, 0);
			}
		}
	}
	
}
