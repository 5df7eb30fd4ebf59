/*
 * Converts an Intel HEX file into a system image file with a .vics-bin extension. Records are
 * parsed character by character, and their data bytes are placed in a 0xFF-filled buffer at their
 * address minus the given start address, while the highest byte written is tracked. The output is
 * a 12-byte header (signature "VI", model, payload size, CRC32, each stored high byte first)
 * followed by the payload. FlashSysBin checks this layout before writing it to a device.
 */
package certa.vics.util;

import certa.vics.compiler.Program;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MakeSysBin
{
    private static final Logger log = LoggerFactory.getLogger(MakeSysBin.class);

    /**
     * The header size is kept free within max_size.
     */
    private static final int IMAGE_HEADER = 12;     //byte
    
    private static int readHexByte(FileReader fr) throws Exception
    {
        // At end of file, read returns -1, which gives digit -1 and the invalid-file exception;
        // "3F" gives 63.
        int hi = Character.digit(fr.read(), 16);
        int lo = Character.digit(fr.read(), 16);
        if (hi < 0 || lo < 0)
            throw new Exception("Invalid HEX file");
        return hi*16 + lo;
    }

    public static void main(String[] args)
    {
        try
        {
            if (args.length < 4)
            {
                System.out.println("Command line parameters: <HEX_file> <model> 0x<address> <max_size>");
                return;
            }
            String fileName = args[0];
            int model = Integer.parseInt(args[1]);
            // The address is parsed as hex after one "0x" is removed, so "0x08000000" gives
            // 134217728.
            int startAddress = Integer.parseInt(args[2].replaceFirst("0x", ""), 16);
            int maxSize = Integer.parseInt(args[3]);
            
            int binSize = 0;
            byte[] bin = new byte[maxSize];
            // Gaps between records, inside the final size, stay 0xFF.
            Arrays.fill(bin, (byte)0xFF);
            
            try (FileReader fr = new FileReader(fileName))
            {
                // Room for 255 data bytes plus two address bytes, the record type and the
                // checksum.
                byte[] line = new byte[255 + 4];
                int offset = 0;
                //читаем строки
                while (true)
                {
                    //читаем до начала строки
                    int t;
                    while ((t = fr.read()) != -1 && ((char)t) != ':');
                    // Running out of input before a type 1 record is an error.
                    if (t == -1)
                        throw new Exception("Unexpected end of file");

                    //bytes count
                    int count = readHexByte(fr);
                    int lineSize = count + 4;   //4 = Ahi, Alo, RT, CS   (address, recordtype, checksum)
                    int sum = count;
                    
                    for (int i = 0; i < lineSize; i++)
                    {
                        line[i] = (byte)readHexByte(fr);
                        // Signed bytes are fine because only the low 8 bits are tested. For
                        // example, 02 0000 04 0800 F2 sums to 0x0E + 0xF2 = 0x100, whose low byte
                        // is 0.
                        sum += line[i];
                    }
                    
                    //checksum
                    if ((byte)sum != 0)
                        throw new Exception("Invalid checksum");
                    
                    // The record's 16-bit address, high byte first.
                    int addr = ((line[0]&0xFF)<<8)+(line[1]&0xFF);
                    int type = line[2];
                    //конец файла
                    if (type == 1)
                        break;
                    
                    //ext segment addr
                    //определяет основание для смещения следующих записей
                    //через сдвиг на 4 бита
                    if (type == 2)
                    {
                        if (count != 2)
                            throw new Exception("Invalid byte count for record type = 2");
                        offset = ((line[3]&0xFF)<<8)+(line[4]&0xFF);
                        // For example, segment 0x1000 gives offset 0x10000.
                        offset <<= 4;
                        continue;
                    }
                    
                    //ext linear addr
                    //определяет основание для смещения следующих записей
                    //через сдвиг на 16 бит
                    if (type == 4)
                    {
                        if (count != 2)
                            throw new Exception("Invalid byte count for record type = 4");
                        offset = ((line[3]&0xFF)<<8)+(line[4]&0xFF);
                        // For example, 0x0800 gives offset 0x08000000.
                        offset <<= 16;
                        continue;
                    }
                    
                    //data
                    if (type == 0)
                    {
                        // While the offset equals 0x10000000, data records are dropped without
                        // being placed.
                        if (offset == 0x10000000)
                            continue;
                        
                        // With offset 0x08000000, record address 0x0100 and start 0x08000000, the
                        // bytes land at position 256.
                        int pos = offset + addr - startAddress;
                        if (pos < 0)
                            throw new Exception("Invalid address (<" + String.format("%08X", startAddress) + ")");
                        // The size is the highest end reached, so records may overlap or come in
                        // any order. The limit keeps header plus payload within max_size.
                        binSize = Math.max(binSize, pos + count);
                        if (binSize > maxSize - IMAGE_HEADER)
                            throw new Exception("Image buffer overflow");
                        
                        for (int i = 0; i < count; i++)
                            bin[pos + i] = line[3+i];
                        
                        continue;
                    }
                    
                    //start segment/linear addr, используется для вычисления
                    //разрешенного адреса начала выполнения
                    if (type == 3 || type == 5)
                        continue;
                    
                    // Any record type other than 0 to 5 aborts the conversion.
                    throw new Exception("Unknown record type: " + type);
                }
            }
            
            int p = fileName.lastIndexOf(".");
            // Replaces the last extension, so "fw.hex" becomes "fw.vics-bin"; a name with no dot
            // gets the extension appended.
            fileName = (p < 0 ? fileName : fileName.substring(0, p)) + ".vics-bin";
            // No file is written when no data record was placed.
            if (binSize > 0)
            {
                System.out.println("Writing " + fileName);
                try (FileOutputStream stream = new FileOutputStream(fileName))
                {
                    stream.write('V');
                    stream.write('I');
                    stream.write((byte)(model>>>8));
                    stream.write((byte)model);
                    stream.write((byte)(binSize>>>24));
                    stream.write((byte)(binSize>>>16));
                    stream.write((byte)(binSize>>>8));
                    stream.write((byte)binSize);
                    // The CRC covers only the payload bytes, not the header.
                    int crc32 = Program.calcFlashCRC32(bin, 0, binSize);
                    stream.write((byte)(crc32>>>24));
                    stream.write((byte)(crc32>>>16));
                    stream.write((byte)(crc32>>>8));
                    stream.write((byte)crc32);
                    
                    stream.write(bin, 0, binSize);
                }
            }
            else
                System.out.println("Nothing to write");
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
