/*
 * Loads a device description from a UTF-8 properties file, read from disk or from bundled
 * resources depending on a system property, and exposes it as final fields. The constructor reads
 * each required integer through getInt and rejects any firmware revision other than
 * CURRENT_FIRMWARE. It then builds the fixed command table from the shared static ArgumentDef
 * signatures and indexes that table by upper-cased name. Last, it scans every property key for the
 * SysIn., SysOut., SysStore. and SysExt. prefixes and passes each match to parseSysVar, which
 * decodes the type tag, name, address and optional comment and registers the variable in the
 * matching VariablesBlock. A missing or malformed value aborts construction with ErrorInFile or
 * DevpropsError, so a constructed Device has every numeric field set.
 */
package certa.vics.compiler;

import certa.vics.I18n;
import certa.vics.Utils;
import certa.vics.lcd.LcdFont;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** Парсит описание устройства из properties-файла.
 *  Хранит данные, относящиеся к устройству.
 */
public class Device {
  /** ожидаемая ревизия прошивки */
  public static final int CURRENT_FIRMWARE = 6;

  /** Максимально доступная контроллеру оперативная память дисплея */
  public static final int MAX_DISPLAY_MEMORY = 12800;

  /** Максимально возможное количество хранимых устройством записей о тревогах */
  public static final int MAX_ARCHIVED_ALARMS = 255;

  /** properties-файл, описывающий конфигурацию устройства */
  public final String PropsFile;

  /** Название устройства */
  public final String Name;

  /** ID модели */
  public final int ModelId;

  /** Ревизия firmware */
  public final int Firmware;

  /** Количество интерфейсов RS485 */
  public final int RS485count;

  /** есть ли порт Ethernet */
  public final boolean HasEthernet;

  /** есть ли порт USB */
  public final boolean HasUSB;

  /** есть ли программные расписания */
  public final boolean HasSchedule;

  /** есть ли поддержка архива записей программы */
  public final boolean HasArchive;

  /** максимально возможное количество визуализируемых устройством тревог */
  public final int MaxAlarms;

  /** максимально возможное количество плат вх/вых, подключаемых к устройству */
  public final int MaxVxModules;

  /** доступная устройству оперативная память в байтах */
  public final int RamSize;

  /** стартовый адрес оперативной памяти */
  public final int RamStart;

  /** доступный устройству NVRAM в байтах */
  public final int NvramSize;

  /** стартовый адрес NVRAM */
  public final int NvramStart;

  /** доступная устройству память EEPROM в байтах */
  public final int EepromSize;

  /** стартовый адрес EEPROM */
  public final int EepromStart;

  /** доступная устройству flash-память в байтах */
  public final int FlashSize;

  /** стартовый адрес программы во flash (ключ flash.offset) */
  public final int FlashStart;

  /** адрес начала кода во flash; CodeStart - FlashStart = размер системных данных (ключ code.offset) */
  public final int CodeStart;

  /** стартовый адрес программных расписаний во внешней EEPROM */
  public final int ExtEepromScheduleStart;

  /** список команд */
  public final CommandDef[] CommandList;

  /** команды по имени в верхнем регистре */
  public final Map<String, CommandDef> CommandMap = new HashMap<>();

  /** Системные переменные домена SysIn (ОЗУ) */
  public final VariablesBlock SysInVars = new VariablesBlock("SysIn", "Sys. RAM", true);

  /** Системные переменные домена SysOut (ОЗУ) */
  public final VariablesBlock SysOutVars = new VariablesBlock("SysOut", "Sys. RAM", false);

  /** Системные переменные домена SysStore (EEPROM) */
  public final VariablesBlock SysStoreVars = new VariablesBlock("SysStore", "Sys. EEPROM", false);

  /** Системные переменные домена SysExt (NVRAM) */
  public final VariablesBlock SysExtVars = new VariablesBlock("SysExt", "Sys. NVRAM", false);

  /** Шрифт ЖКИ устройства */
  public final LcdFont FONT = LcdFont.CYRILLIC_5x8;

  /**
   * Holds the loaded key/value pairs. getInt and parseSysVar both read from it, so it must be
   * loaded before either one is called. It stays referenced after construction, which lets the
   * protected getInt still be used.
   */
  private Properties props;

  /** Описания аргументов команд. Условные обозначения:
   *  IN_* - аргумент-операнд;
   *  OUT_* - аргумент, изменяемый командой;
   *  G_* - аргумент, используемый командой для хранения данных между выполнениями. */
  private static final ArgumentDef
    IN_BOOL = new ArgumentDef(ArgumentDef.TYPE_BOOL, false, false, false, false, true, false, false, false),
    IN_INT = new ArgumentDef(ArgumentDef.TYPE_INT, false, false, false, false, true, false, false, false),
    IN_FLOAT = new ArgumentDef(ArgumentDef.TYPE_FLOAT, false, false, false, false, true, false, false, false),
    IN_BOOLARRAY_NULL = new ArgumentDef(ArgumentDef.TYPE_BOOL, true, false, false, false, true, false, false, true),
    IN_BOOLARRAY_S = new ArgumentDef(ArgumentDef.TYPE_BOOL, true, true, false, false, true, false, false, false),
    IN_INTARRAY_NULL = new ArgumentDef(ArgumentDef.TYPE_INT, true, false, false, false, true, false, false, true),
    IN_INTARRAY_S = new ArgumentDef(ArgumentDef.TYPE_INT, true, true, false, false, true, false, false, false),
    IN_FLOATARRAY = new ArgumentDef(ArgumentDef.TYPE_FLOAT, true, false, false, false, true, false, false, false),
    IN_FLOATARRAY_S = new ArgumentDef(ArgumentDef.TYPE_FLOAT, true, true, false, false, true, false, false, false),
    IN_BOOL_LIST = new ArgumentDef(ArgumentDef.TYPE_BOOL, false, false, true, false, true, false, false, false),
    IN_INT_LIST = new ArgumentDef(ArgumentDef.TYPE_INT, false, false, true, false, true, false, false, false),
    IN_FLOAT_LIST = new ArgumentDef(ArgumentDef.TYPE_FLOAT, false, false, true, false, true, false, false, false),
    OUT_BOOL = new ArgumentDef(ArgumentDef.TYPE_BOOL, false, false, false, false, false, false, false, false),
    OUT_INT = new ArgumentDef(ArgumentDef.TYPE_INT, false, false, false, false, false, false, false, false),
    OUT_FLOAT = new ArgumentDef(ArgumentDef.TYPE_FLOAT, false, false, false, false, false, false, false, false),
    OUT_BOOL_NULL = new ArgumentDef(ArgumentDef.TYPE_BOOL, false, false, false, false, false, false, false, true),
    OUT_INT_NULL = new ArgumentDef(ArgumentDef.TYPE_INT, false, false, false, false, false, false, false, true),
    OUT_FLOAT_NULL = new ArgumentDef(ArgumentDef.TYPE_FLOAT, false, false, false, false, false, false, false, true),
    OUT_BOOLARRAY_S = new ArgumentDef(ArgumentDef.TYPE_BOOL, true, true, false, false, false, false, false, false),
    OUT_INTARRAY_S = new ArgumentDef(ArgumentDef.TYPE_INT, true, true, false, false, false, false, false, false),
    OUT_FLOATARRAY_S = new ArgumentDef(ArgumentDef.TYPE_FLOAT, true, true, false, false, false, false, false, false),
    G_BOOL = new ArgumentDef(ArgumentDef.TYPE_BOOL, false, false, false, false, false, true, false, false),
    G_INT = new ArgumentDef(ArgumentDef.TYPE_INT, false, false, false, false, false, true, false, false),
    G_INT_NV = new ArgumentDef(ArgumentDef.TYPE_INT, false, false, false, false, false, true, true, false),
    G_FLOAT = new ArgumentDef(ArgumentDef.TYPE_FLOAT, false, false, false, false, false, true, false, false),
    IN_LABEL = new ArgumentDef(ArgumentDef.TYPE_LABEL, false, false, false, false, true, false, false, false),
    IN_SUB = new ArgumentDef(ArgumentDef.TYPE_SUB, false, false, false, false, true, false, false, false),
    IN_BYTE_NUM = new ArgumentDef(ArgumentDef.TYPE_BYTE_NUM, false, false, false, false, false, false, false, false);

  /**
   * In the command table below, only Archive uses this signature.
   */
  private static final ArgumentDef // для Archive
    G_BOOL_LIST_NO_S = new ArgumentDef(ArgumentDef.TYPE_BOOL, false, false, true, true, false, true, false, false);

  /**
   * In the table below, each of these list-type outputs is used by exactly one SelCopy command,
   * matched by element type.
   */
  private static final ArgumentDef // для SelCopy*
    OUT_BOOL_LIST = new ArgumentDef(ArgumentDef.TYPE_BOOL, false, false, true, false, false, false, false, false),
    OUT_INT_LIST = new ArgumentDef(ArgumentDef.TYPE_INT, false, false, true, false, false, false, false, false),
    OUT_FLOAT_LIST = new ArgumentDef(ArgumentDef.TYPE_FLOAT, false, false, true, false, false, false, false, false);

  /** Загружает описание устройства из файла.
   * @param propsFileName файл или ресурс конфигурации
   * @throws IOException не удалось прочитать файл устройства
   * @throws ErrorInFile структура файла некорректна
   * @throws DevpropsError ошибка при загрузке или анализе файла
   */
  public Device(String propsFileName) throws IOException, ErrorInFile, DevpropsError {
    // Assigned first because every ErrorInFile raised by getInt and parseSysVar carries this name,
    // so error messages point at the right file.
    PropsFile = propsFileName;
    // The props field has to be set before any getInt call, since getInt reads only from it.
    props = new Properties();
    InputStream in = null;
    try {
      // Only the exact string "1" selects the disk file. An unset property falls back to "0", and
      // any other value also uses the resource path prefixed by I18n.resRoot().
      if ("1".equals(System.getProperty(SYSPROP_EXTERNAL_DEVPROPS, "0")))
        in = new FileInputStream(Utils.FullPath(propsFileName));
      else
        in  = Utils.getResourceStream(I18n.resRoot() + propsFileName);
    } catch (FileNotFoundException ignore) {}
    // Covers two cases: the disk file was not found (that exception is swallowed just above), or
    // the resource branch yielded no stream. Either way the failure is reported as DevpropsError
    // instead of an IOException.
    if (in == null)
      throw new DevpropsError("Cannot load file: " + propsFileName);
    // Properties.load(Reader) decodes using the reader's charset, so the file is read as UTF-8
    // rather than the ISO-8859-1 that load(InputStream) assumes. Closing this reader also closes
    // the underlying stream.
    Reader reader = new InputStreamReader(in, "UTF8");
    try {
      // If load throws, the finally block still closes the reader and the IOException propagates
      // out of the constructor.
      props.load(reader);
    } finally {
      reader.close();
    }
    // Unlike the numeric keys, a missing device.name is not an error. In that case Name is simply
    // null.
    Name = props.getProperty("device.name");
    ModelId = getInt("device.id");
    // Checked before any further keys are read, so a file for the wrong firmware fails here and no
    // later key errors are reported.
    Firmware = getInt("device.firmware");
    if (Firmware != CURRENT_FIRMWARE)
      throw new DevpropsError(propsFileName + " incompatible firmware. Expected device.firmware = " + CURRENT_FIRMWARE);
    RS485count = getInt("device.rs485");
    // Any non-zero number counts as present. For example, "1", "2" and "0x10" give true, while "0"
    // and "0x0" give false. A non-numeric value such as "yes" fails in getInt.
    HasEthernet = getInt("device.ethernet") != 0;
    HasUSB = getInt("device.usb") != 0;
    HasSchedule = getInt("device.schedule") != 0;
    HasArchive = getInt("device.archive") != 0;
    MaxAlarms = getInt("device.maxAlarms");
    MaxVxModules = getInt("device.maxModules");
    RamSize = getInt("ram.size");
    // RamStart is also the exclusive upper address bound that parseSysVar applies to both SysIn
    // and SysOut variables.
    RamStart = getInt("ram.offset");
    NvramSize = getInt("nvram.size");
    // NvramStart bounds the addresses of SysExt variables.
    NvramStart = getInt("nvram.offset");
    EepromSize = getInt("eeprom.size");
    // EepromStart bounds the addresses of SysStore variables.
    EepromStart = getInt("eeprom.offset");
    FlashSize = getInt("flash.size");
    FlashStart = getInt("flash.offset");
    CodeStart = getInt("code.offset");
    // Every key read through getInt is mandatory regardless of the feature flags. A file
    // describing a device without schedules still needs exteeprom.schedule, or construction fails.
    ExtEepromScheduleStart = getInt("exteeprom.schedule");
    // таблица команд
    CommandList = new CommandDef[] {
  new CommandDef("AND", this, new ArgumentDef[] {IN_BOOL_LIST, OUT_BOOL}),
  new CommandDef("OR", this, new ArgumentDef[] {IN_BOOL_LIST, OUT_BOOL}),
  new CommandDef("XOR", this, new ArgumentDef[] {IN_BOOL_LIST, OUT_BOOL}),
  new CommandDef("NOT", this, new ArgumentDef[] {IN_BOOL, OUT_BOOL}),
  new CommandDef("AddI", this, new ArgumentDef[] {IN_INT_LIST, OUT_INT}),
  new CommandDef("AddF", this, new ArgumentDef[] {IN_FLOAT_LIST, OUT_FLOAT}),
  new CommandDef("AverI", this, new ArgumentDef[] {IN_INT_LIST, OUT_INT}),
  new CommandDef("AverF", this, new ArgumentDef[] {IN_FLOAT_LIST, OUT_FLOAT}),
  new CommandDef("SubI", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_INT}),
  new CommandDef("SubF", this, new ArgumentDef[] {IN_FLOAT, IN_FLOAT, OUT_FLOAT}),
  new CommandDef("MulI", this, new ArgumentDef[] {IN_INT_LIST, OUT_INT}),
  new CommandDef("MulF", this, new ArgumentDef[] {IN_FLOAT_LIST, OUT_FLOAT}),
  new CommandDef("DivI", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_INT}),
  new CommandDef("Mod", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_INT}),
  new CommandDef("DivF", this, new ArgumentDef[] {IN_FLOAT, IN_FLOAT, OUT_FLOAT}),
  new CommandDef("IntervI", this, new ArgumentDef[] {IN_INT, IN_INT, IN_INT, OUT_BOOL, OUT_BOOL, OUT_BOOL}),
  new CommandDef("IntervF", this, new ArgumentDef[] {IN_FLOAT, IN_FLOAT, IN_FLOAT, OUT_BOOL, OUT_BOOL, OUT_BOOL}),
  new CommandDef("EquI", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_BOOL}),
  new CommandDef("LessI", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_BOOL}),
  new CommandDef("GrEqI", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_BOOL}),
  new CommandDef("EquF", this, new ArgumentDef[] {IN_FLOAT, IN_FLOAT, OUT_BOOL}),
  new CommandDef("LessF", this, new ArgumentDef[] {IN_FLOAT, IN_FLOAT, OUT_BOOL}),
  new CommandDef("GrEqF", this, new ArgumentDef[] {IN_FLOAT, IN_FLOAT, OUT_BOOL}),
  new CommandDef("ItoB", this, new ArgumentDef[] {IN_INT, OUT_BOOL}),
  new CommandDef("BtoI", this, new ArgumentDef[] {IN_BOOL, OUT_INT}),
  new CommandDef("ItoF", this, new ArgumentDef[] {IN_INT, OUT_FLOAT}),
  new CommandDef("FtoI", this, new ArgumentDef[] {IN_FLOAT, OUT_INT}),
  new CommandDef("MovB", this, new ArgumentDef[] {IN_BOOL, OUT_BOOL}),
  new CommandDef("MovI", this, new ArgumentDef[] {IN_INT, OUT_INT}),
  new CommandDef("MovF", this, new ArgumentDef[] {IN_FLOAT, OUT_FLOAT}),
  new CommandDef("ArrayGetB", this, new ArgumentDef[] {IN_BOOLARRAY_S, IN_INT, OUT_BOOL}),
  new CommandDef("ArrayGetI", this, new ArgumentDef[] {IN_INTARRAY_S, IN_INT, OUT_INT}),
  new CommandDef("ArrayGetF", this, new ArgumentDef[] {IN_FLOATARRAY_S, IN_INT, OUT_FLOAT}),
  new CommandDef("ArrayPutB", this, new ArgumentDef[] {IN_BOOL, IN_INT, OUT_BOOLARRAY_S}),
  new CommandDef("ArrayPutI", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_INTARRAY_S}),
  new CommandDef("ArrayPutF", this, new ArgumentDef[] {IN_FLOAT, IN_INT, OUT_FLOATARRAY_S}),
  // команды, управляющие структурой программы
  new CommandDef("Jump", this, new ArgumentDef[] {IN_LABEL}),
  new CommandDef("JumpIfZ", this, new ArgumentDef[] {IN_BOOL, IN_LABEL}),
  new CommandDef("Call", this, new ArgumentDef[] {IN_SUB}),
  new CommandDef("Ret", this, null),
  new CommandDef("End", this, null),
  // команды, требующие хранения данных
  new CommandDef("Counter", this, new ArgumentDef[] {IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL, IN_INT, OUT_BOOL, OUT_BOOL, OUT_INT, G_BOOL, G_BOOL, G_BOOL, G_BOOL, G_INT}),
  new CommandDef("Timer", this, new ArgumentDef[] {IN_BOOL, IN_INT, IN_INT, OUT_BOOL, OUT_INT, G_BOOL, G_BOOL, G_INT, G_INT}),
  new CommandDef("DelayOn", this, new ArgumentDef[] {IN_BOOL, IN_INT, OUT_BOOL, OUT_INT, G_BOOL, G_BOOL, G_INT, G_INT}),
  new CommandDef("DelayOff", this, new ArgumentDef[] {IN_BOOL, IN_INT, OUT_BOOL, OUT_INT, G_BOOL, G_BOOL, G_INT, G_INT}),
  new CommandDef("GisterI", this, new ArgumentDef[] {IN_INT, IN_INT, IN_INT, IN_INT, OUT_BOOL, G_BOOL}),
  new CommandDef("GisterF", this, new ArgumentDef[] {IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, OUT_BOOL, G_BOOL}),
  new CommandDef("Pulse", this, new ArgumentDef[] {IN_BOOL, IN_INT, IN_INT, IN_INT, OUT_BOOL, OUT_INT, G_BOOL, G_BOOL, G_INT, G_INT}),
  new CommandDef("PID", this, new ArgumentDef[] {IN_BOOL, IN_INT, IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, OUT_FLOAT, G_INT, G_FLOAT, G_FLOAT, G_FLOAT, G_FLOAT}),
  new CommandDef("PI", this, new ArgumentDef[] {IN_BOOL, IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, OUT_FLOAT, G_BOOL, G_INT, G_FLOAT, G_FLOAT}),
  new CommandDef("ActuatorA", this, new ArgumentDef[] {IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL, IN_INT, IN_FLOAT, IN_FLOAT, IN_FLOAT, OUT_FLOAT, G_BOOL, G_BOOL, G_INT}),
  new CommandDef("ActuatorD", this, new ArgumentDef[] {IN_BOOL, IN_INT, IN_INT, IN_INT, IN_INT, IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, OUT_BOOL, OUT_BOOL, OUT_BOOL, OUT_BOOL, OUT_BOOL, OUT_FLOAT, G_BOOL, G_INT, G_INT, G_INT, G_INT, G_INT, G_INT, G_FLOAT }),
  new CommandDef("XYTable", this, new ArgumentDef[] {IN_FLOATARRAY, IN_FLOATARRAY_S, IN_FLOAT, OUT_FLOAT}),
  new CommandDef("LineF", this, new ArgumentDef[] {IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, OUT_FLOAT}),
  new CommandDef("NotEqI", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_BOOL}),
  new CommandDef("GreaterI", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_BOOL}),
  new CommandDef("LeEqI", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_BOOL}),
  new CommandDef("NotEqF", this, new ArgumentDef[] {IN_FLOAT, IN_FLOAT, OUT_BOOL}),
  new CommandDef("GreaterF", this, new ArgumentDef[] {IN_FLOAT, IN_FLOAT, OUT_BOOL}),
  new CommandDef("LeEqF", this, new ArgumentDef[] {IN_FLOAT, IN_FLOAT, OUT_BOOL}),
  new CommandDef("AbsI", this, new ArgumentDef[] {IN_INT, OUT_INT}),
  new CommandDef("AbsF", this, new ArgumentDef[] {IN_FLOAT, OUT_FLOAT}),
  new CommandDef("SignI", this, new ArgumentDef[] {IN_INT, OUT_INT}),
  new CommandDef("SignF", this, new ArgumentDef[] {IN_FLOAT, OUT_FLOAT}),
  new CommandDef("RSt", this, new ArgumentDef[] {IN_BOOL, IN_BOOL, OUT_BOOL, G_BOOL}),
  new CommandDef("SRt", this, new ArgumentDef[] {IN_BOOL, IN_BOOL, OUT_BOOL, G_BOOL}),
  new CommandDef("SwiB", this, new ArgumentDef[] {IN_BOOL, IN_BOOL, IN_BOOL, OUT_BOOL}),
  new CommandDef("SwiI", this, new ArgumentDef[] {IN_BOOL, IN_INT, IN_INT, OUT_INT}),
  new CommandDef("SwiF", this, new ArgumentDef[] {IN_BOOL, IN_FLOAT, IN_FLOAT, OUT_FLOAT}),
  new CommandDef("SelB", this, new ArgumentDef[] {IN_INT, IN_BOOL_LIST, OUT_BOOL}),
  new CommandDef("SelI", this, new ArgumentDef[] {IN_INT, IN_INT_LIST, OUT_INT}),
  new CommandDef("SelF", this, new ArgumentDef[] {IN_INT, IN_FLOAT_LIST, OUT_FLOAT}),
  new CommandDef("LimMaxI", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_INT}),
  new CommandDef("LimMinI", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_INT}),
  new CommandDef("LimMaxF", this, new ArgumentDef[] {IN_FLOAT, IN_FLOAT, OUT_FLOAT}),
  new CommandDef("LimMinF", this, new ArgumentDef[] {IN_FLOAT, IN_FLOAT, OUT_FLOAT}),
  new CommandDef("Actuator3P", this, new ArgumentDef[] {IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL, IN_INT, IN_INT, IN_FLOAT, IN_FLOAT, IN_FLOAT, OUT_BOOL, OUT_BOOL, OUT_INT, OUT_BOOL, G_INT, G_INT, G_FLOAT, G_FLOAT, G_INT}),
  new CommandDef("EquB", this, new ArgumentDef[] {IN_BOOL, IN_BOOL, OUT_BOOL}),
  new CommandDef("MovIfB", this, new ArgumentDef[] {IN_BOOL, IN_BOOL, OUT_BOOL, G_BOOL}),
  new CommandDef("MovIfI", this, new ArgumentDef[] {IN_BOOL, IN_INT, OUT_INT, G_BOOL}),
  new CommandDef("MovIfF", this, new ArgumentDef[] {IN_BOOL, IN_FLOAT, OUT_FLOAT, G_BOOL}),
  new CommandDef("Rotate2", this, new ArgumentDef[] {IN_BOOL, IN_BOOL, IN_INT, OUT_BOOL, OUT_BOOL, OUT_INT, G_BOOL, G_BOOL, G_INT_NV, G_INT}),
  new CommandDef("Archive", this, new ArgumentDef[] {IN_BOOL_LIST, G_BOOL_LIST_NO_S}),
  new CommandDef("Impulse", this, new ArgumentDef[] {IN_BOOL, OUT_BOOL, G_BOOL}),
  new CommandDef("ScheduleB", this, new ArgumentDef[] {IN_BYTE_NUM, IN_BOOL, IN_BOOL, G_INT}),
  new CommandDef("ScheduleI", this, new ArgumentDef[] {IN_BYTE_NUM, IN_BOOL, IN_INT, G_INT}),
  new CommandDef("ScheduleF", this, new ArgumentDef[] {IN_BYTE_NUM, IN_BOOL, IN_FLOAT, G_INT}),
  new CommandDef("I2toF", this, new ArgumentDef[] {IN_INT, IN_INT, IN_BOOL, OUT_FLOAT}),
  new CommandDef("FtoI2", this, new ArgumentDef[] {IN_FLOAT, IN_BOOL, OUT_INT, OUT_INT}),
  new CommandDef("PID2", this, new ArgumentDef[] {IN_BOOL, IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_INT, IN_FLOAT, IN_FLOAT, OUT_FLOAT, G_BOOL, G_FLOAT, G_FLOAT, G_FLOAT, G_BOOL, G_FLOAT, G_INT}),
  new CommandDef("DeadBand", this, new ArgumentDef[] {IN_FLOAT, IN_FLOAT, OUT_FLOAT}),
  new CommandDef("SelCopyB", this, new ArgumentDef[] {IN_INT, IN_BOOL, OUT_BOOL_LIST}),
  new CommandDef("SelCopyI", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_INT_LIST}),
  new CommandDef("SelCopyF", this, new ArgumentDef[] {IN_INT, IN_FLOAT, OUT_FLOAT_LIST}),
  new CommandDef("RangeAlarm", this, new ArgumentDef[] {IN_FLOAT, IN_FLOAT, IN_FLOAT, IN_INT, IN_BOOL, OUT_BOOL, G_BOOL, G_BOOL, G_INT, G_INT}),
  new CommandDef("DFilter", this, new ArgumentDef[] {IN_BOOL, IN_INT, OUT_BOOL, G_BOOL, G_BOOL, G_INT, G_INT}),
  new CommandDef("WorkTime", this, new ArgumentDef[] {IN_BOOL, IN_INT, OUT_INT, OUT_FLOAT, OUT_INT, OUT_INT, G_BOOL, G_INT, G_INT}),
  new CommandDef("StageOnOff", this, new ArgumentDef[] {IN_BOOL, IN_FLOAT, IN_FLOAT, IN_BOOLARRAY_NULL, IN_INTARRAY_NULL, IN_INT, IN_INT, IN_INT, IN_BOOL, IN_BOOL, OUT_BOOLARRAY_S, OUT_BOOL, OUT_BOOL, G_INT, G_INT, G_INT}),
  new CommandDef("DecodeDA4", this, new ArgumentDef[] {IN_FLOAT, OUT_BOOL, OUT_BOOL, OUT_BOOL, OUT_BOOL, G_INT, G_INT, G_INT}),
  new CommandDef("EncodeAD4", this, new ArgumentDef[] {IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL, OUT_FLOAT}),
  new CommandDef("UInt32", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_FLOAT}),
  new CommandDef("Int32", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_FLOAT}),
  new CommandDef("Encode16", this, new ArgumentDef[] {
               IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL,
               IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL, IN_BOOL,
               OUT_INT}),
  new CommandDef("Decode16", this, new ArgumentDef[] { IN_INT,
               OUT_BOOL, OUT_BOOL, OUT_BOOL, OUT_BOOL, OUT_BOOL, OUT_BOOL, OUT_BOOL, OUT_BOOL,
               OUT_BOOL, OUT_BOOL, OUT_BOOL, OUT_BOOL, OUT_BOOL, OUT_BOOL, OUT_BOOL, OUT_BOOL}),
  new CommandDef("Sqrt", this, new ArgumentDef[] {IN_FLOAT, OUT_FLOAT}),
  new CommandDef("MaxI", this, new ArgumentDef[] {IN_INT_LIST, OUT_INT}),
  new CommandDef("MaxF", this, new ArgumentDef[] {IN_FLOAT_LIST, OUT_FLOAT}),
  new CommandDef("MinI", this, new ArgumentDef[] {IN_INT_LIST, OUT_INT}),
  new CommandDef("MinF", this, new ArgumentDef[] {IN_FLOAT_LIST, OUT_FLOAT}),
  new CommandDef("ThreePoint", this, new ArgumentDef[] { IN_FLOAT, IN_INT, IN_INT, IN_BOOL, IN_BOOL, IN_BOOL, OUT_BOOL, OUT_BOOL, OUT_FLOAT, OUT_BOOL, G_FLOAT, G_INT, G_INT, G_INT}),
  new CommandDef("AirHumCalc", this, new ArgumentDef[] {IN_FLOAT, IN_FLOAT, IN_FLOAT, OUT_FLOAT, OUT_FLOAT, OUT_FLOAT, OUT_FLOAT}),
  new CommandDef("ScheduleDataB", this, new ArgumentDef[] {IN_INT, IN_INT, IN_INT, OUT_INT_NULL, OUT_INT_NULL, OUT_BOOL_NULL, G_INT, G_INT, G_INT, G_INT, G_INT, G_INT}),
  new CommandDef("ScheduleDataI", this, new ArgumentDef[] {IN_INT, IN_INT, IN_INT, OUT_INT_NULL, OUT_INT_NULL, OUT_INT_NULL, G_INT, G_INT, G_INT, G_INT, G_INT, G_INT}),
  new CommandDef("ScheduleDataF", this, new ArgumentDef[] {IN_INT, IN_INT, IN_INT, OUT_INT_NULL, OUT_INT_NULL, OUT_FLOAT_NULL, G_INT, G_INT, G_INT, G_INT, G_INT, G_INT}),
  new CommandDef("ScheduleSize", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_INT_NULL, G_INT, G_INT, G_INT}),
  new CommandDef("LimitI", this, new ArgumentDef[] {IN_INT, IN_INT, IN_INT, OUT_INT}),
  new CommandDef("LimitF", this, new ArgumentDef[] {IN_FLOAT, IN_FLOAT, IN_FLOAT, OUT_FLOAT}),
  new CommandDef("ExDI", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_BOOL, OUT_BOOL}),
  new CommandDef("ExDO", this, new ArgumentDef[] {IN_INT, IN_INT, IN_BOOL, OUT_BOOL}),
  new CommandDef("ExAI", this, new ArgumentDef[] {IN_INT, IN_INT, OUT_FLOAT, OUT_BOOL}),
  new CommandDef("ExAO", this, new ArgumentDef[] {IN_INT, IN_INT, IN_FLOAT, OUT_BOOL}),
  new CommandDef("ExStatus", this, new ArgumentDef[] {IN_INT, OUT_BOOL, OUT_INT})
    };
    // The table is built after every scalar field is assigned, but before the system variables are
    // parsed. The Device passed to each CommandDef therefore has its numbers set, while its Sys*
    // blocks are still empty. Keys are stored upper-cased, so a lookup must upper-case the name
    // first. For a duplicate name, HashMap.put keeps the last definition, while CommandList keeps
    // both.
    for(CommandDef c : CommandList)
      CommandMap.put(c.Name.toUpperCase(), c);
    // stringPropertyNames returns a Set, so variables are registered in no defined order. Keys
    // matching none of the four prefixes, such as device.id or ram.size, are skipped here.
    for(String key: props.stringPropertyNames()) {
      // The prefix test is case-insensitive: "sysin.b.x" and "SYSIN.B.X" both go to SysInVars.
      // Each branch passes the start of a memory area as the exclusive upper bound of the
      // addresses allowed for that domain.
      if (key.toUpperCase().startsWith("SYSIN."))
        parseSysVar(SysInVars, key, RamStart);
      else if (key.toUpperCase().startsWith("SYSOUT."))
        parseSysVar(SysOutVars, key, RamStart);
      else if (key.toUpperCase().startsWith("SYSSTORE."))
        parseSysVar(SysStoreVars, key, EepromStart);
      else if (key.toUpperCase().startsWith("SYSEXT."))
        parseSysVar(SysExtVars, key, NvramStart);
    }
  } // конструктор

  /** Анализирует описание системной переменной <tt>key</tt> в файле свойств
   * и создаёт переменную в домене <tt>domain</tt>.
   * @param domain одна из таблиц <tt>SysIn</tt>, <tt>SysOut</tt>, <tt>SysStore</tt> или <tt>SysExt</tt>
   * @param key ключ описания переменной в файле свойств
   * @param maxAddr первый адрес после допустимого диапазона размещения переменной
   * @throws ErrorInFile ошибка в файле описания устройства
   */
  private void parseSysVar(VariablesBlock domain, String key, int maxAddr) throws ErrorInFile {
    // The key layout is assumed to be the domain prefix, a dot, a one-letter type, a dot, then the
    // name. Every offset below is computed from this length.
    final int nameLength = domain.name.length();
    // SyntaxError from the type and name checks is caught at the end and rethrown as ErrorInFile,
    // so the message gains the file name. ErrorInFile thrown directly here is not wrapped.
    try { //ошибки SyntaxError сопровождаем именем файла
      int vtype;
      String typeTag;
      try {
        // With a 5-character domain name, "SysIn.i.Temp" gives substring(6, 8), which is "i.". The
        // dot is part of the tag, so a key like "SysIn.int" does not match any type.
        typeTag = key.substring(nameLength + 1, nameLength + 3);
      } catch (IndexOutOfBoundsException ioob) {
        // A key too short to contain a tag, such as "SysIn.b", lands here, and the null tag then
        // falls through to the SyntaxError below.
        typeTag = null;
      }
      if (typeTag != null && typeTag.equalsIgnoreCase("B.")) {
        vtype = Variable.TYPE_BOOL;
        // maxAddr is lowered by the variable's size in bytes (1, 2 or 4), so the last byte must
        // still lie below the area start. For example, with RamStart 0x100 (256), a bool may sit
        // at 255 or lower, but an int only at 254 or lower.
        maxAddr -= 1;
      }
      else if (typeTag != null && typeTag.equalsIgnoreCase("I.")) {
        vtype = Variable.TYPE_INT;
        // An int occupies two bytes, so its highest allowed address is two below the area start.
        maxAddr -= 2;
      }
      else if (typeTag != null && typeTag.equalsIgnoreCase("F.")) {
        vtype = Variable.TYPE_FLOAT;
        // A float occupies four bytes, so its highest allowed address is four below the area
        // start.
        maxAddr -= 4;
      }
      else
        throw new SyntaxError("Invalid variable type (b, i, f are expected): \"" + key + "\"");
      String varName;
      try {
        // The name is everything after the tag, with its case preserved. For example,
        // "SysIn.i.Temp" yields "Temp". A key ending right after the tag, such as "SysIn.b.",
        // yields an empty string, which is rejected just below.
        varName = key.substring(nameLength + 3);
      } catch (IndexOutOfBoundsException ioob) {
        varName = null;
      }
      if ((varName == null) || (varName.length() == 0))
        throw new SyntaxError("Invalid variable name: \"" + key + "\"");
      // The key came from the property set, so a value exists. It may still be blank, which the
      // next check rejects.
      String val = props.getProperty(key);
      if ((val != null)) val = val.trim();
      // A blank or whitespace-only value is reported the same way as an absent one, as "not
      // found".
      if ((val == null) || (val.equals(""))) // значения обязательны для всех типов
        throw new ErrorInFile(PropsFile, "\"" + key + "\" not found");
      int varAddr;
      // после '#' идёт комментарий к переменной
      int p = val.indexOf('#');
      // Only a '#' after the first character splits off a comment. With p == 0, the whole value
      // goes to Integer.decode, where a leading '#' is read as a hex prefix. For example, "16 #
      // Alarm" gives "16", while "#10" decodes as 16.
      String valx = (p > 0) ? val.substring(0, p).trim() : val;
      try {
        // Integer.decode accepts decimal, "0x"/"0X"/"#" hex and leading-zero octal. For example,
        // "0x20" gives 32 and "010" gives 8. A value outside the int range throws
        // NumberFormatException and is reported below.
        varAddr = Integer.decode(valx);
      } catch (NumberFormatException e) {
        // The message quotes the stripped address text, not the full value with its comment.
        throw new ErrorInFile(PropsFile, "Invalid \"" + key + "\" address: \"" + valx + "\"");
      }
      // For example, an int address of 255 against RamStart 256 gives maxAddr 254, and 255 is
      // rejected. Only the upper limit is checked here.
      if (varAddr > maxAddr)
        throw new ErrorInFile(PropsFile, "Address of \"" + key + "\" (" + varAddr + ") exceeds limit (" + maxAddr + ")");
      // The variable is created before its comment is attached, so the comment below is set on the
      // returned object.
      Variable var = domain.createDeviceVar(varName, vtype, varAddr);
      // A comment exists only when there is at least one character after '#'. A value ending in
      // '#', or one without '#', leaves var.comment untouched. Because val was trimmed, the
      // extracted text runs to the real end of the value.
      if ((p >= 0) && (p < val.length() - 1))
        var.comment = val.substring(p + 1, val.length()).trim();
    }
    catch (SyntaxError se) {
      // Wraps the syntax error together with PropsFile, so the caller sees which file held the bad
      // key.
      throw new ErrorInFile(PropsFile, se);
    }
  }

  /** Возвращает целочисленное значение, прочтенное из файла описания устройства.
   * @param key ключ
   * @throws ErrorInFile значение отсутствует или некорректно.
   */
  protected int getInt(String key) throws ErrorInFile {
    // Reads from the loaded properties, so this may be called only after props.load has run in the
    // constructor.
    String val = props.getProperty(key);
    // Surrounding whitespace is dropped, so " 0x40 " decodes as 64.
    if (val != null) val = val.trim();
    // Absent and empty values are treated alike and both end in the "not found" error below.
    if ((val != null) && (! val.equals(""))) {
      try {
        // Accepts the same formats as the address decoding in parseSysVar. For example, "6" and
        // "0x6" both give 6 for device.firmware.
        return Integer.decode(val);
      } catch (NumberFormatException nfe) {
        // Overflowing values such as "0x1FFFFFFFF" also end up here, because Integer.decode throws
        // NumberFormatException for them.
        throw new ErrorInFile(PropsFile, "Invalid \"" + key + "\" value: \"" + val + "\"");
      }
    }
    else
      throw new ErrorInFile(PropsFile, "\"" + key + "\" not found");
  }

  /** Системное свойство: при значении "1" файл устройства читается с диска,
   * иначе берётся из ресурсов.
   */
  public static final String SYSPROP_EXTERNAL_DEVPROPS = "externalDevprops";

} // класс
