package certa.vics.ide.fbd;

import certa.vics.Utils;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariableRef;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbdPage
{
	public final FbdEditor editor;
	
	protected final ArrayList<AFbdItem> items = new ArrayList<AFbdItem>();
	protected final ArrayList<AFbdBlock> blocksOrder = new ArrayList<AFbdBlock>();
	protected final ArrayList<AFbdComment> comments = new ArrayList<AFbdComment>();
	
	private String name;
	
	//------------------------------------------------------------
	static final String JSON_NAME = "name";
	static final String JSON_ITEMS = "items";
	static final String JSON_ITEM_CLASS = "_class";
	static final String JSON_COMMENTS = "comments";
	static final String JSON_COMMENT_TYPE = "type";
	static final String COMMENT_TYPE_RECT = "rect";
	static final String COMMENT_TYPE_TEXT = "text";

	List<AFbdView> selectedList = new ArrayList<AFbdView>();

	public FbdPage( FbdEditor editor, String name )
	{
		this.editor = editor;
		this.name = name;
		internalUpdate = false;
	}

	public FbdPage( FbdEditor editor, JSONObject src, boolean fromClipboard ) throws JSONException, FbdLoadError
	{
		this.editor = editor;
		name = src.getString(JSON_NAME);
		loadFromJson(src, fromClipboard, false);
	}
	
	// returns null if the key is absent or empty
	VariableRef loadVar( String key, JSONObject jso )
	{
		String s = jso.optString(key);
		if( !Utils.strEmpty(s) )
			return editor.mainFrame.getVarsEditor().locateVar(s);
		return null;
	}
	
	//----------------------------- build from JSON ------------------------------------
	
	List<AFbdView> loadFromJson( JSONObject src, boolean swallowErrors, boolean dontAdd ) throws JSONException, FbdLoadError
	{
		ArrayList<AFbdView> result = new ArrayList<AFbdView>();  
		// Suppresses markModified while items are built. The finally block restores it even if
		// loading throws.
		internalUpdate = true;
		try
		{	
			JSONArray jsArray = src.optJSONArray(JSON_ITEMS);
			if( jsArray != null )
			{
				currentList = new ArrayList<AFbdItem>();
				for( int i = 0; i < jsArray.length(); i++ )
				{
					JSONObject jso = jsArray.getJSONObject(i);
					
					AFbdItem item = null;
					try
					{
						item = ItemsFactory.createItem(jso.getString(JSON_ITEM_CLASS), this, jso);
					}
					catch( JSONException | FbdLoadError e )
					{
						Utils.ProcessException(e, false);
						if( !swallowErrors )
							throw e;
					}		
					
					if( item != null && !dontAdd )
						addItem(item);
						
					// Nulls are kept so list positions keep matching the JSON array indices. Pin
					// ids of the remaining items then still decode to the right items.
					currentList.add(item);
				}
				
				for( AFbdItem item : currentList )
					if( item != null )
					{
						item.resolveLinks(!swallowErrors);
						result.add(item);
					}
			}
			
			jsArray = src.optJSONArray(JSON_COMMENTS);
			if( jsArray != null )
			{
				for( int i = 0; i < jsArray.length(); i++ )
				{
					JSONObject jso = jsArray.getJSONObject(i);
					
					String type = jso.getString(JSON_COMMENT_TYPE);
					
					AFbdComment c = null;
					if( COMMENT_TYPE_TEXT.equals(type) )
						c = new FbdCommentText(this, jso);
					else if( COMMENT_TYPE_RECT.equals(type) )
						c = new FbdCommentRect(this, jso);
					
					if( c != null )
					{
						if( !dontAdd )
							comments.add(c);
						result.add(c);
					}
				}
			}
		}
		finally
		{	
			internalUpdate = false;
		}
		
		return result;
	}

	//---------------------------- misc ----------------------------------------------
	
	@Override
	public String toString()
	{
		return name;
	}

	//--------------------------------------------------------------------------------------
	// saves to JSON: only non-empty comments, blocks - in exec order

	private static void removeBlocks( List<AFbdItem> list )
	{
		Iterator<AFbdItem> it = list.iterator();
		while( it.hasNext() )
			if( it.next() instanceof AFbdBlock )
				it.remove();
	}
	
	/**
	 * The list that pin ids index into. It is set only while a page is being loaded or saved, and
	 * is null otherwise.
	 */
	static List<AFbdItem> currentList;
	
	protected void saveItemsToJSON( JSONObject json, List<AFbdItem> list, List<VariableDef> vars, boolean arrange )
	{
		JSONArray jsArray = new JSONArray();
		
		if( arrange )
		{
			List<AFbdItem> tmp = new ArrayList<AFbdItem>(list);
			removeBlocks(list);
			for( AFbdBlock b : blocksOrder )
				if( tmp.contains(b) )
					list.add(b);
		}
		
		currentList = list;
		try
		{
			for( AFbdItem item : list )
			{
				JSONObject jsItem = new JSONObject();
				item.saveToJson(jsItem);
				jsItem.put(JSON_ITEM_CLASS, ItemsFactory.getClassName(item));
				jsArray.put(jsItem);
				
				if( vars != null && item instanceof FbdVariable )
				{
					VariableDef vd = ((FbdVariable)item).getVariable().varDef;
					// System variables are not collected, and each definition is added at most
					// once.
					if( !vd.isSystem() && vars.indexOf(vd) < 0 )
						vars.add(vd);
				}
			}
		
			json.put(JSON_ITEMS, jsArray);
		}
		finally
		{
			currentList = null;
		}
	}

	protected static void saveCommentsToJSON( JSONObject json, List<AFbdComment> list )
	{
		JSONArray jsArray = new JSONArray();
		for( AFbdComment c : list )
		{
			if( !c.isEmpty() )
			{
				JSONObject jsItem = new JSONObject();
				c.saveToJson(jsItem);
				// Any comment that is not a text comment is saved as rect. On load, an unknown
				// type is silently skipped.
				jsItem.put(JSON_COMMENT_TYPE, c instanceof FbdCommentText ? COMMENT_TYPE_TEXT : COMMENT_TYPE_RECT);
				jsArray.put(jsItem);
			}
		}
		json.put(JSON_COMMENTS, jsArray);
	}

	void saveVar( VariableRef vr, String key, JSONObject jso, List<VariableDef> vars )
	{
		if( vr != null )
		{
			jso.put(key, vr.fullName());
			if( vars != null )
				vars.add(vr.varDef);
		}
	}
	
	public void saveToJson( JSONObject jso, List<VariableDef> vars )
	{
		jso.put(JSON_NAME,name);
		// Blocks are moved to the end of items in exec order. On load, addItem appends them to
		// blocksOrder in that same order, which restores the execution sequence.
		removeBlocks(items);
		for( AFbdBlock b : blocksOrder )
			items.add(b);
		saveItemsToJSON(jso, items, vars, false);
		saveCommentsToJSON(jso, comments);			
	}
	
	//------------------------------------------------------------------------------------

	public VariableRef locateVar( String fullName )
	{
		return editor.mainFrame.getVarsEditor().locateVar(fullName);
	}
	
	/** returns the null constant of the given type, as an array or a single value */

	public Variable getNullVar( int type, boolean array )
	{
		// Any type other than bool or int gets the float null constants.
		if( type == Variable.TYPE_BOOL )
			return array ? editor.bNullArray : editor.bNull;
		else if( type == Variable.TYPE_INT )
			return array ? editor.iNullArray : editor.iNull;
		else
			return array ? editor.fNullArray : editor.fNull;
	}
	
	//-------------------- COMPILER -----------------------------------------
	
	/** 
	 * Compiles output vars of all variables and numbers and then output variables of blocks. 
	 * This ensures all input pins will have some inited source.
	 * Also, calls compileInputVars
	 */
	public void compileVars() throws SyntaxError
	{
		editor.freeUsedLocalVars();
		for( AFbdItem item : items )
			if( (item instanceof FbdVariable) || (item instanceof FbdNumber) )
				item.compileOutputVars();			
		
		for( AFbdBlock b : blocksOrder )
			b.compileOutputVars();
			
		for( AFbdBlock b : blocksOrder )
			b.compileInputVars();
	}

	public void compileCode( ArrayList<String> code, int pageIndex )
	{
		// Blocks are emitted in execution order, numbered from 1 in the comment lines.
		code.add("# PAGE \"" + name + "\"");
		int i = 1;
		for( AFbdBlock b : blocksOrder )
		{
			code.add("# " + (i++) + ": " + b.getClass().getSimpleName());
			b.compileCode(code);
		}
	}
	
	//--------------- source by pin id  ------------------------
	
	static int getOutPinId( OutputPin pin )
	{
		if( pin == null )
			return -1;
		
		int itemIndex = currentList.indexOf(pin.owner); 
		if( itemIndex < 0 )
			return -1;
		
		int pinIndex = pin.owner.getOutputIndex(pin);
		// Encodes item position and output index, e.g. item 3 pin 2 gives 3002. This only
		// round-trips while output indexes stay below 1000.
		return itemIndex*1000 + pinIndex;
	}
	
	static OutputPin locateOutPinById( int id )
	{
		// Decodes an id such as 3002 into item 3, pin 2. A missing id of -1 decodes to item 0, pin
		// -1.
		int itemIndex = id/1000; 
		int pinIndex = id%1000; 
		if( itemIndex < 0 || itemIndex >= currentList.size() )
			return null;
		
		AFbdItem item = currentList.get(itemIndex); 
		if( item != null )
			return item.getOutput(pinIndex);
			
		return null;
	}

	//============================= EDITOR ACTIONS =======================================
	
	private boolean internalUpdate = true;
	
	public void markModified()
	{
		if( !internalUpdate )
			editor.markModified();
	}
	
	public void addItem( AFbdItem item )
	{
		items.add(item);
		if( item instanceof AFbdBlock )
		{
			blocksOrder.add((AFbdBlock)item);
			updateBlocksOrder();
		}
		markModified();
	}
	
	public void removeItem( AFbdItem item )
	{
		item.disconnectAll();
		items.remove(item);
		if( item instanceof AFbdBlock ) 
		{
			blocksOrder.remove(item);
			updateBlocksOrder();
		}
		markModified();
	}
	
	public void setExecOrder( AFbdBlock block, int order )
	{
		// Order is 1-based, and out-of-range or unchanged values are ignored. For blocks A,B,C,
		// moving C to 1 gives C,A,B with execOrder 1,2,3.
		if( order != block.execOrder && order >= 1 && order <= blocksOrder.size() )
		{
			blocksOrder.remove(block);
			blocksOrder.add(order-1, block);
			updateBlocksOrder();
			markModified();
		}
	}
	
	private void updateBlocksOrder()
	{
		// Keeps execOrder equal to the 1-based position in blocksOrder.
		for( int i = 0; i < blocksOrder.size(); i++ )
			blocksOrder.get(i).execOrder = i + 1; 
	}

	//====================== GETTERS ===============================================
	
	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		if( name != null && !name.equals(this.name ) )
		{
			this.name = name;
			// Goes straight to the editor, so a rename is recorded even during a load.
			editor.markModified();
		}
	}
	
	//================== GEOMETRY =====================================================
	
	public AFbdView getViewAtPx( int x, int y )
	{
		for( AFbdView view : items )
			if( view.containsPx(x,y) )
				return view;
					
		// After items, rect comments are tried from last to first before any text comment. So a
		// rect wins over a text comment at the same point.
		for( int i = comments.size()-1; i >= 0; i-- )
		{
			AFbdView view = comments.get(i);
			if( (view instanceof FbdCommentRect) && view.containsPx(x,y) )
				return view;
		}
				
		for( int i = comments.size()-1; i >= 0; i-- )
		{
			AFbdView view = comments.get(i);
			if( view.containsPx(x,y) )
				return view;
		}
				
		return null;
	}
	
	public AFbdPin getPinAt(int x, int y)
	{
		for( AFbdItem item : items )
		{
			AFbdPin pin = item.getPinAt(x, y);
			if( pin != null )
				return pin; 
		}
		return null;
	}
	
	public AFbdPin getPinAt( Rectangle r )
	{
		for( AFbdItem item : items )
		{
			AFbdPin pin = item.getPinAt(r);
			if( pin != null )
				return pin; 
		}
		return null;
	}
	
	public AFbdItem getItemAtCell( int cx, int cy )
	{
		for( AFbdItem item : items )
			if( item.cellBounds.contains(cx, cy ) )
				return item;
		return null;
	}
	
	public boolean hasItemsAtCells( Rectangle r )
	{
		for( AFbdItem item : items )
			if( item.cellBounds.intersects(r) )
				return true;
		return false;
	}
	
	//---------------------------------------------------------------
	
	public void updateVars()
	{
		for( AFbdItem item : items )
			if( item instanceof FbdVariable )
				((FbdVariable)item).updatePins();
	}

	public void deleteVars( List<VariableDef> vars )
	{
		for( int i = 0; i < items.size(); )
		{
			AFbdItem item = items.get(i);
			if( item instanceof FbdVariable )
			{
				FbdVariable v = (FbdVariable)item; 
				if( vars.contains(v.getVariable().varDef) )
				{
					item.disconnectAll();
					items.remove(item);
					// The index is not advanced because the next item has shifted into position i.
					continue;
				}
			}
			
			i++;
		}
		
	}
}
