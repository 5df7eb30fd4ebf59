/*
 * Builds request PDUs for the vendor function codes 100 to 104 on top of ModbusClient. The memory
 * requests are addressed by model, firmware, memory type and a 16-bit address. The menu-data read
 * takes a 16-bit address, and the system-image requests take a 32-bit address split into two
 * words. Each Init method only prepares the request through the inherited initCustomRequest and
 * PDU writers; none of them sends it.
 */
package certa.vics.modbus;

import certa.modbus.client.ModbusClient;

public class VicsModbusClient extends ModbusClient {

    /**
     * Vendor function codes passed to initCustomRequest by the Init methods below.
     */
    public static final byte EXT_FN_WRITE_MEM = 100;
    public static final byte EXT_FN_READ_MEM  = 101;
    public static final byte EXT_FN_READ_MENU_DATA = 102;
    public static final byte EXT_FN_WRITE_SYS_IMG = 103;
    public static final byte EXT_FN_READ_SYS_IMG  = 104;

    /**
     * Memory-type selectors written as the single byte at PDU offset 5 of the memory requests.
     */
    public static final byte MEM_TYPE_RAM   = 0;
    public static final byte MEM_TYPE_EEPROM = 1;
    public static final byte MEM_TYPE_NVRAM = 2;
    public static final byte MEM_TYPE_FLASH = 3;
    public static final byte MEM_TYPE_EXT_EEPROM = 4;

    public static final int CMD_CLEAR_APP = 18546;
    public static final int CMD_REBOOT    = 0x0171;
    
    public static final int MAX_DATA_CHUNK = 128;
    
    /**
     * PDU layout: model at offsets 1–2, firmware at 3–4, memory type at 5, address at 6–7, length
     * byte at 8, and data from 9. The length argument 9 + size is one past the last data byte, so
     * 4 data bytes give 13.
     */
    public void InitWriteMemRequest(int serverId, int model, int firmware, int memType, int addr, int size, byte[] data) {
        // Clamping to the array length keeps the copy loop inside data: size 200 with a 50-byte
        // array sends 50 bytes.
        if (size > data.length) size = data.length;
        initCustomRequest(serverId, 9 + size, EXT_FN_WRITE_MEM, 1);
        writeInt16ToPDU(1, model);
        writeInt16ToPDU(3, firmware);
        writeByteToPDU(5, (byte) memType);
        writeInt16ToPDU(6, addr);
        writeByteToPDU(8, (byte) size);
        for (int i = 0; i<size; i++) {
            writeByteToPDU(i+9, data[i]);
        }
    }
    
    public void InitReadMemRequest(int serverId, int model, int firmware, int memType, int addr, int size) {
        initCustomRequest(serverId, 9, EXT_FN_READ_MEM, 2 + size);
        writeInt16ToPDU(1, model);
        writeInt16ToPDU(3, firmware);
        writeByteToPDU(5, (byte) memType);
        writeInt16ToPDU(6, addr);
        writeByteToPDU(8, (byte) size);
    }

    public void InitReadMenuDataRequest(int serverId, int addr, int size) {
        initCustomRequest(serverId, 4, EXT_FN_READ_MENU_DATA, 2 + size);
        writeInt16ToPDU(1, addr);
        writeByteToPDU(3, (byte) size);
    }

    public void InitWriteSysImgRequest(int serverId, int model, int addr, int size, byte[] data) {
        if (size > data.length) size = data.length;
        initCustomRequest(serverId, 8 + size, EXT_FN_WRITE_SYS_IMG, 1);
        writeInt16ToPDU(1, model);
        // The 32-bit address goes out as two 16-bit words, high word first at offset 3; the data
        // length byte follows at 7.
        writeInt16ToPDU(3, addr >> 16);
        writeInt16ToPDU(5, addr);
        writeByteToPDU(7, (byte) size);
        for (int i = 0; i < size; i++) {
            writeByteToPDU(i + 8, data[i]);
        }
    }

    public void InitReadSysImgRequest(int serverId, int addr, int size) {
        initCustomRequest(serverId, 6, EXT_FN_READ_SYS_IMG, 2 + size);
        writeInt16ToPDU(1, addr >> 16);
        writeInt16ToPDU(3, addr);
        writeByteToPDU(5, (byte) size);
    }

}
