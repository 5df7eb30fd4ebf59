/*
 * Command-line tool that reads device memory into a binary file, writes a binary file into device
 * memory, dumps the system image, or clears the application area, all over a Modbus RTU serial
 * link. main parses the arguments, builds a MemoryTool holding the port and device settings, and
 * sends the command to one operation. Each operation opens its own VicsModbusClient, sends one or
 * more requests in fixed-size chunks, and closes the client in a finally block. Files are written
 * only after every request has succeeded.
 */
package certa.vics.util;

import certa.modbus.client.RtuTransportJSerialComm;
import certa.vics.modbus.VicsModbusClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryTool {
    private static final Logger log = LoggerFactory.getLogger(MemoryTool.class);

    /**
     * Indexed by the memory type code to label console messages, so a code outside 0..4 throws
     * ArrayIndexOutOfBoundsException before any serial traffic.
     */
    static final String[] MEM_TYPES = {"RAM", "EEPROM", "NVRAM", "FLASH", "Ext.EEPROM"};

    final String comPort;
    final int speed;
    final int id;
    final int model;
    final int firmware;

    public interface ProgressListener {
        void updateStep(int step);
    }

    public MemoryTool(String comPort, int speed, int id, int model, int firmware) {
        this.comPort = comPort;
        this.speed = speed;
        this.id = id;
        this.model = model;
        this.firmware = firmware;
    }

    public void setWriteMode(VicsModbusClient mc, int id, int password, boolean writeMode) throws Exception {
    }

    private static final int CHUNK_SIZE = 244;

    /**
     * Ceiling division: 500 bytes gives 500/244 = 2 with remainder 12, so 3 chunks. A size of 0
     * gives 0 chunks, so nothing is requested.
     */
    private int chunksCount(int bytesCount) {
        int i = bytesCount / CHUNK_SIZE;
        if (bytesCount % CHUNK_SIZE > 0) i++;
        return i;
    }

    private void readChunk(VicsModbusClient mc, int id, int model, int firmware, int memType, int chunk, byte[] buf, int memStart) throws Exception {
        // Chunks sit back to back: chunk 2 starts at 488. The last chunk is shortened to what is
        // left, so for a 500-byte buffer it is 12 bytes.
        int offset = chunk * CHUNK_SIZE;
        int size = Math.min(CHUNK_SIZE, buf.length - offset);
        // The device address moves by the same offset as the buffer, so buf[k] holds memory at
        // memStart + k.
        int memAddr = memStart + offset;
        System.out.println("Read part " + (chunk + 1) + " at " + memAddr + ", " + size + " bytes");
        mc.InitReadMemRequest(id, model, firmware, memType, memAddr, size);
        // The response bytes go into buf at this chunk's offset. A failed request throws with the
        // client's result text, which stops the loop in read and skips every later chunk.
        if (mc.execRequest())
            mc.readFromPdu(2, size, buf, offset);
        else
            throw new Exception(mc.getResultAsString());

    }

    /**
     * Reads chunks in ascending order. "OK" prints only if no chunk threw.
     */
    private void read(VicsModbusClient mc, int id, int model, int firmware, int memType, byte[] buf, int memStart) throws Exception {
        for (int i = 0; i < chunksCount(buf.length); i++)
            readChunk(mc, id, model, firmware, memType, i, buf, memStart);
        System.out.println("OK");
    }

    private void saveBinFile(byte[] data, String fileName) throws IOException {
        // Creates or overwrites the file. The finally block closes the stream even when write
        // fails.
        FileOutputStream stream = new FileOutputStream(fileName);
        try {
            stream.write(data);
        } finally {
            stream.close();
        }
    }

    /**
     * The output array has exactly size bytes, so a negative size throws before the port is
     * opened.
     */
    void readMemoryToFile(final int memType, final int addr, final int size, String fileName) throws Exception {
        System.out.println();
        System.out.println("Read " + MEM_TYPES[memType] + " at address " + addr + ", size " + size + " (" + comPort + ", " + speed + ", id:" + id + ", model=" + model + ", fw=" + firmware + ").");
        System.out.println(fileName);
        System.out.println("Press Ctrl+C to break.");
        System.out.println();

        byte[] data = new byte[size];
        VicsModbusClient mc = new VicsModbusClient();
        // The ok flag separates success from an exception. The finally block closes the port
        // either way, and any exception still propagates to main.
        boolean ok = false;

        try {

            mc.setTransport(new RtuTransportJSerialComm(comPort, speed, 8, 0, 2, 1000, 20));
            System.out.println("Reading " + MEM_TYPES[memType] + "...");
            read(mc, id, model, firmware, memType, data, addr);
            ok = true;
        } finally {
            mc.close();
        }

        // The file is saved only after the port is closed and all chunks arrived, so a failed read
        // leaves no partial file.
        if (ok) {
            System.out.println("Saving file " + fileName);
            saveBinFile(data, fileName);
            System.out.println("DONE!");
        }
    }

    void writeMemoryFromFile(final int memType, final int addr, final int size, File inFile) throws Exception {
        System.out.println();
        System.out.println("Write " + MEM_TYPES[memType] + " at address " + addr + ", size " + size + " (" + comPort + ", " + speed + ", id:" + id + ", model=" + model + ", fw=" + firmware + ").");
        System.out.println(inFile);
        System.out.println("Press Ctrl+C to break.");
        System.out.println();

        // The whole file is loaded first. A file longer than size is cut to size, and a shorter
        // one is sent at its own length with no padding: size 1000 and a 600-byte file write 600
        // bytes.
        byte[] data = Files.readAllBytes(inFile.toPath());
        data = Arrays.copyOf(data, Math.min(size, data.length));
        VicsModbusClient mc = new VicsModbusClient();
        boolean ok = false;

        try {

            mc.setTransport(new RtuTransportJSerialComm(comPort, speed, 8, 0, 2, 2000, 20));
            System.out.println("Writing " + MEM_TYPES[memType] + "...");
            // Writes use VicsModbusClient.MAX_DATA_CHUNK as the step, not the CHUNK_SIZE that
            // reads use. An empty file skips the loop and still reports DONE.
            for (int offset = 0; offset < data.length; offset += VicsModbusClient.MAX_DATA_CHUNK) {
                byte[] chunk = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + VicsModbusClient.MAX_DATA_CHUNK));
                System.out.println("Write part " + (offset / VicsModbusClient.MAX_DATA_CHUNK + 1) + " at " + (addr + offset) + ", " + chunk.length + " bytes");
                mc.InitWriteMemRequest(id, model, firmware, memType, addr + offset, chunk.length, chunk);
                // A failed chunk throws at once. Chunks sent before it stay written on the device.
                if (!mc.execRequest())
                    throw new Exception(mc.getResultAsString());
            }
            ok = true;
        } finally {
            mc.close();
        }

        if (ok) {
            System.out.println("DONE!");
        }
    }

    /**
     * Same chunked reading as read, but offsets start at 0 and the request carries no memory type,
     * model or firmware. The result always goes to the same file name.
     */
    void readSysImageToFile(final int size, String fileName) throws Exception {
        System.out.println();
        System.out.println("Read system image, size " + size + " (" + comPort + ", " + speed + ", id:" + id);
        System.out.println(fileName);
        System.out.println("Press Ctrl+C to break.");
        System.out.println();

        byte[] data = new byte[size];
        VicsModbusClient mc = new VicsModbusClient();
        boolean ok = false;

        try {

            mc.setTransport(new RtuTransportJSerialComm(comPort, speed, 8, 0, 2, 1000, 20));

            for (int i = 0; i < chunksCount(size); i++) {
                int offset = i * CHUNK_SIZE;
                int chunkSize = Math.min(CHUNK_SIZE, data.length - offset);
                System.out.println("Read part " + (i + 1) + " at " + offset + ", " + chunkSize + " bytes");
                // The offset inside the image is sent directly as the request position, with no
                // base address added.
                mc.InitReadSysImgRequest(id, offset, chunkSize);
                if (mc.execRequest())
                    mc.readFromPdu(2, chunkSize, data, offset);
                else
                    throw new Exception(mc.getResultAsString());
            }
            System.out.println("OK");

            ok = true;
        } finally {
            mc.close();
        }

        if (ok) {
            System.out.println("Saving file " + fileName);
            saveBinFile(data, fileName);
            System.out.println("DONE!");
        }

    }

    /**
     * A single register write. Its success decides whether DONE is printed, and a failure throws
     * with an "ERROR: " prefix.
     */
    void clearApp() throws Exception {
        System.out.println();
        System.out.println("Clearing application memory (FLASH)");
        System.out.println();

        VicsModbusClient mc = new VicsModbusClient();
        boolean ok = false;
        try {

            mc.setTransport(new RtuTransportJSerialComm(comPort, speed, 8, 0, 2, 2000, 20));
            // writing this code to register 7000 clears the application memory
            mc.InitWriteRegisterRequest(id, 7000, VicsModbusClient.CMD_CLEAR_APP);
            if (mc.execRequest())
                ok = true;
            else
                throw new Exception("ERROR: " + mc.getResultAsString());
        } finally {
            mc.close();
        }

        if (ok) {
            System.out.println("DONE!");
        }
    }


    /**
     * Positional arguments: port, speed, id, model, firmware, command, address, size, then an
     * input file for write commands.
     */
    public static void main(String[] args) {
        try {
            // All eight leading arguments are needed even for -ClearApp, which ignores address and
            // size. They must still parse as integers, or the NumberFormatException reaches the
            // Throwable handler.
            if (args.length < 8) {
                System.out.println("ViCS Memory Tool");
                System.out.println("Command line parameters: <COM_port> <speed> <id> <model> <firmware> -<command> <address> <size> <input_file>");
                System.out.println("  commands:");
                System.out.println("    -ReadRAM");
                System.out.println("    -ReadFlash");
                System.out.println("    -ReadEEPROM");
                System.out.println("    -ReadNVRAM");
                System.out.println("    -ReadExtEEPROM");
                System.out.println("    -ReadSysImage");
                System.out.println("    -ClearApp");
                System.out.println("    -WriteRAM");
                System.out.println("    -WriteFlash");
                System.out.println("    -WriteEEPROM");
                System.out.println("    -WriteNVRAM");
                System.out.println("    -WriteExtEEPROM");
                return;
            }

            String cmd = args[5];
            int addr = Integer.parseInt(args[6]);
            int size = Integer.parseInt(args[7]);

            File inFile = null;
            // Write commands check the input file before the tool is built or any port is opened,
            // so a missing file fails without serial traffic.
            if (cmd != null && cmd.contains("Write")) {
                if (args.length < 9) throw new Exception("Input file not specified");
                inFile = new File(args[8]);
                if (!inFile.exists()) {
                    throw new Exception("File does not exist: " + inFile.getAbsolutePath());
                }
            }

            // Speed, id, model and firmware are parsed here. A non-numeric value throws before any
            // command runs.
            MemoryTool tool = new MemoryTool(args[0], Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]));

            // memory type codes are indexes into MEM_TYPES
            if ("-ReadRAM".equalsIgnoreCase(cmd)) {
                // Output names carry the address and size, so -ReadRAM 256 512 writes
                // _ram_256_512.bin in the working directory and overwrites an earlier dump with
                // the same parameters.
                tool.readMemoryToFile(VicsModbusClient.MEM_TYPE_RAM, addr, size, "_ram_" + addr + "_" + size + ".bin");

            } else if ("-ReadFlash".equalsIgnoreCase(cmd)) {
                tool.readMemoryToFile(VicsModbusClient.MEM_TYPE_FLASH, addr, size, "_flash_" + addr + "_" + size + ".bin");

            } else if ("-ReadEEPROM".equalsIgnoreCase(cmd)) {
                tool.readMemoryToFile(VicsModbusClient.MEM_TYPE_EEPROM, addr, size, "_eeprom_" + addr + "_" + size + ".bin");

            } else if ("-ReadNVRAM".equalsIgnoreCase(cmd)) {
                tool.readMemoryToFile(VicsModbusClient.MEM_TYPE_NVRAM, addr, size, "_nvram_" + addr + "_" + size + ".bin");

            } else if ("-ReadExtEEPROM".equalsIgnoreCase(cmd)) {
                tool.readMemoryToFile(VicsModbusClient.MEM_TYPE_EXT_EEPROM, addr, size, "_ext_eeprom_" + addr + "_" + size + ".bin");

            } else if ("-WriteRAM".equalsIgnoreCase(cmd)) {
                tool.writeMemoryFromFile(VicsModbusClient.MEM_TYPE_RAM, addr, size, inFile);

            } else if ("-WriteFlash".equalsIgnoreCase(cmd)) {
                tool.writeMemoryFromFile(VicsModbusClient.MEM_TYPE_FLASH, addr, size, inFile);

            } else if ("-WriteEEPROM".equalsIgnoreCase(cmd)) {
                tool.writeMemoryFromFile(VicsModbusClient.MEM_TYPE_EEPROM, addr, size, inFile);

            } else if ("-WriteNVRAM".equalsIgnoreCase(cmd)) {
                tool.writeMemoryFromFile(VicsModbusClient.MEM_TYPE_NVRAM, addr, size, inFile);

            } else if ("-WriteExtEEPROM".equalsIgnoreCase(cmd)) {
                tool.writeMemoryFromFile(VicsModbusClient.MEM_TYPE_EXT_EEPROM, addr, size, inFile);

            } else if ("-ReadSysImage".equalsIgnoreCase(cmd)) {
                // The address argument is parsed but not used for this command. Only size matters.
                tool.readSysImageToFile(size, "vics_sys_image.bin");

            } else if ("-ClearApp".equalsIgnoreCase(cmd)) {
                tool.clearApp();

            } else {
                System.out.println("UNKNOWN COMMAND : " + cmd);
            }

        } catch (NoSuchFileException e) {
            System.out.println("");
            System.out.println("ERROR. File not found: " + e.getMessage());
        } catch (Throwable e) {
            System.out.println("");
            System.out.println("ERROR (" + e.getClass().getName() + "): " + e.getMessage());
            System.out.println("");
            // The stack trace goes to the console only when the debug system property is set. The
            // logger records it every time.
            if (System.getProperty("debug") != null) {
                e.printStackTrace();
            }
            log.error("EXCEPTION", e);
        }
    }
}
