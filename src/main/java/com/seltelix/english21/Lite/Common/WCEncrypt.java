/*
 * Encrypt and Decrypt are inverse only with the same key. Both chain on the encrypted byte, so
 * each output depends on all earlier ones.
 */
package com.seltelix.english21.Lite.Common;

/**
 * Encrypts the coupon number kept in tbl_session and looked up in the coupon table. Each byte
 * is mixed with the key and the previous encrypted byte, and the result is written as
 * upper-case hex text, so it can be stored and compared as a string.
 */
public class WCEncrypt {

	public String Encrypt(byte[] data, int key)
	{
		StringBuilder sb = new StringBuilder();
		int prev = key & 0xFF;
		for (int i = 0; i < data.length; i++) {
			int c = ((data[i] & 0xFF) ^ keyByte(key, i) ^ prev) & 0xFF;
			sb.append(String.format("%02X", c));
			prev = c;
		}
		return sb.toString();
	}

	public String Decrypt(byte[] data, int key)
	{
		String hex = new String(data);
		byte[] out = new byte[hex.length() / 2];
		// Decrypt reads two hex digits per byte and drops a trailing odd digit; it keeps the
		// encrypted byte c, not the decoded one, as prev, mirroring Encrypt.
		int prev = key & 0xFF;
		for (int i = 0; i < out.length; i++) {
			int c = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
			out[i] = (byte) (c ^ keyByte(key, i) ^ prev);
			prev = c;
		}
		return new String(out);
	}

	private static int keyByte(int key, int i)
	{
		// Alternates the key's low and second bytes and adds i times 7. Worked example: for key
		// 0x0102, i 0 gives 0x02, i 1 gives 0x01+7 = 0x08, and i 2 gives (0x0102+14)&0xFF = 0x10.
		return ((key >>> ((i % 2) * 8)) + i * 7) & 0xFF;
	}
}
