/*
 * Uploads a compiled program into a device over Modbus: it checks the device's model and firmware,
 * clears the application, writes flash, internal EEPROM, NVRAM and external-EEPROM schedule blocks
 * in chunks, then sends a reboot command. Every write method also accepts a null client as a dry
 * run that only advances the shared step counter. getWriteStepsCount runs the same sequence this
 * way, so the total it returns matches the number of notifyStep calls in a full successful write.
 * main builds a transport from the command line and runs that sequence with console output.
 */
package certa.vics.util;

import certa.modbus.client.ModbusClientTransport;
import certa.modbus.client.RtuOverTcpTransport;
import certa.modbus.client.RtuTransportJSerialComm;
import certa.modbus.client.TcpTransport;
import certa.vics.compiler.CompilerError;
import certa.vics.compiler.DevpropsError;
import certa.vics.compiler.ErrorInFile;
import certa.vics.compiler.Program;
import certa.vics.compiler.Schedule;
import certa.vics.compiler.ScheduleBlock;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.modbus.VicsModbusClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Flash
{
    private static final Logger log = LoggerFactory.getLogger(Flash.class);
    /**
     * Retry count passed to execRequest for each memory write; the reboot request uses 0 instead.
     */
    public static final int MAX_RETRIES = 2;
    public final Program program;
    /**
     * Only one listener is held; registering another replaces it.
     */
    private ProgressListener listener;
    /**
     * Running count of finished steps, shared by real writes and by the dry-run count; notifyStep
     * reports it.
     */
    private int step;
    
    public Flash(Program program)
    {
        this.program = program;
    }

    /**
     * Uses the same order as getWriteStepsCount, so progress totals line up; the client is closed
     * even when a step throws.
     */
    public void flashBinaryData(ModbusClientTransport transport, int id) throws Exception
    {
        // With no program or device, nothing is sent and no step is counted.
        if (program == null || program.device == null)
            return;
        
        VicsModbusClient mc = new VicsModbusClient();
        try
        {
            mc.setTransport(transport);
            clearApplication(mc, id);
            writeFlash(mc, id);
            writeIntEeprom(mc, id);
            writeNvRam(mc, id);
            writeExtEeprom(mc, id);
            rebootDevice(mc, id);
        }
        finally
        {
            mc.close();
        }
    }

    //---------------------------------------------------------------------------------------------
    //Write functions
    //---------------------------------------------------------------------------------------------

    public void clearApplication(VicsModbusClient mc, int id) throws Exception
    {
        // A null client counts two steps, matching the two notifyStep calls of a successful real
        // run.
        if (mc == null)
        {
            step += 2;
            return;
        }
            
        log.info("Get device info");
        // Reads two input registers starting at 6000: the first is compared with the model, the
        // second with the firmware.
        mc.InitReadAInputsRequest(id, 6000, 2);
        if (mc.execRequest())
        {
            notifyStep();
            int model = mc.getResponseRegister(6000, true);
            // Integer division, so a raw value of 1234 gives firmware 12.
            int fw = mc.getResponseRegister(6001, true)/100;
            log.info("Model: {}, firmware: {}", model, fw);
            
            // A mismatch throws before the clear command is sent, so nothing on the device is
            // erased.
            if (model != program.device.ModelId)
                throw new Exception("Incompatible device");
            
            if (fw != program.device.Firmware)
                throw new Exception("Incompatible firmware");
        }
        else
            throw new Exception(mc.getResultAsString());
        
        log.info("Clear application");
        // The clear command is sent to holding register 7000, the same register used for reboot.
        mc.InitWriteRegisterRequest(id, 7000, VicsModbusClient.CMD_CLEAR_APP);
        if (mc.execRequest())
        {
            notifyStep();
            log.info("OK");
        }
        else
            throw new Exception(mc.getResultAsString());
    }
    
    public void rebootDevice(VicsModbusClient mc, int id) throws Exception
    {
        // A null client counts one step.
        if (mc == null)
        {
            step++;
            return;
        }
            
        log.info("Reboot device");
        mc.InitWriteRegisterRequest(id, 7000, VicsModbusClient.CMD_REBOOT);
        // The result is not checked, so this step counts as done whatever the device answers.
        mc.execRequest(0, true);
        notifyStep();
        // Waits two seconds after the command before returning.
        Thread.sleep(2000);
    }
    
    private int chunksCount(int bytesCount)
    {
        // Ceiling division: with chunk size C, 2C+1 bytes give 3 chunks, exactly 2C give 2, and 0
        // bytes give 0.
        int i = bytesCount/VicsModbusClient.MAX_DATA_CHUNK;
        if (bytesCount % VicsModbusClient.MAX_DATA_CHUNK > 0)
            i++;
        return i; 
    }
    
    /**
     * Sends one slice of data to device memory; dataSize bounds the slice so the last chunk may be
     * shorter, and a null client only counts the step.
     */
    private void writeChunk(VicsModbusClient mc, int id, byte[] data, int chunk, int startAddr, 
            int memType, int dataSize) throws Exception
    {
        if (mc == null)
        {
            step++;
            return;
        }
        // For chunk 2 of a 2.5C-byte buffer, addr is 2C, the slice covers the last 0.5C bytes, and
        // startAddr is then added to give the device address.
        int addr = chunk*VicsModbusClient.MAX_DATA_CHUNK;
        byte[] cdata = Arrays.copyOfRange(data, addr, addr+Math.min(VicsModbusClient.MAX_DATA_CHUNK, dataSize-addr));
        addr += startAddr;
        mc.InitWriteMemRequest(id, program.device.ModelId, program.device.Firmware, memType, addr, cdata.length, cdata);
        // A failed write throws with the client's result text, which aborts the rest of the
        // sequence.
        if (mc.execRequest(MAX_RETRIES, false))
            notifyStep();
        else
            throw new Exception(mc.getResultAsString());
    }
    
    public void writeFlash(VicsModbusClient mc, int id) throws Exception
    {
        // Flash data always starts at device address 0.
        for (int i = 0; i < chunksCount(program.flash.length); i++)
            writeChunk(mc, id, program.flash, i, 0, VicsModbusClient.MEM_TYPE_FLASH, program.flash.length);
        // Only for model 49, one zero-length flash write is added at the flash length rounded down
        // to a multiple of 128 (for example 1000 becomes 896); it is counted in both the dry run
        // and the real run.
        if (program.device.ModelId == 49)
        {
            if (mc != null)
            {
                //пустая запись по адресу последней полной страницы (128)
                mc.InitWriteMemRequest(id, program.device.ModelId, program.device.Firmware, VicsModbusClient.MEM_TYPE_FLASH, 
                    program.flash.length/128*128, 0, new byte[0]);
                if (!mc.execRequest(MAX_RETRIES, false))
                    throw new Exception(mc.getResultAsString());
                notifyStep();
            }
            else
                step++;
        }
    }
    
    public void writeIntEeprom(VicsModbusClient mc, int id) throws Exception
    {
        // Scratch buffer reused for each variable; fillInitValue's return value becomes the byte
        // count written.
        byte[] buf = new byte[32];
        // System store variables whose initValue is NaN are skipped, and the others are each
        // written at their address masked to the low 14 bits. After that, the program's EEPROM
        // image is written from EepromVars.startAddress.
        for (Variable v: program.device.SysStoreVars.map.values())
            if (!Double.isNaN(v.initValue))
                writeChunk(mc, id, buf, 0, v.getAddress()&0x3FFF, VicsModbusClient.MEM_TYPE_EEPROM, v.fillInitValue(buf, 0));
        
        for (int i = 0; i < chunksCount(program.eeprom.length); i++)
            writeChunk(mc, id, program.eeprom, i, program.EepromVars.startAddress&0x3FFF, VicsModbusClient.MEM_TYPE_EEPROM, program.eeprom.length);
    }
    
    public void writeNvRam(VicsModbusClient mc, int id) throws Exception
    {
        // Same scheme as writeIntEeprom, but it uses SysExtVars, the NVRAM image and
        // NvramVars.startAddress.
        byte[] buf = new byte[32];
        for (Variable v: program.device.SysExtVars.map.values())
            if (!Double.isNaN(v.initValue))
                writeChunk(mc, id, buf, 0, v.getAddress()&0x3FFF, VicsModbusClient.MEM_TYPE_NVRAM, v.fillInitValue(buf, 0));
        
        for (int i = 0; i < chunksCount(program.nvram.length); i++)
            writeChunk(mc, id, program.nvram, i, program.NvramVars.startAddress&0x3FFF, VicsModbusClient.MEM_TYPE_NVRAM, program.nvram.length);
    }
    
    public void writeExtEeprom(VicsModbusClient mc, int id) throws Exception
    {
        // Without schedules, no steps are counted or sent.
        if (!program.hasSchedule())
            return;
        int block = ScheduleBlock.SCHEDULE_BLOCK_SIZE;
        for (int i = 0; i < program.Schedules.items.length; i++)
        {
            Schedule s = program.Schedules.items[i];
            // A null schedule, or one with no variable, is skipped, and its block is not written.
            if (s == null || s.var == null)
                continue;
            // Block i of the schedule image goes to ExtEepromScheduleStart + block*i on the
            // device.
            byte[] data = Arrays.copyOfRange(program.Schedules.eeprom, block*i, block*(i+1));
            for (int j = 0; j < chunksCount(block); j++)
                writeChunk(mc, id, data, j, program.device.ExtEepromScheduleStart+block*i, VicsModbusClient.MEM_TYPE_EXT_EEPROM, block);
        }
    }

    /**
     * Dry run: it saves step, zeroes it, runs every write method with a null client and then
     * restores step. Exceptions are swallowed, so a failure part-way returns the count reached so
     * far.
     */
    private int getWriteStepsCount()
    {
        int tmp = step;
        step = 0;
        int res;
        try
        {
            clearApplication(null, 0);
            writeFlash(null, 0);
            writeIntEeprom(null, 0);
            writeNvRam(null, 0);
            writeExtEeprom(null, 0);
            rebootDevice(null, 0);
        }
        catch (Exception e)
        {
        }
        finally
        {
            res = step;
            step = tmp;
        }
            
        return res;
    }
    
    public int getReadStepsCount()
    {
        // A fixed count, not derived from any read sequence.
        return 10;
    }
    
    //---------------------------------------------------------------------------------------------

    public interface ProgressListener
    {
        /**
         * Receives the running step value after it has been incremented.
         */
        public void updateStep(int step);
    }
    
    public void registerProgListener(ProgressListener listener)
    {
        this.listener = listener;
    }

    /**
     * Returns the total number of steps for a full write, so the caller can size a progress
     * display.
     */
    public int initWriteProgress()
    {
        return getWriteStepsCount();
    }

    public int initReadProgress()
    {
        return getReadStepsCount();
    }

    private void notifyStep()
    {
        // Increments before reporting, so after step is zeroed the first reported value is 1.
        step++;
        if (listener != null)
            listener.updateStep(step);
    }
    
    /**
     * Arguments are transport type, connection parameters, Modbus id and program file; an optional
     * fifth argument "read" skips writing.
     */
    public static void main(String args[])
    {
        try
        {
            if (args.length < 4)
            {
                System.out.println("Command line parameters: RTU|TCP|RTUoverTCP <COM_port:baud:N|O|E:stop>|<IP_address:port> <id> <filename>");
                return;
            }

            Program prg = loadVicsFile(args[3]);
            // loadVicsFile has already printed the reason.
            if (prg == null)
                return;
            
            Flash flash = new Flash(prg);
            
            ModbusClientTransport transport = null;
            String type = args[0];
            String[] comm = args[1].split(":");
            // RTU parameters are port:baud:parity:stop with 8 data bits; parity O maps to 1, E to
            // 2 and anything else to 0. For example, "COM3:9600:E:1" gives parity 2 and stop 1.
            // The TCP variants take host:port.
            if ("RTU".equalsIgnoreCase(type))
                transport = new RtuTransportJSerialComm(comm[0], Integer.parseInt(comm[1]), 8, 
                        "O".equalsIgnoreCase(comm[2])? 1: ("E".equalsIgnoreCase(comm[2])? 2: 0), 
                        Integer.parseInt(comm[3]), 10000, 100);
            else if ("TCP".equalsIgnoreCase(type))
                transport = new TcpTransport(comm[0], Integer.parseInt(comm[1]), null, 0, 
                        10000, 10000, 100, true);
            else if ("RTUoverTCP".equalsIgnoreCase(type))
                transport = new RtuOverTcpTransport(comm[0], Integer.parseInt(comm[1]), null, 0, 
                        10000, 10000, 100, true);
            else 
                throw new Exception("Unknown transport: " + type);
            
            int id = Integer.parseInt(args[2]);

            // Prints one dot for each completed step.
            flash.registerProgListener(new ProgressListener()
            {
                @Override
                public void updateStep(int step)
                {
                    System.out.print(".");
                }
            });
            
            System.out.println();
            System.out.println(prg.device.Name + ", program: " + prg.getProgId() + ", modbus id: " + id);
            System.out.println("transport: " + transport);

            // Writes unless a fifth argument equal to "read" is given; in that case only the
            // device and transport lines are printed. The steps follow flashBinaryData's order,
            // each with a heading.
            if (args.length < 5 || !"read".equalsIgnoreCase(args[4]))
            {
                VicsModbusClient mc = new VicsModbusClient();
                try
                {
                    mc.setTransport(transport);
                    
                    System.out.println();
                    System.out.println("Clear application");
                    flash.clearApplication(mc, id);

                    System.out.println();
                    System.out.println("Write FLASH");
                    flash.writeFlash(mc, id);

                    System.out.println();
                    System.out.println("Write EEPROM");
                    flash.writeIntEeprom(mc, id);

                    System.out.println();
                    System.out.println("Write NVRAM");
                    flash.writeNvRam(mc, id);

                    System.out.println();
                    System.out.println("Write External EEPROM");
                    flash.writeExtEeprom(mc, id);
                    
                    System.out.println();
                    System.out.println("Reboot device");
                    flash.rebootDevice(mc, id);
                    
                    System.out.println();
                    System.out.println("OK");
                }
                finally
                {
                    mc.close();
                }
            }
        }
        catch (NoSuchFileException e)
        {
            System.out.println("");
            System.out.println("ERROR. File not found: " + e.getMessage());

        }
        catch (Throwable e)
        {
            System.out.println("");
            System.out.println("ERROR (" + e.getClass().getName() + "): " + e.getMessage());
            System.out.println("");
            
            // A stack trace is printed only when the "debug" system property is set; the logger
            // always gets the full exception.
            if (System.getProperty("debug") != null)
                e.printStackTrace();
            
            log.error("EXCEPTION", e);
        }
    }
    
    /**
     * Compiles the file and builds its binary data; compile errors propagate. A fileVersion below
     * 600 prints a message and returns null.
     */
    private static Program loadVicsFile(String filePath) throws IOException, ErrorInFile, DevpropsError, SyntaxError, CompilerError
    {
        Program prg = new Program();
        File file = new File(filePath);
        prg.loadFromFile(file.getAbsolutePath(), true);
        prg.makeBinaryData();
        
        if (prg.fileVersion < 600)
        {
            System.out.println("Incompatible ViCS version");
            return null;
        }
        return prg;
    }
}
