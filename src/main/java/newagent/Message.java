package newagent;

import java.util.zip.CRC32;

import tool.Tool;

/**
 * One wire message: a 40-byte header, the data and a CRC32 of every byte before it, all little
 * endian. Fields are read by the codes ClientHandler passes (see getValue).
 */
public class Message {
	static final int HEADER_LEN = 40;
	public byte[] msg;

	public Message(byte[] msg) {
		this.msg = msg;
	}

	/**
	 * Field code to byte offset: 2 command code (2 bytes), 8 request id, 16 reply size wanted, 32
	 * data size, 512 serial number, 1024 start index, 2048 password length, 4096 file position,
	 * 8192 data length, 16384 acknowledged index. Every other field is 4 bytes.
	 */
	static int offset(int field) {
		switch (field) {
		case 2: return 4;
		case 8: return 12;
		case 16: return 16;
		case 32: return 20;
		case 512: return 40;
		case 1024: return 44;
		case 2048: return 48;
		case 4096: return 52;
		case 8192: return 56;
		case 16384: return 60;
		default: throw new IllegalArgumentException("field " + field);
		}
	}

	public int getValue(int field) {
		return Tool.getInt(msg, offset(field), field == 2 ? 2 : 4);
	}

	public long getValueL(int field) {
		return Tool.getLong(msg, offset(field), field == 2 ? 2 : 4);
	}

	/** 350 (ok) when magic, header length and CRC agree, else 351 (bad_header). */
	public int checkHeaderCRC() {
		if (msg.length < HEADER_LEN + 4 || Tool.getInt(msg, 0, 2) != Code.Magic_Code
				|| Tool.getInt(msg, 2, 2) != HEADER_LEN)
			return Code.bad_header;
		CRC32 crc = new CRC32();
		crc.update(msg, 0, msg.length - 4);
		return crc.getValue() == Tool.getLong(msg, msg.length - 4, 4) ? Code.ok : Code.bad_header;
	}
}
