/*
 * Programs a controller over Modbus RTU with a compiled program, and can read its memories back to
 * files. A write first enters programming mode with a password and a model and firmware check. It
 * then sends the flash image page by page, internal EEPROM, NVRAM and the used schedules to
 * external EEPROM in chunks, and leaves programming mode. Every write helper also runs with a null
 * client, where it only advances the shared step counter; getWriteStepsCount uses this dry run to
 * learn the total before initWriteProgress resets the counter for the live run, which reports each
 * finished request to the optional listener. A read fills three buffers sized from the device,
 * which main saves as binary files.
 */
package certa.vics.tools;

import certa.vics.compiler.Program;
import certa.vics.compiler.Schedule;
import certa.vics.compiler.ScheduleBlock;
import certa.vics.compiler.Variable;
import certa.vics.modbus.FlashModbusClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import certa.modbus.client.ModbusClientTransport;
import certa.modbus.client.RtuTransportJSerialComm;

/**
 *  CertaVics programmer
 */
public class Flash {

    private static final Logger log = LoggerFactory.getLogger(Flash.class);

    /**
     * Compiled program whose binary images and device description drive every write and read; main
     * loads it from the given file first.
     */
    public final Program program;

    /**
     * Largest number of bytes sent or read per EEPROM, NVRAM or flash read request; chunksCount
     * and the chunk loops split data by it.
     */
    private final static int CHUNK_SIZE = 248;

    /**
     * Memory selectors passed to writeChunk, readChunk and read; writeChunk treats any value other
     * than NVRAM or external EEPROM as internal EEPROM, while reading accepts only flash, EEPROM
     * and NVRAM.
     */
    final static int MEM_FLASH = 0;
    final static int MEM_EEPROM = 1;
    final static int MEM_NVRAM = 2;
    final static int MEM_EXT_EEPROM = 3;

    /**
     * Filled by readProgram, sized from the device's flash, EEPROM and NVRAM sizes, and saved by
     * main; they stay null until readProgram runs.
     */
    byte[] readFlash;
    byte[] readStore;
    byte[] readExt;

    /**
     * callback
     */
    public interface ProgressListener {

        /**
         * @param currentStep 1...
         */
        void updateStep(int currentStep);
    }

    private ProgressListener listener;
    /**
     * Steps done so far, advanced by notifyStep in a live run and directly in a dry run; the
     * listener receives each new value after the increment.
     */
    private int step;

    public Flash(Program program) {
        this.program = program;
    }


    /**
     * Builds the binary images before anything is printed or sent, since the size getters and the
     * write helpers read them. The client is closed in the finally block whether or not a step
     * throws.
     */
    public void writeProgram(String comPort, int id, int password) throws Exception {
        program.makeBinaryData();

        System.out.println("Source: " + program.getSourceFile());
        System.out.println();
        System.out.println("Memory usage (bytes)");
        System.out.println("  RAM:          " + program.getRamSize() + ",   (max: " + program.device.RamSize + ")");
        System.out.println("  EEPROM:       " + program.getEepromSize() + ",   (max: " + program.device.EepromSize + ")");
        System.out.println("  NVRAM:        " + program.getNvramSize() + ",   (max: " + program.device.NvramSize + ")");
        System.out.println("  FLASH:        " + program.getFlashSize() + ",   (max: " + program.device.FlashSize + ")");
        System.out.println("    code:         " + program.getAllCodeSize());
        System.out.println("    modbus:       " + program.getModbusSize());
        System.out.println("    RAM init:     " + program.getRamInitSize());
        System.out.println("    windows:      " + program.getWindowsSize());
        System.out.println("    arc. strings: " + program.archive.getFlashSize());
        System.out.println("    constants:    " + program.getConstantsSize());
        System.out.println();
        System.out.println("Writing program (" + comPort + ", id:" + id + ", password=" + password
                + "). Press Ctrl+C to break.");
        System.out.println();

        FlashModbusClient mc = new FlashModbusClient();
        try {
            mc.setTransport(new RtuTransportJSerialComm(comPort, 9600, 8, 0, 2, 2000, 200));

            System.out.println("Enter programming mode...");
            // Steps follow the same order as the dry run in getWriteStepsCount, so live step
            // numbers line up with the count returned by initWriteProgress.
            setWriteMode(mc, id, password, true);

            System.out.println("FLASH...");
            writeFlash(mc, id);

            System.out.println("EEPROM...");
            writeIntEeprom(mc, id);

            System.out.println("NVRAM...");
            writeNvRam(mc, id);

            System.out.println("External EEPROM...");
            writeExtEeprom(mc, id);

            System.out.println("Exit programming mode...");
            setWriteMode(mc, id, password, false);

            System.out.println("OK");
        }
        finally {
            mc.close();
        }
    }

    /**
     * Runs the same write sequence as writeProgram over a transport supplied by the caller,
     * without printing; it does not build the binary images itself, so they must already be made
     * on program.
     */
    public void flashBinaryData(ModbusClientTransport transport, int id, int password) throws Exception {

        FlashModbusClient mc = new FlashModbusClient();
        try {
            mc.setTransport(transport);

            setWriteMode(mc, id, password, true);

            writeFlash(mc, id);

            writeIntEeprom(mc, id);

            writeNvRam(mc, id);

            writeExtEeprom(mc, id);

            setWriteMode(mc, id, password, false);
        } finally {
            mc.close();
        }
    }

    /**
     * Sends one request to leave write mode and ignores its outcome; setWriteMode uses it before
     * throwing on a model or firmware mismatch.
     */
    private void resetWriteMode(FlashModbusClient mc, int id, int password) throws Exception {
        mc.InitSetWriteModeRequest(id, password, false);
        mc.execRequest();
    }

    /**
     * With a null client it only counts one step. Otherwise it repeats the request until it
     * succeeds: exception code 16 fails at once, code 17 is retried after a 500 ms wait, and any
     * other failure throws the client's result text. Because attempt is incremented before the
     * test, ten waits are allowed and the eleventh code 17 throws, so at most eleven requests go
     * out.
     */
    public void setWriteMode(FlashModbusClient mc, int id, int password, boolean writeMode) throws Exception {
        int attempt = 0;

        if(mc != null) {

            log.info("Setting write mode to {}", writeMode);

            while (true) {

                mc.InitSetWriteModeRequest(id, password, writeMode);
                if (mc.execRequest()) {
                    // The reply carries the device model as a 16-bit value at PDU offset 4 and the
                    // firmware at offset 6.
                    int model = mc.readInt16FromPDU(4, true);
                    int fw = mc.readInt16FromPDU(6, true);
                    log.info("OK. Model: {}, firmware: {}", model, fw);

                    // The check is skipped when no program or device is set; on a mismatch write
                    // mode is left before throwing.
                    if (program != null && program.device != null) {
                        if (model != program.device.ModelId) {
                            resetWriteMode(mc, id, password);
                            throw new Exception("Incompatible device model");
                        }

                        if (fw != program.device.Firmware) {
                            resetWriteMode(mc, id, password);
                            throw new Exception("Incompatible firmware");
                        }
                    }

                    break;
                } else {
                    // A result of 2 marks an exception reply, whose code decides between failing
                    // and retrying.
                    boolean exception = (mc.getResult() == 2);

                    if (exception && mc.getExceptionCode() == 16) {
                        throw new Exception("Wrong password (error 16)");
                    } else if (exception && mc.getExceptionCode() == 17) {
                        if (++attempt <= 10) {
                            log.warn("Need more time (error 17)");
                            Thread.sleep(500);
                        } else {
                            throw new Exception("Timeout while entering write mode");
                        }
                    } else {
                        throw new Exception(mc.getResultAsString());
                    }
                }
            }

            notifyStep();
        }
        else {
            step++;
        }
    }

    /**
     * Calculates numbers of 256-bytes pages that we need to store bytes[].
     */
    private int pagesCount(int bytesCount) {
        // Rounds up: 300 bytes give 1 full page plus 1 for the remaining 44, so 2 pages; 0 bytes
        // give 0.
        int i = bytesCount / 256;
        if (bytesCount % 256 > 0) i++;
        return i;
    }

    /**
     * Splits flash data into pages.
     *
     * @return A piece of data as a new array with size 256 bytes.
     */
    private byte[] preparePage(int offset) {
        // Bytes past the end of program.flash stay 0xFF, so the last page is padded: with a
        // 300-byte image, offset 256 copies 44 bytes and leaves 212 at 0xFF.
        byte[] page = new byte[256];
        Arrays.fill(page, (byte) 0xFF);

        for (int i = 0; i < 256; i++) {
            if ((i + offset) < program.flash.length)
                page[i] = program.flash[i + offset];
            else
                break;
        }

        return page;
    }

    /**
     * Each page takes three requests and three steps: the first half, the second half (chosen by
     * the boolean), then the command that writes the page to flash. A failed request throws the
     * client's result text and stops the page. A null client adds 3 to step without sending
     * anything.
     */
    private void writeFlashPage(FlashModbusClient mc, int id, int pageNum, byte[] data) throws Exception {

        if(mc != null) {
            log.info("Send part 1 of page {}", pageNum);
            mc.InitStoreFlashHalfPageRequest(id, pageNum, data, false);
            if (!mc.execRequest()) {
                throw new Exception(mc.getResultAsString());
            }
            notifyStep();

            log.info("Send part 2 of page {}", pageNum);
            mc.InitStoreFlashHalfPageRequest(id, pageNum, data, true);
            if (!mc.execRequest()) {
                throw new Exception(mc.getResultAsString());
            }
            notifyStep();

            log.info("Write page {} to flash", pageNum);
            mc.InitWriteFlashPageRequest(id, pageNum);
            if (!mc.execRequest()) {
                throw new Exception(mc.getResultAsString());
            }
            notifyStep();
        }
        else {
            step += 3;
        }
    }

    public void writeFlash(FlashModbusClient mc, int id) throws Exception {

        // Without a gap the whole image is sent from page 0, one 256-byte page at a time.
        if (program.flashGapSize == 0) {
            for (int i = 0; i < pagesCount(program.flash.length); i++) {
                writeFlashPage(mc, id, i, preparePage(i * 256));
            }
        } else {
            //constants are placed after a gap and written separately
            for (int i = 0; i < pagesCount(program.getFlashSize() - program.getConstantsSize() + 6); i++) {
                writeFlashPage(mc, id, i, preparePage(i * 256));
            }

            // Constants sit constOffset bytes into both the image and flash; their pages are
            // numbered from constOffset / 256 and their data taken from constOffset onward.
            int constOffset = program.Constants.startAddress - program.device.FlashStart;
            int i = constOffset / 256;
            for (int j = 0; j < pagesCount(program.getConstantsSize()); j++) {
                writeFlashPage(mc, id, i + j, preparePage(constOffset + j * 256));
            }
        }
    }

    /**
     * Same rounding as pagesCount with CHUNK_SIZE: 500 bytes give 500 / 248 = 2 plus 1 for the 4
     * left over, so 3 chunks.
     */
    private int chunksCount(int bytesCount) {
        int i = bytesCount / CHUNK_SIZE;
        if (bytesCount % CHUNK_SIZE > 0) i++;
        return i;
    }

    /**
     * Sends the bytes of data from chunk * CHUNK_SIZE, up to dataSize, to startAddr plus that
     * offset in the chosen memory, so dataSize and not data.length bounds the last chunk. For
     * chunk 2 of 500 bytes, addr is 496 and min(248, 4) gives a 4-byte slice. A null client only
     * counts one step.
     */
    private void writeChunk(FlashModbusClient mc, int id, byte[] data, int chunk, int startAddr, int memType, int dataSize) throws Exception {
        if(mc != null) {
            int addr = chunk * CHUNK_SIZE;

            byte[] cdata = Arrays.copyOfRange(data, addr, addr + Math.min(CHUNK_SIZE, dataSize - addr));
            // The device address is formed only after slicing, since the slice offset must stay
            // relative to data.
            addr += startAddr;

            if (memType == MEM_NVRAM) {
                log.info("Write {} bytes to NVRAM at {} (chunk {})", cdata.length, addr, chunk + 1);
                mc.InitWriteNvramRequest(id, addr, cdata);
            } else if (memType == MEM_EXT_EEPROM) {
                log.info("Write {} bytes to External EEPROM at {} (chunk {})", cdata.length, addr, chunk + 1);
                mc.InitWriteExtEepromRequest(id, addr, cdata);
            } else {
                log.info("Write {} bytes to Internal EEPROM at {} (chunk {})", cdata.length, addr, chunk + 1);
                mc.InitWriteIntEepromRequest(id, addr, cdata);
            }

            if (!mc.execRequest()) {
                throw new Exception(mc.getResultAsString());
            }
            notifyStep();
        }
        else {
            step++;
        }

    }

    /**
     * First writes the initial values of the device's system store variables, each as its own
     * single chunk: fillInitValue encodes the value into the 32-byte buffer and its return value
     * is used as the byte count; variables whose initValue is NaN are skipped. Then the program's
     * EEPROM image goes out in CHUNK_SIZE pieces from EepromVars' start address. Addresses keep
     * only their low 14 bits through the 0x3FFF mask.
     */
    public void writeIntEeprom(FlashModbusClient mc, int id) throws Exception {
        byte[] buf = new byte[32];

        for (Variable v : program.device.SysStoreVars.map.values()) {
            if (!Double.isNaN(v.initValue)) {
                writeChunk(mc, id, buf, 0, v.getAddress() & 0x3FFF, MEM_EEPROM, v.fillInitValue(buf, 0));
            }
        }

        for (int i = 0; i < chunksCount(program.eeprom.length); i++) {
            writeChunk(mc, id, program.eeprom, i, program.EepromVars.startAddress & 0x3FFF, MEM_EEPROM, program.eeprom.length);
        }
    }

    /**
     * Same two passes as writeIntEeprom, using the device's SysExtVars, the program's nvram image,
     * the NvramVars start address and NVRAM write requests.
     */
    public void writeNvRam(FlashModbusClient mc, int id) throws Exception {
        byte[] buf = new byte[32];
        for (Variable v : program.device.SysExtVars.map.values()) {
            if (!Double.isNaN(v.initValue)) {
                writeChunk(mc, id, buf, 0, v.getAddress() & 0x3FFF, MEM_NVRAM, v.fillInitValue(buf, 0));
            }
        }

        for (int i = 0; i < chunksCount(program.nvram.length); i++) {
            writeChunk(mc, id, program.nvram, i, program.NvramVars.startAddress & 0x3FFF, MEM_NVRAM, program.nvram.length);
        }
    }

    /**
     * Schedule slot i occupies SCHEDULE_BLOCK_SIZE bytes at offset block * i, both in
     * Schedules.eeprom and after ExtEepromScheduleStart in external EEPROM. Only slots holding a
     * schedule with a variable are sent, and the areas of the other slots are not written.
     */
    public void writeExtEeprom(FlashModbusClient mc, int id) throws Exception {
        final int block = ScheduleBlock.SCHEDULE_BLOCK_SIZE;

        //only used schedules will be stored
        for (int i = 0; i < program.Schedules.items.length; i++) {
            Schedule s = program.Schedules.items[i];

            if (s != null && s.var != null) {
                byte[] data = Arrays.copyOfRange(program.Schedules.eeprom, block * i, block * (i + 1));

                // A block longer than CHUNK_SIZE is split here, and writeChunk adds each chunk's
                // offset to the slot's address.
                for (int j = 0; j < chunksCount(block); j++) {
                    writeChunk(mc, id, data, j, program.device.ExtEepromScheduleStart + block * i, MEM_EXT_EEPROM, block);
                }

            }
        }
    }

    /**
     * Reads up to CHUNK_SIZE bytes at memStart + chunk * CHUNK_SIZE and copies them from PDU
     * offset 4 into buf at the same offset, so buf becomes an image of the memory from memStart.
     * External EEPROM and unknown selectors throw IllegalStateException.
     */
    private void readChunk(FlashModbusClient mc, int id, int memType, int chunk, byte[] buf, int memStart) throws Exception {

        int offset = chunk * CHUNK_SIZE;
        final int size = Math.min(CHUNK_SIZE, buf.length - offset);

        System.out.println("Read part " + (chunk + 1) + ", " + size + " bytes");

        if (memType == MEM_FLASH) {
            //Programm memory (flash)
            mc.InitReadFlashRequest(id, memStart + offset, size);
        } else if (memType == MEM_EEPROM) {
            //Internal EEPROM
            mc.InitReadIntEepromRequest(id, memStart + offset, size);
        } else if (memType == MEM_NVRAM) {
            //NVRAM
            mc.InitReadNvramRequest(id, memStart + offset, size);
        } else {
            throw new IllegalStateException("MemType=" + memType);
        }

        if (mc.execRequest()) {
            mc.readFromPdu(4, size, buf, offset);
        } else {
            throw new Exception(mc.getResultAsString());
        }
    }

    /**
     * Picks the buffer and masked start address for the memory and reads it chunk by chunk; the
     * buffers must already be allocated by readProgram, and their lengths set the chunk count.
     */
    private void read(FlashModbusClient mc, int id, int memType) throws Exception {

        final byte[] buf;
        final int memStart;

        if (memType == MEM_FLASH) {
            buf = readFlash;
            memStart = program.device.FlashStart & 0x3FFF;
        } else if (memType == MEM_EEPROM) {
            buf = readStore;

            memStart = program.device.EepromStart & 0x3FFF;
        } else if (memType == MEM_NVRAM) {
            buf = readExt;

            memStart = program.device.NvramStart & 0x3FFF;
        } else {
            throw new IllegalStateException("MemType=" + memType);
        }

        for (int i = 0; i < chunksCount(buf.length); i++) {
            readChunk(mc, id, memType, i, buf, memStart);
        }

        System.out.println("OK");
    }

    /**
     * Allocates the three buffers from the device sizes, so the program's device must be loaded
     * first, then enters write mode, reads flash, EEPROM and NVRAM, and leaves write mode; the
     * client is closed even on failure. Progress steps are advanced only by the two write-mode
     * changes.
     */
    public void readProgram(String comPort, int id, int password) throws Exception {
        System.out.println("Reading program (" + comPort + ", id:" + id + ", password=" + password + "). Press Ctrl+C to break.");
        System.out.println();

        readFlash = new byte[program.device.FlashSize];
        readStore = new byte[program.device.EepromSize];
        readExt = new byte[program.device.NvramSize];

        FlashModbusClient mc = new FlashModbusClient();
        try {
            mc.setTransport(new RtuTransportJSerialComm(comPort, 9600, 8, 0, 2, 1000, 100));

            System.out.println("Enter programming mode...");
            setWriteMode(mc, id, password, true);

            System.out.println("Reading FLASH...");
            read(mc, id, MEM_FLASH);

            System.out.println("Reading EEPROM...");
            read(mc, id, MEM_EEPROM);

            System.out.println("Reading NVRAM...");
            read(mc, id, MEM_NVRAM);

            System.out.println("Exit programming mode...");
            setWriteMode(mc, id, password, false);

        }
        finally {
            mc.close();
        }
    }

    /**
     * Creates or overwrites the file with the whole array; the stream is closed even if writing
     * fails.
     */
    private void saveBinFile(byte[] data, String fileName) throws IOException {
        FileOutputStream fos = new FileOutputStream(fileName);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }

    /**
     * Counts the steps of a full write by running it without a client.
     */
    private int getWriteStepsCount() {

        // Saves the live counter, runs the full write sequence with a null client so each helper
        // only adds its step count, then restores the counter. An exception ends the dry run early
        // and the count reached so far is returned.
        int tmp = step;
        step = 0;

        int res;
        try {
            setWriteMode(null, 0, 0, true);
            writeFlash(null, 0);
            writeIntEeprom(null, 0);
            writeNvRam(null, 0);
            writeExtEeprom(null, 0);
            setWriteMode(null, 0, 0, false);
        } catch (Exception e) {
        } finally {
            res = step;
            step = tmp;
        }

        return res;
    }

    /**
     * Returns a fixed count rather than one derived from the device sizes.
     */
    public int getReadStepsCount() {
        return 10;
    }

    /**
     * @param listener may be NULL
     */
    public void registerProgListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the total number of steps a write reports and resets the counter, so the next live
     * run starts counting at 1.
     */
    public int initWriteProgress() {
        int steps = getWriteStepsCount();
        step = 0;

        return steps;
    }

    public int initReadProgress() {
        int steps = getReadStepsCount();
        step = 0;

        return steps;
    }

    /**
     * Advances the counter before reporting, so the first report carries 1.
     */
    private void notifyStep() {
        step++;

        if (listener != null) listener.updateStep(step);
    }

    /**
     * Expects port, device id, password and program file; a fifth argument "read" reads the device
     * into _flash.bin, _eeprom.bin and _nvram.bin in the working directory instead of writing. The
     * program file is loaded in both modes because its device description gives the memory sizes
     * and the model and firmware to check.
     */
    public static void main(String[] args) {

        try {
            if (args.length < 4) {
                System.out.println("Command line parameters: <COM_port> <id> <password> <filename>");
            } else {
                Flash writer = new Flash(new Program());

                if (args.length >= 5 && "read".equalsIgnoreCase(args[4])) {
                    writer.program.loadFromFile(args[3], true);

                    writer.readProgram(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));

                    //save
                    writer.saveBinFile(writer.readFlash, "_flash.bin");
                    writer.saveBinFile(writer.readStore, "_eeprom.bin");
                    writer.saveBinFile(writer.readExt, "_nvram.bin");

                } else {
                    writer.program.loadFromFile(args[3], true);

                    writer.writeProgram(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                }
            }
        } catch (NoSuchFileException e) {
            System.out.println("");
            System.out.println("ERROR. File not found: " + e.getMessage());

        } catch (Throwable e) {
            System.out.println("");
            System.out.println("ERROR (" + e.getClass().getName() + "): " + e.getMessage());
            System.out.println("");

            // Stack traces are printed only when the debug system property is set; every failure
            // is still logged.
            if (System.getProperty("debug") != null) {
                e.printStackTrace();
            }

            log.error("EXCEPTION", e);
        }
    }
}
