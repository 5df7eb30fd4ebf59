package certa.vics.compiler;

import java.util.zip.CRC32;

public class Program {

	/** 32-bit CRC (CRC-32, as java.util.zip) of data[offset..offset+length) */
	public static int calcFlashCRC32(byte[] data, int offset, int length) {
		CRC32 crc = new CRC32();
		crc.update(data, offset, length);
		return (int) crc.getValue();
	}

}
