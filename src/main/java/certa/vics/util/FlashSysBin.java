/*
 * Writes a system image file to a device over Modbus. The file is first checked for its 12-byte
 * header: "VI" signature, 16-bit model, 32-bit payload size and CRC32. The whole file, header
 * included, is then sent in 128-byte system-image write requests, followed by a reset request. The
 * transport is built from the same command-line format that Flash uses.
 */
package certa.vics.util;

import certa.modbus.client.ModbusClientTransport;
import certa.modbus.client.RtuOverTcpTransport;
import certa.modbus.client.RtuTransportJSerialComm;
import certa.modbus.client.TcpTransport;
import certa.vics.compiler.Program;
import certa.vics.modbus.VicsModbusClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlashSysBin
{
    private static final Logger log = LoggerFactory.getLogger(FlashSysBin.class);
    /**
     * Retries for each chunk write.
     */
    public static final int MAX_RETRIES = 3;
    
    public static void main(String args[])
    {
        try
        {
            if (args.length < 4)
            {
                System.out.println("Command line parameters: RTU|TCP|RTUoverTCP <COM_port:baud:N|O|E:stop>|<IP_address:port> <id> <filename>");
                return;
            }

            File file = new File(args[3]);
            byte[] bin = Files.readAllBytes(file.toPath());
            // A file holding only the header, or less, exits without any message.
            if (bin.length <= 12)
                return;
            
            ModbusClientTransport transport = null;
            String type = args[0];
            String[] comm = args[1].split(":");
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
            
            if (bin[0] != 'V' || bin[1] != 'I')
                throw new Exception("Invalid signature");
            
            // Header fields are stored high byte first, as MakeSysBin writes them, and the helpers
            // are given the bytes in reverse order.
            int model = VicsModbusClient.bytesToInt16(bin[3], bin[2], true);
            int size = VicsModbusClient.bytesToInt32(bin[7], bin[6], bin[5], bin[4]);
            // The size must equal exactly the bytes after the 12-byte header.
            if (size != bin.length - 12)
                throw new Exception("Invalid size");
            int crc32 = VicsModbusClient.bytesToInt32(bin[11], bin[10], bin[9], bin[8]);
            // The CRC covers only the payload, using the same routine MakeSysBin used to build it.
            if (crc32 != Program.calcFlashCRC32(bin, 12, size))
                throw new Exception("Invalid CRC32");
            
            System.out.println();
            // The printed image size is the full file length, header included.
            System.out.println("Device model: " + model + ", image size: " + bin.length + ", CRC32: 0x" + String.format("%08X", crc32));
            System.out.println("transport: " + transport);
                        
            VicsModbusClient mc = new VicsModbusClient();
            try
            {
                mc.setTransport(transport);
                
                System.out.println();
                System.out.println("Write system image");
                
                // Addresses start at 0, so the header is sent too; a 300-byte file goes out as
                // chunks of 128, 128 and 44 bytes.
                for (int addr = 0; addr < bin.length;)
                {
                    int chunk = Math.min(128, bin.length-addr);
                    byte[] cdata = Arrays.copyOfRange(bin, addr, addr + chunk);
                    mc.InitWriteSysImgRequest(id, model, addr, cdata.length, cdata);
                    if (!mc.execRequest(MAX_RETRIES, false))
                        throw new Exception(mc.getResultAsString());
                    
                    System.out.print(".");
                    
                    addr += chunk;
                }
                
                System.out.println();
                System.out.println("Writing done. Send RESET command");
                
                // An address of -1 with zero length is sent as the reset; the result is not
                // checked, so "OK" is printed whatever the device answers.
                mc.InitWriteSysImgRequest(id, model, -1, 0, bin);       //RESET command
                mc.execRequest(0, true);
                
                System.out.println("OK");
            }
            finally
            {
                mc.close();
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
            
            if (System.getProperty("debug") != null)
                e.printStackTrace();
            
            log.error("EXCEPTION", e);
        }
    }
}
