package certa.vics.compiler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
			// dumbVar sits in its own block at address 0. SyntaxError is turned into an unchecked
			// exception so the constructor declares none.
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
		// The RAM, EEPROM and NVRAM blocks start where the device says; Constants gets its address
		// in makeBinaryData().
		RamVars.startAddress = dev.RamStart;
		EepromVars.startAddress = dev.EepromStart;
		NvramVars.startAddress = dev.NvramStart;
		// Profiles and ports are created anew, so anything read into them before the Target line
		// is lost.
		slaveProfiles = new ModbusSlaveProfile[SLAVE_PROFILES_COUNT];
		for (int i = 0; i < slaveProfiles.length; i++) {
			slaveProfiles[i] = new ModbusSlaveProfile(i);
			slaveProfiles[i].clear(dumbVar);
		}
		// Every port starts with slave profile 1 and no master profile.
		rs485Ports = new Port[dev.RS485count];
		for (int i = 0; i < rs485Ports.length; i++)
			rs485Ports[i] = new Port(Port.PortType.RS485, i, slaveProfiles[0]);
		// There are as many TCP slave ports as RS485 ports, or none without Ethernet.
		tcpSlavePorts = new Port[dev.HasEthernet ? dev.RS485count : 0];
		for (int i = 0; i < tcpSlavePorts.length; i++)
			tcpSlavePorts[i] = new Port(Port.PortType.TCP, i, slaveProfiles[0]);
		usbPort = dev.HasUSB ? new Port(Port.PortType.USB, 0, slaveProfiles[0]) : null;
	}

	// ---------------------------------------------------------------- identity

	/** Program ID without trailing spaces and zeros */
	public String getProgId() {
		int len = progId.length();
		// Trailing spaces and zeros are removed, matching the padding of the Flash field.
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
		// 16 characters is the size of the program ID field in the Flash header.
		if (id.length() > 16)
			throw new CompilerError("Program ID is longer than 16 characters: \"" + id + "\"");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < id.length(); i++) {
			char c = id.charAt(i);
			// Space, control and non-ASCII characters become '_'. The loader turns '_' back into
			// spaces, so "My prog" survives a save and reload.
			sb.append((c <= 32 || c > 126) ? '_' : c);
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- variables and links

	/** Finds variable "Domain.t.name", "Domain.t.arr[i]" or "Domain.t.arr.size" */
	public Variable locateVar(String fullName) throws SyntaxError {
		Variable.NameParser np = new Variable.NameParser(fullName);
		// User blocks are searched before system blocks.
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
		// menuVars is rebuilt by the menu items. optimizeVars() runs only after the whole menu has
		// added its variables.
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
		// "PK" starts a ZIP file, so this is a .vics-fbd file.
		if (data.length > 1 && data[0] == 'P' && data[1] == 'K') {
			ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8);
			ZipEntry e;
			// Other entries are skipped until "program". If it is missing, e is null.
			while ((e = zip.getNextEntry()) != null && !e.getName().equals("program"))
				;
			if (e == null)
				throw new ErrorInFile(path, "entry \"program\" not found");
			in = zip;
		}
		// Both forms are read as UTF-8.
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
			// If no End is found, end stays at the line count and extraData stays empty.
			int end = lines.size();
			boolean afterMenu = false;
			try {
				for (pos = 0; pos < lines.size(); pos++) {
					String t = lines.get(pos).trim();
					// '#' lines are skipped only before the menu. After RootMenu the next
					// non-blank line, whatever it is, starts the code.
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
					// Only FileVersion, ID, CodeCRC and Target may come before Target; every other
					// section needs the device.
					if (key.equalsIgnoreCase("FileVersion")) {
						// Older file versions load, but newer ones are rejected.
						fileVersion = decodeInt(arg(tk, 1), "Invalid file version");
						if (fileVersion > FILE_VERSION)
							throw new OldEditorError("File version " + fileVersion + " is newer than this editor (" + FILE_VERSION + ")");
					} else if (key.equalsIgnoreCase("ID"))
						setProgId(t.substring(2).trim().replace('_', ' '));
					else if (key.equalsIgnoreCase("CodeCRC"))
						codeCrc = decodeInt(arg(tk, 1), "Invalid CodeCRC");
					else if (key.equalsIgnoreCase("Target"))
						try {
							// substring(6) skips "Target".
							setDevice(new Device(t.substring(6).trim()));
						} catch (IOException | ErrorInFile | DevpropsError e) {
							// Errors of the device file are reported at the 1-based line of the
							// Target line.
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
				// pos can equal the line count when a section ran off the end, so it is clamped to
				// the last line before going 1-based.
				throw new ErrorInFile(fileName, Math.min(pos, lines.size() - 1) + 1, e, e instanceof RuntimeException);
			}
			StringBuilder sb = new StringBuilder();
			// Lines after End are joined with '\n', with no trailing newline.
			for (int i = end + 1; i < lines.size(); i++)
				sb.append(i > end + 1 ? "\n" : "").append(lines.get(i));
			extraData = sb.toString();
			// Links are resolved only after every section is read, so names may refer to later
			// sections.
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
			// pos stays on the end line, so the caller's pos++ moves past it.
			while (++pos < lines.size()) {
				String t = lines.get(pos).trim();
				// The end key must be the whole trimmed line, in any case.
				if (t.equalsIgnoreCase(endKey))
					return null;
				if (!t.isEmpty() && !t.startsWith("#"))
					return t;
			}
			// Reaching the end of the file inside a section is an error.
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
			// Numbers are 1-based; "0" is invalid here, and callers that allow "none" check it
			// first.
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
			// "$ <digits>" must be exactly the last two tokens.
			if (tk.length != i + 2 || !tk[i].equals("$"))
				throw new SyntaxError("\"$ <digits>\" expected");
			return decodeInt(tk[i + 1], "Invalid digits");
		}

		/** Lines "[A ]t.name[{size}][ = v0 v1 ...][ # comment]"; sys: only init values of existing variables */
		private void readVars(VariablesBlock b, boolean sys) throws SyntaxError {
			for (String t; (t = next("End" + b.name)) != null; ) {
				String comment = "", value = null;
				// The comment is cut off first, so '=' or '{' inside it are ignored.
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
				// The "A " prefix marks an alarm and matters only for user variables.
				boolean alarm = t.startsWith("A ");
				if (alarm)
					t = t.substring(2).trim();
				int size = 0;
				p = t.indexOf('{');
				// "i.buf{8}" gives size 8 and leaves "i.buf".
				if (p >= 0 && t.endsWith("}")) {
					size = decodeInt(t.substring(p + 1, t.length() - 1), "Invalid array size");
					t = t.substring(0, p);
				}
				// The type letter needs a '.' and at least one name character: "f.temp" gives the
				// type of "f" and the name "temp".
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
					// Values go to the array items in order. Items without a value keep theirs.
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
				// The letters give the type 1..4 (input, coil, ir, hr) and the digits give the
				// number: "hr12" is type 4, register 12. An unknown prefix gives 0.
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
			// An RS485 port with a fourth token is a master. Only "TCPGW" turns the gateway on;
			// any other token turns it off.
			boolean master = port.type == Port.PortType.RS485 && tk.length > 3;
			port.isRs485Master = master;
			ModbusMasterProfile mp = null;
			if (master) {
				port.isRs485TcpGateway = tk[3].equalsIgnoreCase("TCPGW");
				mp = port.masterProfile = new ModbusMasterProfile();
			}
			// A master port takes MASTER and REQUEST lines. Any other line after the first REQUEST
			// adds a variable to the last request.
			for (String t; (t = next("EndPort")) != null; ) {
				tk = t.split("\\s+");
				if (!master && tk[0].equalsIgnoreCase("SLAVE")) {
					String p = arg(tk, 1);
					// "0" detaches the slave profile.
					port.slaveProfile = p.equals("0") ? null : item(slaveProfiles, p);
					// The gateway target is 1-based in the file and stored 0-based; -1 means none.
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
				// The last request is resolved again after each line so it includes the variables
				// added since.
				if (compile && master && !mp.requests.isEmpty())
					mp.requests.get(mp.requests.size() - 1).resolve(Program.this);
			}
		}

		/** Lines "<parameter> <value>" of Schedule.setParam() */
		private void readSchedule(Schedule s) throws SyntaxError {
			for (String t; (t = next("EndSchedule")) != null; ) {
				// The value is the rest of the line and may contain spaces.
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
					// If token 1 is not a number, it is the visibility variable and the access
					// level follows it.
					Integer.decode(arg(tk, 1));
				} catch (NumberFormatException e) {
					vis = tk[i++];
				}
				int access = decodeInt(arg(tk, i++), "Invalid access level");
				String name = MenuString.parseSaveable(arg(tk, i++));
				AMenuItem mi;
				// A Menu item becomes the current menu; the items that follow go into it until
				// EndMenu.
				if (tk[0].equalsIgnoreCase("Menu"))
					mi = menu = new MenuItemMenu(menu, null, access, name);
				else if (tk[0].equalsIgnoreCase("VarNum") || tk[0].equalsIgnoreCase("VarText")) {
					MenuItemVariable vi = new MenuItemVariable(menu, null, access, name, tk[0].equalsIgnoreCase("VarText"));
					vi.setVarName(arg(tk, i++));
					vi.setWritable(arg(tk, i++).equalsIgnoreCase("w"));
					// The strings are the remaining tokens, joined again with single spaces.
					if (vi.isText)
						vi.parseStrings(String.join(" ", Arrays.copyOfRange(tk, i, tk.length)));
					else {
						vi.setNumDigits(decodeInt(arg(tk, i++), "Invalid digits"));
						// Minimum and maximum are given only for writable numbers.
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
			// A Menu without its EndMenu shows up at EndRootMenu.
			if (menu != mainMenu)
				throw new SyntaxError("\"EndMenu\" expected");
		}

		/** Code from the current line to the top-level End; returns the index of that End */
		private int readCode() throws ErrorInFile {
			int start = pos;
			boolean inBlock = false;
			for (; pos < lines.size(); pos++) {
				String[] tk = lines.get(pos).trim().split("\\s+");
				// End inside Main or Sub is a command. Only a top-level End with no arguments ends
				// the code.
				if (tk[0].equalsIgnoreCase("Main") || tk[0].equalsIgnoreCase("Sub"))
					inBlock = true;
				else if (tk[0].equalsIgnoreCase("EndMain") || tk[0].equalsIgnoreCase("EndSub"))
					inBlock = false;
				else if (!inBlock && tk[0].equalsIgnoreCase("End") && tk.length == 1)
					break;
			}
			// The code excludes the End line. Without End, the code runs to the end of the file.
			String[] code = lines.subList(start, pos).toArray(new String[0]);
			// start is the 0-based index of the first code line, so error lines match the file's
			// 1-based lines.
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
		// With firstLine 0, error lines are 1-based indexes in lines.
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
				// '#' starts a comment anywhere on a code line.
				t = (p >= 0 ? t.substring(0, p) : t).trim();
				if (t.isEmpty())
					continue;
				String[] tk = t.split("\\s+");
				int line = firstLine + i + 1;
				if (block == null) {
					// Main comes once and has no arguments. Sub names are unique regardless of
					// case.
					if (tk[0].equalsIgnoreCase("Main") && tk.length == 1 && !hasMain) {
						hasMain = true;
						block = MainCode;
					} else if (tk[0].equalsIgnoreCase("Sub") && tk.length == 2 && !Subs.containsKey(tk[1].toUpperCase())) {
						block = new CodeBlock(tk[1]);
						Subs.put(tk[1].toUpperCase(), block);
					} else
						throw new SyntaxError("\"Main\" or \"Sub <name>\" expected (once each)");
				} else if (tk[0].equalsIgnoreCase(block == MainCode ? "EndMain" : "EndSub") && tk.length == 1) {
					// EndMain compiles to END and EndSub to RET.
					block.addItem(device.CommandMap.get(block == MainCode ? "END" : "RET"), line);
					block = null;
				} else if (tk[0].startsWith(":") && tk.length == 1)
					block.addLabel(tk[0].substring(1));
				else
					compileCommand(block, tk, line);
			}
			if (block != null)
				throw new SyntaxError("\"End" + (block == MainCode ? "Main" : "Sub") + "\" expected");
			// Without Main, MainCode is a lone END, so the image always has a main block.
			if (!hasMain)
				MainCode.addItem(device.CommandMap.get("END"), 0);
			// Labels and calls are resolved after all blocks are read, so calls to later Subs
			// work.
			for (CodeBlock cb : allCodeBlocks()) {
				cb.resolveLabels();
				cb.resolveCalls(Subs);
			}
		} catch (SyntaxError e) {
			// The error's own line is used if it has one. Otherwise the current line is used,
			// clamped to the last line once the loop has ended.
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
		// Command names are looked up in upper case, so case does not matter.
		CommandDef def = device.CommandMap.get(tk[0].toUpperCase());
		if (def == null)
			throw new SyntaxError("Unknown command: \"" + tk[0] + "\"");
		Command cmd = block.addItem(def, line);
		int k = 1, listCount = 0;
		for (ArgumentDef ad : def.Args) {
			// Label names are upper-cased, as labels are keyed.
			if (ad.Type == ArgumentDef.TYPE_LABEL)
				cmd.addLabelArg(ad, codeToken(tk, k++, def).toUpperCase());
			else if (ad.Type == ArgumentDef.TYPE_SUB)
				cmd.addSubCallArg(ad, codeToken(tk, k++, def));
			else if (ad.Type == ArgumentDef.TYPE_BYTE_NUM)
				cmd.addNumArg(ad, byteNumber(codeToken(tk, k++, def)), false);
			else if (ad.IsList) {
				// With NoListSize the list takes the count of the last list size read, or 0 if
				// none was read.
				if (!ad.NoListSize) {
					listCount = byteNumber(codeToken(tk, k++, def));
					cmd.addNumArg(ad, listCount, false);
				}
				for (int j = 0; j < listCount; j++)
					addVarArg(cmd, ad, codeToken(tk, k++, def));
			} else
				addVarArg(cmd, ad, codeToken(tk, k++, def));
		}
		// Tokens left after the last argument are an error.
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
			// An array is named without an index and looked up by its item [0], so the type
			// checked is the item type.
			v = locateVar(ad.IsArray ? name + "[0]" : name);
		} catch (SyntaxError e) {
			throw new SyntaxError("Unknown " + (ad.IsArray ? "array" : "variable") + ": \"" + name + "\"");
		}
		if (v.type != ad.Type)
			throw new SyntaxError("\"" + name + "\" must be of type " + ArgumentDef.typeToString(ad.Type));
		// Arguments the command writes cannot be variables of read-only blocks such as Const.
		if (!ad.IsReadOnly && v.block.readOnly)
			throw new SyntaxError("\"" + name + "\" is read-only");
		// NvRam arguments accept only Ext and SysExt variables.
		if (ad.NvRam && v.block != NvramVars && v.block != device.SysExtVars)
			throw new SyntaxError("\"" + name + "\" must be in NVRAM");
		cmd.addVarArg(ad, v);
		// The hidden size follows the array's address.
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
		// Little-endian: 0x1234 is stored as 34 12.
		b[i + 1] = (byte) (v >> 8);
		return i + 2;
	}

	public static int fillWord32(int v, byte[] b, int i) {
		i = fillWord(v, b, i);
		// Low word first: 0x12345678 is stored as 78 56 34 12.
		return fillWord(v >> 16, b, i);
	}

	/** Type of a variable in the tables: bool 0, int 1, float 2 + digits */
	public static int varTypeEncode(int varType, int digits) {
		if (varType == Variable.TYPE_BOOL)
			return 0;
		if (varType == Variable.TYPE_INT)
			return 1;
		// A float with 2 digits encodes as 4.
		return 2 + digits;
	}

	public static int decodeInt(String s, String errMsg) throws SyntaxError {
		try {
			// Integer.decode also takes "0x"/"#" hex and a leading 0 as octal: "010" is 8.
			return Integer.decode(s.trim());
		} catch (NumberFormatException e) {
			throw new SyntaxError(errMsg + ": \"" + s + "\"");
		}
	}

	// ---------------------------------------------------------------- binary image
	//
	// Layout of the images. Words are little-endian; addresses are the 16-bit addresses of the
	// code, whose two top bits pick the memory (device file: RAM 0x0000, EEPROM 0x4000, NVRAM 0x8000,
	// Flash 0xC000). RamVars, EepromVars and NvramVars start at the device's ram/eeprom/nvram.offset;
	// RamVars hold the archived alarms first, then the other alarms, then the rest (reallocAlarms).
	// eeprom / nvram = the init values of EepromVars / NvramVars (0 where none), written at
	// startAddress & 0x3FFF; Schedules.eeprom = 12 blocks of 344 bytes for the external EEPROM.
	// flash[0] is at device.FlashStart (flash.offset):
	//    0   1  format: device.Firmware
	//    1   2  model id
	//    3   2  size of the image (flash.length)
	//    5   4  codeCrc: CRC-32 (calcFlashCRC32) of the code section
	//    9   2  RAM used by RamVars
	//   11   2  alarms count (RamVars bools with alarm, the archived ones included)
	//   13   2  archived alarms count
	//   15  16  program ID, CP866, padded with spaces (what the controller shows in IR 6004..6011)
	//   31  28  7 sections as (address, size): code, RAM init, constants, HMI vars, schedules, menu,
	//           comm. profiles; zeros up to device.CodeStart (code.offset)
	// The sections follow each other in that order, the code from device.CodeStart:
	//   code       Main, then the Subs in their order; a command = its code word and its arguments:
	//              number 1 byte, array size word, variable address word (NULL = 0), label and
	//              sub = absolute address word
	//   RAM init   entries (address word, size byte 1/2/4, value: bool byte, int word, float IEEE 754):
	//              SysOut variables with an init value, then RamVars with a non-zero one
	//   constants  the Constants block, every variable at its offset
	//   HMI vars   counts of bools, ints, floats (words), then the addresses of the bools (visibility
	//              ones first), ints and floats: HMI registers 10000+i, 10000+i, 20000+2i (menuVars)
	//   schedules  12 x 5 bytes (ScheduleBlock.compileData), only when the device has schedules
	//   menu       the root menu item and its tree (AMenuItem.compile), then its CP866 strings
	//   comm.      ports count byte; per port (RS485 1.., TCP 1.., USB) the address word of its
	//              profile (master profile of an RS485 master, else its slave profile, 0 = none) and
	//              the RS485 gateway target index byte (0xFF = none); then every slave profile
	//              (ModbusSlaveProfile.fillFlash), then the master profiles (ModbusMasterProfile.fillFlash)

	/** Program Flash image */
	public byte[] flash;
	/** Init images of EepromVars and NvramVars */
	public byte[] eeprom, nvram;

	/** Size of the Flash header; device.CodeStart - device.FlashStart must hold it */
	static final int FLASH_HEADER_SIZE = 59;
	/** Offset of the program ID in the Flash image */
	static final int FLASH_PROG_ID = 15;
	/** Offset of the sections table in the Flash image */
	static final int FLASH_SECTIONS = 31;
	static final String[] FLASH_SECTION_NAMES = {"Code", "RAM init", "Constants", "HMI vars", "Schedules", "Menu", "Comm. profiles"};

	private static final Charset PROG_ID_CHARSET = Charset.forName("IBM866");

	/** Lays out the memories and fills flash, eeprom, nvram, Schedules.eeprom and codeCrc */
	public void makeBinaryData() throws SyntaxError, ErrorInFile {
		try {
			// Alarms are reordered first so the RAM addresses are final before any address is
			// written.
			RamVars.reallocAlarms();
			// getMenuSize() also compiles menuStrings, which are copied into the image below.
			int[] s = flashLayout(getMenuSize());
			// The header is written at offsets 0..58, before the code.
			if (s[0] < FLASH_HEADER_SIZE)
				throw new SyntaxError("code.offset - flash.offset of " + device.PropsFile + " is less than " + FLASH_HEADER_SIZE);
			byte[] f = new byte[s[7]];
			// Constants get their address before the code, because code arguments hold their
			// addresses.
			Constants.startAddress = device.FlashStart + s[2];
			// code
			int addr = device.FlashStart + s[0];
			// The first pass gives every block its address, so labels and calls to later blocks
			// resolve in the second pass.
			for (CodeBlock cb : allCodeBlocks()) {
				cb.startAddress = addr;
				addr += cb.getSize();
			}
			int pos = s[0];
			for (CodeBlock cb : allCodeBlocks()) {
				// Labels and calls are resolved again now that the block addresses are known.
				cb.resolveLabels();
				cb.resolveCalls(Subs);
				for (Command cmd : cb.Items) {
					pos = fillWord(cmd.cmdDef.Code, f, pos);
					for (Argument arg : cmd.Args) {
						// A number is 1 byte, an array size a word, a variable its address word
						// (NULL is 0), and a label or sub its absolute address word.
						if (arg.Type == Argument.TYPE_NUMBER)
							pos = fillByte((Integer) arg.Value, f, pos);
						else if (arg.Type == Argument.TYPE_ARRSIZE)
							pos = fillWord((Integer) arg.Value, f, pos);
						else if (arg.Type == Argument.TYPE_VAR)
							pos = fillWord(arg.Value == null ? 0 : ((Variable) arg.Value).getAddress(), f, pos);
						else
							pos = fillWord(arg.address, f, pos);
					}
				}
			}
			// The CRC covers exactly the code section, s[0] up to s[1].
			codeCrc = calcFlashCRC32(f, s[0], s[1] - s[0]);
			// RAM init
			pos = s[1];
			// All SysOut variables with an init value come first, then RamVars with a non-zero
			// one, matching getRamInitSize().
			for (Variable v : device.SysOutVars.map.values())
				if (v.hasInitValue())
					pos = fillRamInit(v, f, pos);
			for (Variable v : RamVars.map.values())
				if (v.hasRamInitValue())
					pos = fillRamInit(v, f, pos);
			// constants
			fillImage(Constants, f, s[2]);
			// HMI vars
			pos = fillWord(menuVars.boolVars1.size() + menuVars.boolVars2.size(), f, s[3]);
			pos = fillWord(menuVars.intVars.size(), f, pos);
			pos = fillWord(menuVars.floatVars.size(), f, pos);
			for (Set<Variable> set : hmiVarSets())
				for (Variable v : set)
					pos = fillWord(v.getAddress(), f, pos);
			// schedules
			if (hasSchedule())
				Schedules.compileData(f, s[4]);
			// menu: the items, then their strings
			menuStrings.setAddressInBlock(device.FlashStart + s[5] + mainMenu.getSize());
			// The strings address is set before the items compile, because the items refer to
			// their strings there.
			mainMenu.compile(this, f, s[5]);
			System.arraycopy(menuStrings.buffer, 0, f, s[5] + mainMenu.getSize(), menuStrings.getCompiledSize());
			// comm. profiles: ports table, slave profiles, master profiles
			ArrayList<Port> ports = allPorts();
			int[] slaveAddr = new int[slaveProfiles.length];
			// Slave profiles follow the ports table of 1 count byte and 3 bytes per port: 3 ports
			// put them at s[6] + 10.
			pos = s[6] + 1 + 3 * ports.size();
			for (int i = 0; i < slaveProfiles.length; i++) {
				slaveAddr[i] = device.FlashStart + pos;
				pos = slaveProfiles[i].fillFlash(f, pos);
			}
			// The ports table is filled after the slave profile addresses are known. Master
			// profiles follow the slave profiles.
			int tab = fillByte(ports.size(), f, s[6]);
			for (Port p : ports) {
				int profile = 0;
				if (p.hasMasterProfile()) {
					profile = device.FlashStart + pos;
					pos = p.masterProfile.fillFlash(p.isRs485TcpGateway, f, pos);
				} else if (p.slaveProfile != null)
					profile = slaveAddr[p.slaveProfile.index];
				tab = fillWord(profile, f, tab);
				// A negative gateway target is written as 0xFF.
				tab = fillByte(p.gatewayTargetRS485index < 0 ? 0xFF : p.gatewayTargetRS485index, f, tab);
			}
			// header
			pos = fillByte(device.Firmware, f, 0);
			// The header is written last because it needs codeCrc and the sizes.
			pos = fillWord(device.ModelId, f, pos);
			pos = fillWord(f.length, f, pos);
			pos = fillWord32(codeCrc, f, pos);
			pos = fillWord(getRamSize(), f, pos);
			pos = fillWord(getAlarmsCount(), f, pos);
			pos = fillWord(getArchivedAlarmsCount(), f, pos);
			// CP866 is one byte per character, so length + 1 holds the bytes and the zero.
			byte[] id = new byte[getProgId().length() + 1];
			int n = MenuString.compileToCP866(getProgId(), id, 0) - 1;
			// The ID is padded with spaces to 16 bytes; only the first 16 bytes fit.
			for (int i = 0; i < 16; i++)
				f[FLASH_PROG_ID + i] = (i < n) ? id[i] : (byte) ' ';
			pos = FLASH_SECTIONS;
			// The sections table holds 7 entries, each an absolute address word and a size word.
			for (int i = 0; i < 7; i++) {
				pos = fillWord(device.FlashStart + s[i], f, pos);
				pos = fillWord(s[i + 1] - s[i], f, pos);
			}
			flash = f;
			eeprom = new byte[EepromVars.getSize()];
			fillImage(EepromVars, eeprom, 0);
			nvram = new byte[NvramVars.getSize()];
			fillImage(NvramVars, nvram, 0);
		} catch (CompilerError e) {
			throw new SyntaxError(e.getMessage());
		}
	}

	/** Offsets of the sections in the Flash image and its size at [7] */
	private int[] flashLayout(int menuSize) {
		int[] s = new int[8];
		// The header occupies offsets 0 up to s[0].
		s[0] = device.CodeStart - device.FlashStart;
		s[1] = s[0] + getAllCodeSize();
		s[2] = s[1] + getRamInitSize();
		s[3] = s[2] + Constants.getSize();
		s[4] = s[3] + getHmiVarsSize();
		// Each schedule takes 5 bytes.
		s[5] = s[4] + (hasSchedule() ? 5 * ScheduleBlock.ITEMS_COUNT : 0);
		s[6] = s[5] + menuSize;
		s[7] = s[6] + getAllCommProfilesSize();
		return s;
	}

	private static int fillRamInit(Variable v, byte[] b, int pos) {
		pos = fillWord(v.getAddress(), b, pos);
		// Each entry is an address word, a size byte (1, 2 or 4) and the value: 3 + size bytes.
		pos = fillByte(v.getSize(), b, pos);
		return v.fillInitValue(b, pos);
	}

	/** Init values of the block's variables at their offsets from pos */
	private static void fillImage(VariablesBlock block, byte[] b, int pos) {
		for (Variable v : block.map.values())
			v.fillInitValue(b, pos + v.offset);
	}

	private List<Set<Variable>> hmiVarSets() {
		return Arrays.asList(menuVars.boolVars1, menuVars.boolVars2, menuVars.intVars, menuVars.floatVars);
	}

	public int getHmiVarsSize() {
		// 6 bytes are the three count words.
		int size = 6;
		for (Set<Variable> set : hmiVarSets())
			size += 2 * set.size();
		return size;
	}

	public int getAllCommProfilesSize() {
		ArrayList<Port> ports = allPorts();
		// 1 count byte plus 3 bytes per port.
		int size = 1 + 3 * ports.size();
		for (ModbusSlaveProfile p : slaveProfiles)
			size += p.getFlashSize();
		for (Port p : ports)
			if (p.hasMasterProfile())
				size += p.masterProfile.getFlashSize();
		return size;
	}

	/** Hex dump of the images that makeBinaryData() made */
	public void dumpBinaryData(PrintWriter out) throws SyntaxError, ErrorInFile {
		out.println("FLASH at " + hex4(device.FlashStart) + ", " + flash.length + " bytes");
		for (int i = 0; i < FLASH_SECTION_NAMES.length; i++) {
			int p = FLASH_SECTIONS + 4 * i;
			out.println("  " + FLASH_SECTION_NAMES[i] + " at " + hex4(word(flash, p)) + ", " + word(flash, p + 2) + " bytes");
		}
		dump(out, flash, device.FlashStart, 0, flash.length);
		// & 0x3FFF drops the memory select bits: 0x4010 prints as $0010.
		out.println("EEPROM at " + hex4(EepromVars.startAddress & 0x3FFF) + ", " + eeprom.length + " bytes");
		dump(out, eeprom, EepromVars.startAddress & 0x3FFF, 0, eeprom.length);
		out.println("NVRAM at " + hex4(NvramVars.startAddress & 0x3FFF) + ", " + nvram.length + " bytes");
		dump(out, nvram, NvramVars.startAddress & 0x3FFF, 0, nvram.length);
		if (hasSchedule())
			for (int i = 0; i < Schedules.items.length; i++)
				if (Schedules.items[i] != null && Schedules.items[i].var != null) {
					int addr = device.ExtEepromScheduleStart + ScheduleBlock.SCHEDULE_BLOCK_SIZE * i;
					out.println("Ext. EEPROM, schedule " + (i + 1) + " at " + hex4(addr) + ", " + ScheduleBlock.SCHEDULE_BLOCK_SIZE + " bytes");
					dump(out, Schedules.eeprom, addr, ScheduleBlock.SCHEDULE_BLOCK_SIZE * i, ScheduleBlock.SCHEDULE_BLOCK_SIZE);
				}
		out.flush();
	}

	private static String hex4(int v) {
		return String.format("$%04X", v);
	}

	private static int word(byte[] b, int i) {
		return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8;
	}

	/** Lines of 16 bytes: address and the bytes in hex */
	private static void dump(PrintWriter out, byte[] b, int addr, int from, int len) {
		for (int i = 0; i < len; i += 16) {
			StringBuilder sb = new StringBuilder(String.format("%04X:", addr + i));
			for (int j = i; j < Math.min(i + 16, len); j++)
				sb.append(String.format(" %02X", b[from + j]));
			out.println(sb);
		}
	}

	/** Writes flash as Intel HEX from the physical address flashStartAddr */
	public void printFlashHex(PrintWriter out, int flashStartAddr) {
		int upper = 0;
		for (int i = 0; i < flash.length; ) {
			int addr = flashStartAddr + i;
			// When the upper 16 address bits change, a type 04 (extended linear address) record
			// comes first.
			if ((addr >>> 16) != upper) {
				upper = addr >>> 16;
				printHexRecord(out, 4, 0, new byte[] {(byte) (upper >> 8), (byte) upper}, 0, 2);
			}
			// A record holds up to 16 bytes and never crosses a 64 KB boundary.
			int n = Math.min(Math.min(16, flash.length - i), 0x10000 - (addr & 0xFFFF));
			printHexRecord(out, 0, addr & 0xFFFF, flash, i, n);
			i += n;
		}
		// Type 01 is the end-of-file record.
		printHexRecord(out, 1, 0, flash, 0, 0);
		out.flush();
	}

	private static void printHexRecord(PrintWriter out, int type, int addr, byte[] b, int from, int n) {
		StringBuilder sb = new StringBuilder(String.format(":%02X%04X%02X", n, addr, type));
		// The checksum is the two's complement of the low byte of the sum. Only the low 8 bits
		// count, so the high address bits and signed bytes do no harm.
		int sum = n + (addr >> 8) + addr + type;
		for (int i = from; i < from + n; i++) {
			sb.append(String.format("%02X", b[i]));
			sum += b[i];
		}
		out.println(sb.append(String.format("%02X", -sum & 0xFF)));
	}

	/** Program name from input registers 6004..6011: register i = bytes 2i (high) and 2i+1 (low) of the
	 *  name in the Flash image (CP866), without trailing spaces and zeros */
	public static String regsToProgName(int r0, int r1, int r2, int r3, int r4, int r5, int r6, int r7) {
		int[] r = {r0, r1, r2, r3, r4, r5, r6, r7};
		byte[] b = new byte[16];
		for (int i = 0; i < r.length; i++) {
			// High byte first: register 0x4142 gives bytes 0x41 0x42.
			b[2 * i] = (byte) (r[i] >> 8);
			b[2 * i + 1] = (byte) r[i];
		}
		int len = b.length;
		while (len > 0 && (b[len - 1] == ' ' || b[len - 1] == 0))
			len--;
		return new String(b, 0, len, PROG_ID_CHARSET);
	}

	public int getRamSize() {
		return RamVars.getSize();
	}

	public int getEepromSize() {
		return EepromVars.getSize();
	}

	public int getNvramSize() {
		return NvramVars.getSize();
	}

	/** Size of the Flash image; the menu counts without its strings while they do not compile */
	public int getFlashSize() {
		int menu;
		try {
			menu = getMenuSize();
		} catch (CompilerError e) {
			// When the strings do not compile, for example a character outside CP866, only the
			// items count.
			menu = mainMenu.getSize();
		}
		return flashLayout(menu)[7];
	}

	/** Size of the menu items and their strings; compiles the strings into menuStrings */
	public int getMenuSize() throws CompilerError {
		// menuStrings is rebuilt on every call.
		menuStrings.clear();
		mainMenu.compileStrings(this);
		return mainMenu.getSize() + menuStrings.getCompiledSize();
	}

	public int getAlarmsCount() {
		int n = 0;
		for (Variable v : RamVars.map.values())
			if (v.alarm)
				n++;
		return n;
	}

	public int getArchivedAlarmsCount() {
		int n = 0;
		for (Variable v : RamVars.map.values())
			if (v.alarm && v.archived)
				n++;
		return n;
	}

	public int getAllCodeSize() {
		int size = 0;
		for (CodeBlock cb : allCodeBlocks())
			size += cb.getSize();
		return size;
	}

	public int getRamInitSize() {
		int size = 0;
		// 3 bytes are the address word and the size byte, as in fillRamInit().
		for (Variable v : device.SysOutVars.map.values())
			if (v.hasInitValue())
				size += 3 + v.getSize();
		for (Variable v : RamVars.map.values())
			if (v.hasRamInitValue())
				size += 3 + v.getSize();
		return size;
	}

	public int getConstantsSize() {
		return Constants.getSize();
	}

	/** 32-bit CRC (CRC-32, as java.util.zip) of data[offset..offset+length) */
	public static int calcFlashCRC32(byte[] data, int offset, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, offset, length);
		// The 32-bit value is kept bit for bit in the int, so it may be negative.
		return (int) crc.getValue();
	}

	// ---------------------------------------------------------------- older (v4..v5) members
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
				// Trailing digits are removed: "hr12" leaves "hr".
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
				// Key names are case-sensitive here.
				int i = Arrays.asList(KEYS).indexOf(kt[0]);
				if (i < 0)
					throw new SyntaxError("Unknown key: \"" + kt[0] + "\"");
				// "0" clears the key.
				keyWindows[i] = (ld.var(ld.arg(kt, 1)) != null) ? locateWindow(kt[1], kt[0]) : null;
			}
		} else {
			for (String t; (t = ld.next("EndArchive")) != null; ) {
				String[] at = t.split("\\s+");
				// A missing text becomes an empty string.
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
