/*
 * Builds Modbus request PDUs for extended function codes that store flash half-pages, commit flash
 * pages, and read or write internal EEPROM, NVRAM, external EEPROM and flash. Each Init method
 * first calls the inherited initRequest with the function code and two 16-bit fields, then either
 * sets a smaller PDU size or copies payload bytes into the PDU after the header. The comments
 * above the methods mark which byte of each field holds which value.
 */
package certa.vics.modbus;

import certa.modbus.client.ModbusClient;

public class FlashModbusClient extends ModbusClient {
	
	/**
	 * The extended codes run from 0x41 to 0x4C; 0x4A has no constant in this class.
	 */
	public static final byte EXT_FN_SET_WRITE_MODE = 0x41;
	public static final byte EXT_FN_STORE_FLASH_HALFPAGE1 = 0x42;
	public static final byte EXT_FN_STORE_FLASH_HALFPAGE2 = 0x43;
	public static final byte EXT_FN_WRITE_FLASH_PAGE = 0x44;
	public static final byte EXT_FN_WRITE_INT_EEPROM = 0x45;
	
	public static final byte EXT_FN_WRITE_NVRAM = 0x46;
	public static final byte EXT_FN_READ_FLASH = 0x47;
	public static final byte EXT_FN_READ_INT_EEPROM = 0x48;
	public static final byte EXT_FN_READ_NVRAM = 0x49;
	
	public static final byte EXT_FN_WRITE_EXT_EEPROM = 0x4B;
	public static final byte EXT_FN_READ_EXT_EEPROM = 0x4C;
	
	
	// L: password 
	public void InitSetWriteModeRequest(
			int serverId, 
			int password,
			boolean writeMode)
	{
		// True becomes 0x100 and false becomes 0, so the flag is carried in the high byte of the
		// second field.
		initRequest(serverId, 5, EXT_FN_SET_WRITE_MODE, password, 
				writeMode ? 0x100 : 0,  -1, -1, 8);
		// Cuts the request to the 4 bytes of the two fields.
		setPduSize(4);
	}
	
	//HH: page number
	// 128 bytes: half-page data
	public void InitStoreFlashHalfPageRequest(
			int serverId, 
			int pageNumber,
			byte[] page,
			boolean secondHalf)
	{
		// Shifting by 8 puts the page number in the high byte, as the HH comment shows; for
		// example, page 5 becomes 0x0500. The PDU is 130 bytes: two header bytes and then 128 data
		// bytes.
		initRequest(serverId, 130, (secondHalf ? EXT_FN_STORE_FLASH_HALFPAGE2 : EXT_FN_STORE_FLASH_HALFPAGE1), 
				(pageNumber << 8),  0, -1, -1, 130);
		// The second half starts reading at page index 128. Positions past page.length are filled
		// with 0xFF. For example, a 200-byte page with secondHalf set copies page[128..199] into
		// PDU 2..73 and fills PDU 74..129 with 0xFF.
		int offset = secondHalf ? 128 : 0;
		for(int i = 0; i < 128; i++){
			if( (i + offset) < page.length ){
				writeByteToPDU(i + 2, page[i + offset]);
			}else{
				writeByteToPDU(i + 2, (byte) 0xFF);
			}
		}
	}
	
	//HH: page number
	public void InitWriteFlashPageRequest(
			int serverId, 
			int pageNumber)
	{
		// Only the page number is sent, so the PDU is cut to the 2-byte field.
		initRequest(serverId, 5, EXT_FN_WRITE_FLASH_PAGE, 
				(pageNumber << 8),  0, -1, -1, 2);
		setPduSize(2);
	}
	
	//HH: address, LL: length
	public void InitWriteIntEepromRequest(
			int serverId,
			int address,
			byte[] data)
	{
		// The length goes into the high byte, so 16 bytes gives 0x1000. The payload is copied from
		// PDU index 4, after the address and length fields, so the total size is 4 + data.length.
		// Empty data sends only the header.
		initRequest(serverId, 4 + data.length, EXT_FN_WRITE_INT_EEPROM, 
				address,  data.length << 8, -1, -1, 4 + data.length);
		for(int i = 0; i < data.length; i++){
			writeByteToPDU(4 + i, data[i]); 
		}
	}
	
	//HH: address, LL: length
	public void InitWriteNvramRequest(
			int serverId,
			int address,
			byte[] data)
	{
		// Same layout as the internal EEPROM write, with only the function code changed.
		initRequest(serverId, 4 + data.length, EXT_FN_WRITE_NVRAM, 
				address,  data.length << 8, -1, -1, 4 + data.length);
		for(int i = 0; i < data.length; i++){
			writeByteToPDU(4 + i, data[i]); 
		}
	}
	
	//HH: address, LL: length
	public void InitWriteExtEepromRequest(
			int serverId,
			int address,
			byte[] data)
	{
		// Same layout as the internal EEPROM write, with only the function code changed.
		initRequest(serverId, 4 + data.length, EXT_FN_WRITE_EXT_EEPROM, 
				address,  data.length << 8, -1, -1, 4 + data.length);
		for(int i = 0; i < data.length; i++){
			writeByteToPDU(4 + i, data[i]); 
		}
	}
	
	//HH: address, LL: length
	public void InitReadFlashRequest(
			int serverId,
			int address,
			int length)
	{
		// Read requests send only the 4-byte address and length header, yet pass 4 + length as the
		// last argument; reading 32 bytes passes 36. The other read methods below follow the same
		// pattern.
		initRequest(serverId, 5, EXT_FN_READ_FLASH, 
				address,  length << 8, -1, -1, 4 + length);
		setPduSize(4);
	}

	//HH: address, LL: length
	public void InitReadIntEepromRequest(
			int serverId,
			int address,
			int length)
	{
		initRequest(serverId, 5, EXT_FN_READ_INT_EEPROM, 
				address,  length << 8, -1, -1, 4 + length);
		setPduSize(4);
	}

	//HH: address, LL: length
	public void InitReadNvramRequest(
			int serverId,
			int address,
			int length)
	{
		initRequest(serverId, 5, EXT_FN_READ_NVRAM, 
				address,  length << 8, -1, -1, 4 + length);
		setPduSize(4);
	}

	//HH: address, LL: length
	public void InitReadExtEepromRequest(
			int serverId,
			int address,
			int length)
	{
		initRequest(serverId, 5, EXT_FN_READ_EXT_EEPROM, 
				address,  length << 8, -1, -1, 4 + length);
		setPduSize(4);
	}
}
