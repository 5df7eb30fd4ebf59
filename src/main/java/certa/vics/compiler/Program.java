package certa.vics.compiler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

/** Program of the controller (file version 600): variables, ports and Modbus profiles,
 *  schedules, HMI menu and code; loaded from a .vics / .vics-fbd file or filled by the IDE editors.
 *  Names of the user variable domains: Const (Flash), Ram, Store (EEPROM), Ext (NVRAM),
 *  as the system domains SysIn/SysOut, SysStore, SysExt. */
public class Program {

	/** File version that this editor writes */
	static final int FILE_VERSION = 600;
	/** Number of the Modbus slave profiles */
	static final int SLAVE_PROFILES_COUNT = 3;

	/** The file cannot be opened by this editor */
	public static class OldEditorError extends Exception {
		private static final long serialVersionUID = 1L;

		public OldEditorError(String message) {
			super(message);
		}
	}

	/** Target device; null until the Target line is read */
	public Device device;
	/** Version of the loaded file */
	public int fileVersion = FILE_VERSION;
	/** Program comment */
	public String comment = "";
	/** CRC of the code */
	public int codeCrc;
	/** Everything after the final End of the file */
	public String extraData = "";
	/** Human program ID */
	private String progId = "";

	public final VariablesBlock Constants = new VariablesBlock("Const", "Flash", true);
	public final VariablesBlock RamVars = new VariablesBlock("Ram", "RAM", false);
	public final VariablesBlock EepromVars = new VariablesBlock("Store", "EEPROM", false);
	public final VariablesBlock NvramVars = new VariablesBlock("Ext", "NVRAM", false);

	/** Source lines of the code */
	public final ArrayList<String> codeSource = new ArrayList<String>();
	public final CodeBlock MainCode = new CodeBlock("Main");
	public final Map<String, CodeBlock> Subs = new LinkedHashMap<String, CodeBlock>();

	public final ScheduleBlock Schedules = new ScheduleBlock();
	public ModbusSlaveProfile[] slaveProfiles = new ModbusSlaveProfile[0];
	public Port[] rs485Ports = new Port[0];
	public Port[] tcpSlavePorts = new Port[0];
	public Port usbPort;

	public final MenuItemMenu mainMenu = new MenuItemMenu(null, null, 0, "");
	public final MenuStringsBuffer menuStrings = new MenuStringsBuffer();
	public final MenuVariables menuVars = new MenuVariables();

	/** Variable at address 0 that fills the gaps of the slave profiles */
	private final Variable dumbVar;

	/** Empty program; loadFromFile() or load() fills it */
	public Program() {
		try {
			dumbVar = new VariablesBlock("Null", "", true).createDeviceVar("dumb", Variable.TYPE_BOOL, 0);
		} catch (SyntaxError e) {
			throw new IllegalStateException(e);
		}
	}

	/** New program for the device */
	public Program(Device device) {
		this();
		setDevice(device);
	}

	/** Sets the device and creates the parts that depend on it */
	private void setDevice(Device dev) {
		device = dev;
		RamVars.startAddress = dev.RamStart;
		EepromVars.startAddress = dev.EepromStart;
		NvramVars.startAddress = dev.NvramStart;
		slaveProfiles = new ModbusSlaveProfile[SLAVE_PROFILES_COUNT];
		for (int i = 0; i < slaveProfiles.length; i++) {
			slaveProfiles[i] = new ModbusSlaveProfile(i);
			slaveProfiles[i].clear(dumbVar);
		}
		rs485Ports = new Port[dev.RS485count];
		for (int i = 0; i < rs485Ports.length; i++)
			rs485Ports[i] = new Port(Port.PortType.RS485, i, slaveProfiles[0]);
		tcpSlavePorts = new Port[dev.HasEthernet ? dev.RS485count : 0];
		for (int i = 0; i < tcpSlavePorts.length; i++)
			tcpSlavePorts[i] = new Port(Port.PortType.TCP, i, slaveProfiles[0]);
		usbPort = dev.HasUSB ? new Port(Port.PortType.USB, 0, slaveProfiles[0]) : null;
	}

	// ---------------------------------------------------------------- identity

	/** Program ID without trailing spaces and zeros */
	public String getProgId() {
		int len = progId.length();
		while (len > 0 && (progId.charAt(len - 1) == ' ' || progId.charAt(len - 1) == 0))
			len--;
		return progId.substring(0, len);
	}

	public void setProgId(String id) {
		progId = (id == null) ? "" : id;
	}

	/** Program ID as one token of the source file: characters out of 33..126 are written as '_' */
	public String getEncodedId() throws CompilerError {
		String id = getProgId();
		if (id.length() > 16)
			throw new CompilerError("Program ID is longer than 16 characters: \"" + id + "\"");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			sb.append((c <= 32 || c > 126) ? '_' : c);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- variables and links

	/** Finds variable "Domain.t.name", "Domain.t.arr[i]" or "Domain.t.arr.size" */
	public Variable locateVar(String fullName) throws SyntaxError {
		Variable.NameParser np = new Variable.NameParser(fullName);
		VariablesBlock b = locateUserBlock(np.domain);
		if (b == null)
			b = locateSysBlock(np.domain);
		Variable v = (b != null) ? b.locateVar(np.name, np.type) : null;
		if (v == null)
			throw new SyntaxError("Unknown variable: \"" + fullName + "\"");
		return v;
	}

	public VariablesBlock locateUserBlock(String name) {
		for (VariablesBlock b : new VariablesBlock[] {Constants, RamVars, EepromVars, NvramVars})
			if (b.name.equalsIgnoreCase(name))
				return b;
		return null;
	}

	public VariablesBlock locateSysBlock(String name) {
		if (device != null)
			for (VariablesBlock b : new VariablesBlock[] {device.SysInVars, device.SysOutVars, device.SysStoreVars, device.SysExtVars})
				if (b.name.equalsIgnoreCase(name))
					return b;
		return null;
	}

	/** Resolves names of variables in menu, schedules, slave profiles and master requests */
	public void resolveLinks() throws SyntaxError {
		menuVars.clear();
		mainMenu.resolveLinks(this);
		menuVars.optimizeVars();
		Schedules.resolveLinks(this);
		for (ModbusSlaveProfile p : slaveProfiles)
			p.resolveLinks(this);
		for (Port p : allPorts())
			if (p.masterProfile != null)
				p.masterProfile.resolveLinks(this);
	}

	private ArrayList<Port> allPorts() {
		ArrayList<Port> res = new ArrayList<Port>();
		for (Port p : rs485Ports)
			res.add(p);
		for (Port p : tcpSlavePorts)
			res.add(p);
		if (usbPort != null)
			res.add(usbPort);
		return res;
	}

	/** Empties what the editors compile again: user variables, code, menu strings and HMI variables;
	 *  with <tt>profiles</tt> also the registers of the slave profiles. Ports and their settings stay. */
	public void clear(boolean profiles) {
		clearVars();
		MainCode.clear();
		Subs.clear();
		codeSource.clear();
		menuStrings.clear();
		menuVars.clear();
		if (profiles)
			for (ModbusSlaveProfile p : slaveProfiles)
				p.clear(dumbVar);
	}

	/** Empties the user variable blocks */
	public void clearVars() {
		Constants.clear();
		RamVars.clear();
		EepromVars.clear();
		NvramVars.clear();
	}

	public boolean hasSchedule() {
		return device != null && device.HasSchedule;
	}

	// ---------------------------------------------------------------- loader

	/** Loads a .vics text file (UTF-8) or a .vics-fbd file (ZIP with the entry "program").
	 * @param compile also resolve the links and compile the code */
	public void loadFromFile(String path, boolean compile) throws IOException, ErrorInFile, DevpropsError {
		throw new UnsupportedOperationException("loadFromFile: not written yet");
	}

	/** Loads the program text. fileName is used in error messages. */
	public void load(BufferedReader reader, boolean compile, String fileName) throws IOException, ErrorInFile, DevpropsError {
		throw new UnsupportedOperationException("load: not written yet");
	}

	// ---------------------------------------------------------------- assembler

	/** Compiles the code lines into MainCode and Subs and keeps them in codeSource.
	 *  ErrorInFile.line is the 1-based index in lines. */
	public void loadCode(String[] lines) throws ErrorInFile {
		throw new UnsupportedOperationException("loadCode: not written yet");
	}

	// ---------------------------------------------------------------- binary helpers (little-endian)

	public static int fillByte(int v, byte[] b, int i) {
		b[i] = (byte) v;
		return i + 1;
	}

	public static int fillWord(int v, byte[] b, int i) {
		b[i] = (byte) v;
		b[i + 1] = (byte) (v >> 8);
		return i + 2;
	}

	public static int fillWord32(int v, byte[] b, int i) {
		i = fillWord(v, b, i);
		return fillWord(v >> 16, b, i);
	}

	/** Type of a variable in the tables: bool 0, int 1, float 2 + digits */
	public static int varTypeEncode(int varType, int digits) {
		if (varType == Variable.TYPE_BOOL)
			return 0;
		if (varType == Variable.TYPE_INT)
			return 1;
		return 2 + digits;
	}

	public static int decodeInt(String s, String errMsg) throws SyntaxError {
		try {
			return Integer.decode(s.trim());
		} catch (NumberFormatException e) {
			throw new SyntaxError(errMsg + ": \"" + s + "\"");
		}
	}

	// ---------------------------------------------------------------- binary image (issue 5)

	/** Program Flash image */
	public byte[] flash;
	/** Init images of EepromVars and NvramVars */
	public byte[] eeprom, nvram;

	public void makeBinaryData() throws SyntaxError, ErrorInFile {
		throw new UnsupportedOperationException("makeBinaryData: not written yet");
	}

	public void dumpBinaryData(PrintWriter out) throws SyntaxError, ErrorInFile {
		throw new UnsupportedOperationException("dumpBinaryData: not written yet");
	}

	public void printFlashHex(PrintWriter out, int flashStartAddr) {
		throw new UnsupportedOperationException("printFlashHex: not written yet");
	}

	public static String regsToProgName(int r0, int r1, int r2, int r3, int r4, int r5, int r6, int r7) {
		throw new UnsupportedOperationException("regsToProgName: not written yet");
	}

	public int getRamSize() {
		throw new UnsupportedOperationException("getRamSize: not written yet");
	}

	public int getEepromSize() {
		throw new UnsupportedOperationException("getEepromSize: not written yet");
	}

	public int getNvramSize() {
		throw new UnsupportedOperationException("getNvramSize: not written yet");
	}

	public int getFlashSize() {
		throw new UnsupportedOperationException("getFlashSize: not written yet");
	}

	public int getMenuSize() throws CompilerError {
		throw new UnsupportedOperationException("getMenuSize: not written yet");
	}

	public int getAlarmsCount() {
		throw new UnsupportedOperationException("getAlarmsCount: not written yet");
	}

	public int getArchivedAlarmsCount() {
		throw new UnsupportedOperationException("getArchivedAlarmsCount: not written yet");
	}

	public int getAllCodeSize() {
		throw new UnsupportedOperationException("getAllCodeSize: not written yet");
	}

	public int getRamInitSize() {
		throw new UnsupportedOperationException("getRamInitSize: not written yet");
	}

	public int getConstantsSize() throws CompilerError {
		throw new UnsupportedOperationException("getConstantsSize: not written yet");
	}

	public int getHmiVarsSize() throws CompilerError {
		throw new UnsupportedOperationException("getHmiVarsSize: not written yet");
	}

	public int getAllCommProfilesSize() throws CompilerError {
		throw new UnsupportedOperationException("getAllCommProfilesSize: not written yet");
	}

	/** 32-bit CRC (CRC-32, as java.util.zip) of data[offset..offset+length) */
	public static int calcFlashCRC32(byte[] data, int offset, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, offset, length);
		return (int) crc.getValue();
	}

	// ---------------------------------------------------------------- older (v4..v5) members (issue 6)
	// The LCD windows, string lists, event archive and Modbus table of file versions 4 and 5: the loader
	// reads their sections, tools.* print them. The image of firmware 6 has no place for them.

	/** Path given to loadFromFile() */
	public String SourceFile;
	/** Slave table of a version 4 file */
	public final ModbusBlock Modbus = new ModbusBlock();
	/** Tables of the RS485 ports of version 5 files; a version 4 file has one table, port 1's */
	public ModbusBlock Modbus1 = Modbus, Modbus2;
	/** Windows and string lists by name, in file order */
	public final Map<String, Window> Windows = new LinkedHashMap<String, Window>();
	public final Map<String, StringList> Strings = new LinkedHashMap<String, StringList>();
	/** Key combinations (up+down, left+right, down+left, up+right) and the windows that they open */
	public static final String[] KEYS = {"UP_DOWN", "LEFT_RIGHT", "DOWN_LEFT", "UP_RIGHT"};
	public final Window[] keyWindows = new Window[KEYS.length];
	public final Archive archive = new Archive();
	/** Gap before the constants in flash: the image has none */
	public int flashGapSize;

	public String getSourceFile() {
		return SourceFile;
	}

	public int getModbusSize() {
		return Modbus.getSize();
	}

	/** Bytes of the windows and string lists */
	public int getWindowsSize() {
		int size = 0;
		for (Window w : Windows.values())
			size += w.getSize();
		for (StringList sl : Strings.values())
			size += sl.getBytesCount();
		return size;
	}

	/** Flash address of the windows: they are not placed in the image */
	public int getWindowsAddress() {
		return 0;
	}

	public static String wordToHex2(int v) {
		return String.format("%04x", v & 0xFFFF);
	}

	public void registerWindow(Window w) throws SyntaxError {
		if (Windows.containsKey(w.Name))
			throw new SyntaxError("Duplicate window: \"" + w.Name + "\"");
		Windows.put(w.Name, w);
	}

	public void registerStrings(StringList sl) throws SyntaxError {
		if (containsStrings(sl.Name))
			throw new SyntaxError("Duplicate strings: \"" + sl.Name + "\"");
		Strings.put(sl.Name, sl);
	}

	public Window locateWindow(String name, String place) throws SyntaxError {
		Window w = Windows.get(name);
		if (w == null)
			throw new SyntaxError("Unknown window: \"" + name + "\" (" + place + ")");
		return w;
	}

	public StringList locateStrings(String name) throws SyntaxError {
		StringList sl = Strings.get(name);
		if (sl == null)
			throw new SyntaxError("Unknown strings: \"" + name + "\"");
		return sl;
	}

	public boolean containsStrings(String name) {
		return Strings.containsKey(name);
	}

	/** Copies the LCD codes of the string to buf at offset; returns the offset after them */
	public int fillWindowString(WindowString ws, byte[] buf, int offset) {
		System.arraycopy(ws.Bytes, 0, buf, offset, ws.Bytes.length);
		return offset + ws.Bytes.length;
	}

	/** Text of an archive event (8 characters, spaces kept as '_') */
	public WindowString newArchiveString(String s) {
		return new WindowString(s.replace(' ', '_'), device.FONT, 8);
	}

	/** Sections "Modbus", "Strings <name>", "Window <type>.<name>", "Keys", "Archive" as tools.ExportSource prints them */
	private void readOlder(Loader ld, String[] tk) throws SyntaxError {
		String key = tk[0];
		if (key.equalsIgnoreCase("Modbus")) {
			Modbus.clear(dumbVar);
			for (String t; (t = ld.next("EndModbus")) != null; ) {
				String[] rt = t.split("\\s+");
				String reg = rt[0].toLowerCase();
				int p = reg.replaceAll("\\d+$", "").length();
				int type = Arrays.asList("input", "coil", "ir", "hr").indexOf(reg.substring(0, p)) + 1;
				if (type == 0)
					throw new SyntaxError("Invalid register: \"" + t + "\"");
				Modbus.allocUnresolved(type, decodeInt(reg.substring(p), "Invalid register number"), ld.var(ld.arg(rt, 1)), ld.digits(rt, 2));
			}
		} else if (key.equalsIgnoreCase("Strings")) {
			StringList sl = new StringList(ld.arg(tk, 1));
			for (String t; (t = ld.next("EndStrings")) != null; ) {
				String[] st = t.split("\\s+", 2);
				sl.Strings.add(new WindowString((st.length > 1) ? st[1] : null, device.FONT, 6));
			}
			registerStrings(sl);
		} else if (key.equalsIgnoreCase("Window")) {
			Window w = new Window(ld.arg(tk, 1), this);
			for (String t; (t = ld.next("EndWindow")) != null; ) {
				String[] wt = t.split("\\s+", 2);
				w.setParam(wt[0], ld.arg(wt, 1));
			}
			registerWindow(w);
		} else if (key.equalsIgnoreCase("Keys")) {
			for (String t; (t = ld.next("EndKeys")) != null; ) {
				String[] kt = t.split("\\s+");
				int i = Arrays.asList(KEYS).indexOf(kt[0]);
				if (i < 0)
					throw new SyntaxError("Unknown key: \"" + kt[0] + "\"");
				keyWindows[i] = (ld.var(ld.arg(kt, 1)) != null) ? locateWindow(kt[1], kt[0]) : null;
			}
		} else {
			for (String t; (t = ld.next("EndArchive")) != null; ) {
				String[] at = t.split("\\s+");
				archive.add(ld.var(at[0]), newArchiveString((at.length > 1) ? at[1] : ""), newArchiveString((at.length > 2) ? at[2] : ""));
			}
		}
	}

	/** Resolves the names of the older sections; once, the links of the windows become windows */
	private void resolveOlder() throws SyntaxError {
		Modbus.resolveLinks(this);
		archive.resolve(this);
		for (Window w : Windows.values())
			w.resolveLinks();
	}

}
