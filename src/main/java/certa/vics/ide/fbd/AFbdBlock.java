/*
 * Base class for function blocks placed on the cell grid, each with typed input and output pins
 * and an execution order. init builds the pins through createPins, sets the width and then
 * restores each input's source id from the saved inputs array, by position. Compilation needs a
 * fixed order: compileOutputVars assigns a variable to each output, compileInputVars then copies
 * those variables into the connected inputs, and compileCode emits the block's command followed by
 * moves into the target variables. Painting caches the error text in paintShape so that paintLinks
 * can draw it below the block.
 */
package certa.vics.ide.fbd;

import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.FbdLoadError;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AFbdBlock extends AFbdItem {

	static final Color BODY_COLOR = new Color(0xD0D0D0);
	static final Color HOVER_COLOR = BODY_COLOR;

	protected int execOrder;
	protected ArrayList<InputPin> inputs;
	protected ArrayList<OutputPin> outputs;
	
	public AFbdBlock(FbdPage page, JSONObject src) throws JSONException, FbdLoadError {
		super(page, src);
	}
	
	protected static String imgUrl(String fileName) {
		return ClassLoader.getSystemResource(fileName).toString();
	}
	
	protected static final String JSON_INPUTS = "inputs";
	
	@Override
	protected void init(JSONObject src) throws JSONException, FbdLoadError {
		// One padding cell on the left and one on top lie outside the drawn body; the top row
		// holds the execution-order label.
		padLeft = 1;
		padTop = 1;
		inputs = new ArrayList<InputPin>();
		outputs = new ArrayList<OutputPin>();
		createPins(src);
		// Width counts the padding cell, so the default body is one cell wide plus one cell of
		// padding.
		cellBounds.width = initWidth(src) + padLeft;
		if (src != null) { 
			JSONArray inputsArray = src.getJSONArray(JSON_INPUTS);
			for (int i = 0; i < inputs.size(); ++i) {
				// Source ids are assigned by input index, so the saved array must list at least as
				// many entries as createPins produced.
				inputs.get(i).initSourceId(inputsArray.getInt(i));
			}
		}
	}
	
	@Override
	public void saveToJson(JSONObject jso) throws JSONException {
		super.saveToJson(jso);
		JSONArray inputsArray = new JSONArray();
		jso.put(JSON_INPUTS, inputsArray);
		 for (InputPin pin : inputs) {
			 inputsArray.put(pin.getSourceId());
		 }
	}

	protected  abstract void createPins(JSONObject src) throws JSONException, FbdLoadError;

	protected int initWidth(JSONObject src) throws JSONException, FbdLoadError {
		return 1;
	}

	public String getError() {
		return null;
	}
	
	static final Font ORDER_FONT = new Font("Sans", Font.PLAIN, 12);
	static final Font ERROR_FONT = new Font("Sans", Font.PLAIN, 10);

	private String error = null;
	
	@Override
	public void paintShape(Graphics2D g2d) {
		// Stored here because paintLinks, which runs separately, draws the same error text.
		error = getError();
		updateBounds();
		if (error == null) {
			g2d.setColor(page != null && page.editor.hoveredView == this ? HOVER_COLOR : BODY_COLOR);
		} else {
			g2d.setColor(Color.RED);
		}
		g2d.fillRect(pxBounds.x, pxBounds.y, pxBounds.width, pxBounds.height);
		g2d.setStroke(SHAPE_STROKE);
		g2d.setColor(Color.DARK_GRAY);
		g2d.drawRect(pxBounds.x, pxBounds.y, pxBounds.width, pxBounds.height);
		g2d.setColor(Color.BLACK);
		g2d.setFont(ORDER_FONT);
		g2d.drawString(Integer.toString(execOrder), pxBounds.x, pxBounds.y - 2);
		paintFocus(g2d);
		for (InputPin pin : inputs)
			pin.paint(g2d);
		
	}

	@Override
	public void paintLinks(Graphics2D g2d) {
		for (OutputPin pin : outputs)
			pin.paint(g2d);
		if (error != null) {
			g2d.setColor(Color.RED);
			g2d.setFont(ERROR_FONT);
			g2d.drawString(error, pxBounds.x, pxBounds.y + pxBounds.height + 20);
		}
	}

	@Override
	protected void resolveLinks(boolean strict) throws FbdLoadError {
		for (InputPin input : inputs) {
			input.resolveLink(strict);
		}
	}

	@Override
	public OutputPin getOutput(int index) {
		if (index >= 0 && index < outputs.size())
			return outputs.get(index);
		else
			return null;
	}

	@Override
	public int getOutputIndex(OutputPin pin) {
		return outputs.indexOf(pin);
	}
	
	private boolean needGlobalVar(OutputPin out) {
		// An output must keep its value between cycles when any target block runs at the same or
		// an earlier order than this one. For example, this block at order 5 feeding a block at
		// order 3 needs a global. Targets that are FbdVariable items are followed to their own
		// targets.
		for (InputPin in : out.targets) {
			if (in.owner instanceof AFbdBlock && ((AFbdBlock) in.owner).execOrder <= execOrder)
				return true;
			if (in.owner instanceof FbdVariable) {
				if (needGlobalVar(((FbdVariable) in.owner).outPin))
					return true;
			}
		}
		return false;
	}
	
	@Override
	public void compileOutputVars() throws SyntaxError {
		for (OutputPin out : outputs) {
			if (needGlobalVar(out)) {
				// Global outputs start at 0.0, which is the value an earlier-ordered reader sees
				// before the first write.
				out.setCompiledVar(page.editor.allocGlobalVar(out.type, 0.0));
			} else {
				// A local is allocated when the output has no targets or any target is not a
				// variable. Otherwise the output shares the variable of the first target variable,
				// and compileCode adds moves for the remaining ones.
				boolean needAlloc = out.targets.isEmpty();
				for (int i = 0; i < out.targets.size() && !needAlloc; ++i) {
					if (!out.targets.get(i).isVariable())
						needAlloc = true;
				}
				if (needAlloc) {
					out.setCompiledVar(page.editor.allocLocalVar(out.type));
				} else {
					out.setCompiledVar(((FbdVariable) out.targets.get(0).owner).outPin.getCompiledVar());
				}
			}
		}
	}
	
	@Override
	public void compileInputVars() throws SyntaxError {
		for (InputPin in : inputs) {
			OutputPin src = in.getSource();
			if (src != null)
				in.setCompiledVar(src.getCompiledVar());
			else
				in.setCompiledVar(page.getNullVar(in.type, in.isArray));
		}
	}

	public abstract void makeSpecificCode(ArrayList<String> code);
	
	public void compileCode(ArrayList<String> code) {
		makeSpecificCode(code);
		for (OutputPin out : outputs) {
			Variable src = out.getCompiledVar();
			for (InputPin tgt : out.targets) {
				if (tgt.isVariable()) {
					Variable dest = tgt.getCompiledVar();
					// A move is skipped when the output already writes straight into that
					// variable, which is the case for the first variable target when the output
					// reused it.
					if (src != dest) {
						code.add(moveCmdName(out.type) + " " + src.fullName() + " " + dest.fullName());
					}
				}
			}
		}
	}
	
	private static String moveCmdName(int type) {
		// Any type other than bool or int falls through to the float move.
		if (type == Variable.TYPE_BOOL)
			return "MovB";
		else if (type == Variable.TYPE_INT)
			return "MovI";
		else
			return "MovF";
	}
	
	@Override
	public void updateBounds() {
		// With padTop 1, three inputs and one output give a height of 4 cells, of which 3 cells
		// are drawn in pixels.
		cellBounds.height = Math.max(inputs.size(), outputs.size()) + padTop;
		pxBounds.x = (cellBounds.x + padLeft) * CELL_SIZE; 
		pxBounds.y = (cellBounds.y + padTop) * CELL_SIZE;
		pxBounds.width = (cellBounds.width - padLeft) * CELL_SIZE;
		pxBounds.height = (cellBounds.height - padTop) * CELL_SIZE;
	}

	@Override
	public AFbdPin getPinAt(int x, int y) {
		// Inputs are tested before outputs, so an input wins where their bounds overlap.
		for (InputPin pin : inputs)
			if (pin.bounds.contains(x, y))
				return pin;
		for (OutputPin pin : outputs)
			if (pin.bounds.contains(x, y))
				return pin;
		return null;
	}

	@Override
	public AFbdPin getPinAt(Rectangle r) {
		for (InputPin pin : inputs)
			if (pin.bounds.intersects(r))
				return pin;
		for (OutputPin pin : outputs)
			if (pin.bounds.intersects(r))
				return pin;
		return null;
	}
	
	@Override
	public void disconnectAll() {
		for (OutputPin p : outputs) p.disconnectTargets();
		for (InputPin p : inputs) p.connectSource(null);
	}
	
}
