package certa.vics.compiler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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
		byte[] data = Files.readAllBytes(Paths.get(path));
		SourceFile = path;
		InputStream in = new ByteArrayInputStream(data);
		if (data.length > 1 && data[0] == 'P' && data[1] == 'K') {
			ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8);
			ZipEntry e;
			while ((e = zip.getNextEntry()) != null && !e.getName().equals("program"))
				;
			if (e == null)
				throw new ErrorInFile(path, "entry \"program\" not found");
			in = zip;
		}
		load(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)), compile, path);
	}

	/** Loads the program text. fileName is used in error messages.
	 * @param compile also resolve the links and compile the code */
	public void load(BufferedReader reader, boolean compile, String fileName) throws IOException, ErrorInFile, DevpropsError {
		ArrayList<String> lines = new ArrayList<String>();
		for (String s; (s = reader.readLine()) != null; )
			lines.add(s);
		new Loader(lines, compile, fileName).load();
	}

	/** Reader of the sections that util.ExportSource.printSource writes */
	private class Loader {
		private final ArrayList<String> lines;
		private final boolean compile;
		private final String fileName;
		/** Index of the current line */
		private int pos;

		Loader(ArrayList<String> lines, boolean compile, String fileName) {
			this.lines = lines;
			this.compile = compile;
			this.fileName = fileName;
		}

		void load() throws IOException, ErrorInFile, DevpropsError {
			int end = lines.size();
			boolean afterMenu = false;
			try {
				for (pos = 0; pos < lines.size(); pos++) {
					String t = lines.get(pos).trim();
					if (t.isEmpty() || (t.startsWith("#") && !afterMenu))
						continue;
					String[] tk = t.split("\\s+");
					String key = tk[0];
					if (key.equalsIgnoreCase("End")) {
						end = pos;
						break;
					}
					if (afterMenu || key.equalsIgnoreCase("Main") || key.equalsIgnoreCase("Sub")) {
						end = readCode();
						break;
					}
					if (key.equalsIgnoreCase("FileVersion")) {
						fileVersion = decodeInt(arg(tk, 1), "Invalid file version");
						if (fileVersion > FILE_VERSION)
							throw new OldEditorError("File version " + fileVersion + " is newer than this editor (" + FILE_VERSION + ")");
					} else if (key.equalsIgnoreCase("ID"))
						setProgId(t.substring(2).trim().replace('_', ' '));
					else if (key.equalsIgnoreCase("CodeCRC"))
						codeCrc = decodeInt(arg(tk, 1), "Invalid CodeCRC");
					else if (key.equalsIgnoreCase("Target"))
						try {
							setDevice(new Device(t.substring(6).trim()));
						} catch (IOException | ErrorInFile | DevpropsError e) {
							throw new ErrorInFile(fileName, pos + 1, e);
						}
					else if (device == null)
						throw new SyntaxError("\"Target\" expected before \"" + key + "\"");
					else if (key.matches("(?i)Modbus|Strings|Archive|Window|Keys"))
						readOlder(this, tk);
					else if (locateUserBlock(key) != null)
						readVars(locateUserBlock(key), false);
					else if (locateSysBlock(key) != null)
						readVars(locateSysBlock(key), true);
					else if (key.equalsIgnoreCase("ModbusSlave"))
						readSlave(item(slaveProfiles, arg(tk, 1)));
					else if (key.equalsIgnoreCase("Port"))
						readPort(tk);
					else if (key.equalsIgnoreCase("Schedule"))
						readSchedule(Schedules.alloc(decodeInt(arg(tk, 1), "Invalid schedule number")));
					else if (key.equalsIgnoreCase("RootMenu")) {
						readMenu();
						afterMenu = true;
					} else
						throw new SyntaxError("Unknown section: \"" + key + "\"");
				}
				if (device == null)
					throw new SyntaxError("\"Target\" not found");
			} catch (SyntaxError | OldEditorError | RuntimeException e) {
				throw new ErrorInFile(fileName, Math.min(pos, lines.size() - 1) + 1, e, e instanceof RuntimeException);
			}
			StringBuilder sb = new StringBuilder();
			for (int i = end + 1; i < lines.size(); i++)
				sb.append(i > end + 1 ? "\n" : "").append(lines.get(i));
			extraData = sb.toString();
			if (compile)
				try {
					resolveLinks();
					resolveOlder();
				} catch (SyntaxError e) {
					throw new ErrorInFile(fileName, end + 1, e);
				}
		}

		/** Next line of the section, trimmed, without blank and comment lines; null at the line endKey */
		private String next(String endKey) throws SyntaxError {
			while (++pos < lines.size()) {
				String t = lines.get(pos).trim();
				if (t.equalsIgnoreCase(endKey))
					return null;
				if (!t.isEmpty() && !t.startsWith("#"))
					return t;
			}
			throw new SyntaxError("\"" + endKey + "\" expected");
		}

		private String arg(String[] tk, int i) throws SyntaxError {
			if (i >= tk.length)
				throw new SyntaxError("Too few parameters");
			return tk[i];
		}

		/** Item number n (1-based) of the array */
		private <T> T item(T[] items, String n) throws SyntaxError {
			int i = decodeInt(n, "Invalid number");
			if (i < 1 || i > items.length)
				throw new SyntaxError("Invalid number: " + i + " (must be 1.." + items.length + ")");
			return items[i - 1];
		}

		/** Variable name, null for "0" */
		private String var(String s) {
			return s.equals("0") ? null : s;
		}

		/** Digits after "$", 0 if absent */
		private int digits(String[] tk, int i) throws SyntaxError {
			if (tk.length == i)
				return 0;
			if (tk.length != i + 2 || !tk[i].equals("$"))
				throw new SyntaxError("\"$ <digits>\" expected");
			return decodeInt(tk[i + 1], "Invalid digits");
		}

		/** Lines "[A ]t.name[{size}][ = v0 v1 ...][ # comment]"; sys: only init values of existing variables */
		private void readVars(VariablesBlock b, boolean sys) throws SyntaxError {
			for (String t; (t = next("End" + b.name)) != null; ) {
				String comment = "", value = null;
				int p = t.indexOf('#');
				if (p >= 0) {
					comment = t.substring(p + 1).trim();
					t = t.substring(0, p).trim();
				}
				p = t.indexOf('=');
				if (p >= 0) {
					value = t.substring(p + 1).trim();
					t = t.substring(0, p).trim();
				}
				boolean alarm = t.startsWith("A ");
				if (alarm)
					t = t.substring(2).trim();
				int size = 0;
				p = t.indexOf('{');
				if (p >= 0 && t.endsWith("}")) {
					size = decodeInt(t.substring(p + 1, t.length() - 1), "Invalid array size");
					t = t.substring(0, p);
				}
				int type = (t.length() > 2 && t.charAt(1) == '.') ? Variable.stringToType(t.substring(0, 1)) : 0;
				if (type == 0)
					throw new SyntaxError("Invalid variable: \"" + t + "\" (b.name, i.name or f.name expected)");
				String name = t.substring(2);
				Variable v;
				if (sys) {
					v = b.locateVar(name, type);
					if (v == null)
						throw new SyntaxError("Unknown variable: \"" + b.name + "." + t + "\"");
				} else {
					v = (size > 0) ? b.createArrayVar(name, type, size, Constants) : b.createSimpleVar(name, type, alarm, false, false);
					v.comment = comment;
				}
				if (value != null) {
					String[] vals = value.split("\\s+");
					Variable[] items = v.isArray() ? v.arrayItems : new Variable[] {v};
					if (vals.length > items.length)
						throw new SyntaxError("Too many values");
					for (int i = 0; i < vals.length; i++)
						try {
							items[i].initValue = Double.parseDouble(vals[i]);
						} catch (NumberFormatException e) {
							throw new SyntaxError("Invalid value: \"" + vals[i] + "\"");
						}
				}
			}
		}

		/** Lines "input<i>|coil<i>|ir<i>|hr<i> <Var>|0[ $ <digits>]" */
		private void readSlave(ModbusSlaveProfile prof) throws SyntaxError {
			for (String t; (t = next("EndModbusSlave")) != null; ) {
				String[] tk = t.split("\\s+");
				String reg = tk[0].toLowerCase();
				int p = 0;
				while (p < reg.length() && Character.isLetter(reg.charAt(p)))
					p++;
				int type = Arrays.asList("input", "coil", "ir", "hr").indexOf(reg.substring(0, p)) + 1;
				if (type == 0 || tk.length < 2)
					throw new SyntaxError("Invalid register: \"" + t + "\"");
				int addr = decodeInt(reg.substring(p), "Invalid register number");
				prof.allocUnresolved(type, addr, var(tk[1]), digits(tk, 2));
				if (compile) {
					ArrayList<ModbusReg> list = (type == ModbusSlaveProfile.REG_INPUT) ? prof.Inputs : (type == ModbusSlaveProfile.REG_COIL) ? prof.Coils
							: (type == ModbusSlaveProfile.REG_IR) ? prof.IRs : prof.HRs;
					list.get(addr).resolve(tk[0], Program.this);
				}
			}
		}

		/** "Port RS485 <n> [TCPGW|NoTCPGW]", "Port TCP <n>", "Port USB" */
		private void readPort(String[] tk) throws SyntaxError {
			String type = arg(tk, 1);
			Port port;
			if (type.equalsIgnoreCase("RS485"))
				port = item(rs485Ports, arg(tk, 2));
			else if (type.equalsIgnoreCase("TCP"))
				port = item(tcpSlavePorts, arg(tk, 2));
			else if (type.equalsIgnoreCase("USB") && usbPort != null)
				port = usbPort;
			else
				throw new SyntaxError("Unknown port: \"" + type + "\"");
			boolean master = port.type == Port.PortType.RS485 && tk.length > 3;
			port.isRs485Master = master;
			ModbusMasterProfile mp = null;
			if (master) {
				port.isRs485TcpGateway = tk[3].equalsIgnoreCase("TCPGW");
				mp = port.masterProfile = new ModbusMasterProfile();
			}
			for (String t; (t = next("EndPort")) != null; ) {
				tk = t.split("\\s+");
				if (!master && tk[0].equalsIgnoreCase("SLAVE")) {
					String p = arg(tk, 1);
					port.slaveProfile = p.equals("0") ? null : item(slaveProfiles, p);
					if (port.type == Port.PortType.RS485)
						port.gatewayTargetRS485index = (tk.length > 2) ? decodeInt(tk[2], "Invalid port number") - 1 : -1;
				} else if (master && tk[0].equalsIgnoreCase("MASTER")) {
					mp.timeout = decodeInt(arg(tk, 1), "Invalid timeout");
					mp.pause = decodeInt(arg(tk, 2), "Invalid pause");
					mp.vxModules = decodeInt(arg(tk, 3), "Invalid number of modules");
				} else if (master && tk[0].equalsIgnoreCase("REQUEST")) {
					mp.allocUnresolvedRequest(decodeInt(arg(tk, 1), "Invalid function"), decodeInt(arg(tk, 2), "Invalid id"),
							decodeInt(arg(tk, 3), "Invalid address"), var(arg(tk, 4)), var(arg(tk, 5)), var(arg(tk, 6)));
				} else if (master && !mp.requests.isEmpty())
					mp.allocUnresolvedVar(var(tk[0]), digits(tk, 1));
				else
					throw new SyntaxError("Unexpected line: \"" + t + "\"");
				if (compile && master && !mp.requests.isEmpty())
					mp.requests.get(mp.requests.size() - 1).resolve(Program.this);
			}
		}

		/** Lines "<parameter> <value>" of Schedule.setParam() */
		private void readSchedule(Schedule s) throws SyntaxError {
			for (String t; (t = next("EndSchedule")) != null; ) {
				String[] tk = t.split("\\s+", 2);
				s.setParam(tk[0], arg(tk, 1), Program.this);
				if (compile)
					s.resolve(Program.this);
			}
		}

		/** "Menu [<visVar> ]<access> <name>" ... "EndMenu",
		 *  "VarNum [<visVar> ]<access> <name> <Var> r|w <digits>[ <min> <max>]",
		 *  "VarText [<visVar> ]<access> <name> <Var> r|w <strings>" */
		private void readMenu() throws SyntaxError {
			MenuItemMenu menu = mainMenu;
			for (String t; (t = next("EndRootMenu")) != null; ) {
				String[] tk = t.split("\\s+");
				if (tk[0].equalsIgnoreCase("EndMenu") && menu != mainMenu) {
					menu = menu.parent;
					continue;
				}
				int i = 1;
				String vis = null;
				try {
					Integer.decode(arg(tk, 1));
				} catch (NumberFormatException e) {
					vis = tk[i++];
				}
				int access = decodeInt(arg(tk, i++), "Invalid access level");
				String name = MenuString.parseSaveable(arg(tk, i++));
				AMenuItem mi;
				if (tk[0].equalsIgnoreCase("Menu"))
					mi = menu = new MenuItemMenu(menu, null, access, name);
				else if (tk[0].equalsIgnoreCase("VarNum") || tk[0].equalsIgnoreCase("VarText")) {
					MenuItemVariable vi = new MenuItemVariable(menu, null, access, name, tk[0].equalsIgnoreCase("VarText"));
					vi.setVarName(arg(tk, i++));
					vi.setWritable(arg(tk, i++).equalsIgnoreCase("w"));
					if (vi.isText)
						vi.parseStrings(String.join(" ", Arrays.copyOfRange(tk, i, tk.length)));
					else {
						vi.setNumDigits(decodeInt(arg(tk, i++), "Invalid digits"));
						if (vi.isWritable()) {
							vi.setNumMin(decodeInt(arg(tk, i++), "Invalid minimum"));
							vi.setNumMax(decodeInt(arg(tk, i++), "Invalid maximum"));
						}
					}
					mi = vi;
				} else
					throw new SyntaxError("Unknown menu item: \"" + tk[0] + "\"");
				mi.setVisibleVarName(vis);
				if (compile)
					mi.resolveLinks(Program.this);
			}
			if (menu != mainMenu)
				throw new SyntaxError("\"EndMenu\" expected");
		}

		/** Code from the current line to the top-level End; returns the index of that End */
		private int readCode() throws ErrorInFile {
			int start = pos;
			boolean inBlock = false;
			for (; pos < lines.size(); pos++) {
				String[] tk = lines.get(pos).trim().split("\\s+");
				if (tk[0].equalsIgnoreCase("Main") || tk[0].equalsIgnoreCase("Sub"))
					inBlock = true;
				else if (tk[0].equalsIgnoreCase("EndMain") || tk[0].equalsIgnoreCase("EndSub"))
					inBlock = false;
				else if (!inBlock && tk[0].equalsIgnoreCase("End") && tk.length == 1)
					break;
			}
			String[] code = lines.subList(start, pos).toArray(new String[0]);
			if (compile)
				loadCode(code, fileName, start);
			else {
				codeSource.clear();
				Collections.addAll(codeSource, code);
			}
			return pos;
		}
	}

	// ---------------------------------------------------------------- assembler

	/** Compiles the code lines into MainCode and Subs and keeps them in codeSource.
	 *  ErrorInFile.line is the 1-based index in lines. */
	public void loadCode(String[] lines) throws ErrorInFile {
		loadCode(lines, "Code", 0);
	}

	/** Compiles the code; line numbers of the errors are firstLine + 1-based index in lines.
	 *  Main ends with End, each Sub with Ret; Subs are keyed by upper-case name as Labels. */
	private void loadCode(String[] lines, String fileName, int firstLine) throws ErrorInFile {
		MainCode.clear();
		Subs.clear();
		codeSource.clear();
		Collections.addAll(codeSource, lines);
		CodeBlock block = null;
		boolean hasMain = false;
		int i = 0;
		try {
			if (device == null)
				throw new SyntaxError("\"Target\" expected before the code");
			for (; i < lines.length; i++) {
				String t = lines[i];
				int p = t.indexOf('#');
				t = (p >= 0 ? t.substring(0, p) : t).trim();
				if (t.isEmpty())
					continue;
				String[] tk = t.split("\\s+");
				int line = firstLine + i + 1;
				if (block == null) {
					if (tk[0].equalsIgnoreCase("Main") && tk.length == 1 && !hasMain) {
						hasMain = true;
						block = MainCode;
					} else if (tk[0].equalsIgnoreCase("Sub") && tk.length == 2 && !Subs.containsKey(tk[1].toUpperCase())) {
						block = new CodeBlock(tk[1]);
						Subs.put(tk[1].toUpperCase(), block);
					} else
						throw new SyntaxError("\"Main\" or \"Sub <name>\" expected (once each)");
				} else if (tk[0].equalsIgnoreCase(block == MainCode ? "EndMain" : "EndSub") && tk.length == 1) {
					block.addItem(device.CommandMap.get(block == MainCode ? "END" : "RET"), line);
					block = null;
				} else if (tk[0].startsWith(":") && tk.length == 1)
					block.addLabel(tk[0].substring(1));
				else
					compileCommand(block, tk, line);
			}
			if (block != null)
				throw new SyntaxError("\"End" + (block == MainCode ? "Main" : "Sub") + "\" expected");
			if (!hasMain)
				MainCode.addItem(device.CommandMap.get("END"), 0);
			for (CodeBlock cb : allCodeBlocks()) {
				cb.resolveLabels();
				cb.resolveCalls(Subs);
			}
		} catch (SyntaxError e) {
			throw new ErrorInFile(fileName, e.line > 0 ? e.line : firstLine + Math.min(i, lines.length - 1) + 1, e);
		}
	}

	private ArrayList<CodeBlock> allCodeBlocks() {
		ArrayList<CodeBlock> res = new ArrayList<CodeBlock>();
		res.add(MainCode);
		res.addAll(Subs.values());
		return res;
	}

	/** Command line: name and arguments as the ArgumentDefs of the command say */
	private void compileCommand(CodeBlock block, String[] tk, int line) throws SyntaxError {
		CommandDef def = device.CommandMap.get(tk[0].toUpperCase());
		if (def == null)
			throw new SyntaxError("Unknown command: \"" + tk[0] + "\"");
		Command cmd = block.addItem(def, line);
		int k = 1, listCount = 0;
		for (ArgumentDef ad : def.Args) {
			if (ad.Type == ArgumentDef.TYPE_LABEL)
				cmd.addLabelArg(ad, codeToken(tk, k++, def).toUpperCase());
			else if (ad.Type == ArgumentDef.TYPE_SUB)
				cmd.addSubCallArg(ad, codeToken(tk, k++, def));
			else if (ad.Type == ArgumentDef.TYPE_BYTE_NUM)
				cmd.addNumArg(ad, byteNumber(codeToken(tk, k++, def)), false);
			else if (ad.IsList) {
				if (!ad.NoListSize) {
					listCount = byteNumber(codeToken(tk, k++, def));
					cmd.addNumArg(ad, listCount, false);
				}
				for (int j = 0; j < listCount; j++)
					addVarArg(cmd, ad, codeToken(tk, k++, def));
			} else
				addVarArg(cmd, ad, codeToken(tk, k++, def));
		}
		if (k < tk.length)
			throw new SyntaxError("Too many arguments for " + def.Name + ": \"" + tk[k] + "\"");
	}

	private String codeToken(String[] tk, int k, CommandDef def) throws SyntaxError {
		if (k >= tk.length)
			throw new SyntaxError("Too few arguments for " + def.Name);
		return tk[k];
	}

	private int byteNumber(String s) throws SyntaxError {
		int n = decodeInt(s, "Invalid number");
		if (n < 0 || n > 255)
			throw new SyntaxError("Number out of 0..255: " + n);
		return n;
	}

	/** Variable argument: type, writability and memory as the ArgumentDef says; an array by its name
	 *  (with its size as a hidden argument where IsCheckedSize); NULL (Value null, address 0) where CanBeNull */
	private void addVarArg(Command cmd, ArgumentDef ad, String name) throws SyntaxError {
		if (name.equalsIgnoreCase("NULL") && ad.CanBeNull) {
			cmd.addVarArg(ad, null);
			return;
		}
		Variable v;
		try {
			v = locateVar(ad.IsArray ? name + "[0]" : name);
		} catch (SyntaxError e) {
			throw new SyntaxError("Unknown " + (ad.IsArray ? "array" : "variable") + ": \"" + name + "\"");
		}
		if (v.type != ad.Type)
			throw new SyntaxError("\"" + name + "\" must be of type " + ArgumentDef.typeToString(ad.Type));
		if (!ad.IsReadOnly && v.block.readOnly)
			throw new SyntaxError("\"" + name + "\" is read-only");
		if (ad.NvRam && v.block != NvramVars && v.block != device.SysExtVars)
			throw new SyntaxError("\"" + name + "\" must be in NVRAM");
		cmd.addVarArg(ad, v);
		if (ad.IsArray && ad.IsCheckedSize)
			cmd.addNumArg(ad, v.arraySize(), true);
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
