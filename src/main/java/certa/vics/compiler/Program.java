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

}
