/*
 * Holds a growable char array whose first length entries are the text, filled from strings, bytes,
 * chars, other buffers or numbers. Renderers read chars and length directly. cachedIndex is -1
 * after most edits and equals length after setPaddedNumber.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TextBuffer {

	public char[] chars;
	public short length;
	private short cachedIndex = -1;

	public TextBuffer(int capacity) {
		ensureCapacity(capacity);
	}

	public TextBuffer(String value) {
		setText(value);
	}

	public TextBuffer(DataInputStream in, boolean packed) throws IOException {
		if (packed) {
			// Packed form is a short byte count, then one byte per char mapped to 0-255. Unpacked
			// form is a short char count, then that many big-endian UTF-16 chars.
			byte[] buf = new byte[in.readShort()];
			in.readFully(buf);
			setBytes(buf, 0, 0, buf.length);
			return;
		}

		ensureCapacity(in.readShort());
		length = (short) chars.length;
		cachedIndex = -1;
		for (int i = 0; i < length; i++) {
			chars[i] = in.readChar();
		}
	}

	public final void ensureCapacity(int capacity) {
		if (chars == null || chars.length < capacity) {
			// Grows to exactly the requested size and keeps the first length chars.
			char[] expanded = new char[capacity];
			if (chars != null) {
				System.arraycopy(chars, 0, expanded, 0, length);
				chars = null;
			}
			chars = expanded;
		}
	}

	public final void setText(String str) {
		ensureCapacity(str.length());
		length = (short) str.length();
		str.getChars(0, length, chars, 0);
		cachedIndex = -1;
	}

	public final void setNumber(int number) {
		setPaddedNumber(number, 0);
	}

	public final void setPaddedNumber(int number, int pad) {
		length = (short) writeDigits(number, pad, 0);
		cachedIndex = length;
	}

	public final void setBytes(byte[] values, int destOffset, int srcOffset, int count) {
		ensureCapacity(destOffset + count);
		for (int i = 0; i < count; i++) {
			byte b = values[srcOffset + i];
			// Reads bytes as unsigned: -1 becomes 255.
			chars[destOffset + i] = (char) (b >= 0 ? b : 256 + b);
		}

		length = (short) (destOffset + count);
		cachedIndex = -1;
	}

	public final void setChars(char[] values, int destOffset, int srcOffset, int count) {
		ensureCapacity(destOffset + count);
		System.arraycopy(values, srcOffset, chars, destOffset, count);
		length = (short) (destOffset + count);
		cachedIndex = -1;
	}

	public final void setBuffer(TextBuffer other) {
		ensureCapacity(other.length);
		length = other.length;
		cachedIndex = other.cachedIndex;
		System.arraycopy(other.chars, 0, chars, 0, length);
	}

	public final void appendString(String str) {
		int count = str.length();
		ensureCapacity(length + count);
		str.getChars(0, count, chars, length);
		length = (short) (length + count);
		cachedIndex = -1;
	}

	public final void appendChar(char c) {
		ensureCapacity(length + 1);
		chars[length++] = c;
		cachedIndex = -1;
	}

	public final void appendNumber(int number, int pad) {
		length += writeDigits(number, pad, length);
		cachedIndex = -1;
	}

	public final void setLength(int targetLength) {
		// Clamped to capacity, so target 50 with capacity 32 gives 32. Chars past the old length
		// hold whatever the array held.
		length = (short) (targetLength <= chars.length ? targetLength : chars.length);
		cachedIndex = -1;
	}

	public final int lastIndexOfChar(int value, int offset, int count) {
		// Scans backward from offset for at most count positions.
		while (count-- != 0) {
			if (chars[offset] == value) {
				return offset;
			}
			offset--;
		}
		return -1;
	}

	// Writes the decimal digits at offset, zero-padded to pad characters when pad is non-zero; returns the characters written.
	private int writeDigits(int value, int pad, int offset) {
		// Reserves at least 10 chars, which fits the digits of any non-negative int.
		ensureCapacity(offset + (pad > 10 ? pad : 10));
		int absValue = value;
		if (pad != 0) {
			// Fills from the right, then zeros the rest: 42 with pad 5 gives "00042".
			int ptr = offset + pad - 1;
			do {
				int digit = absValue % 10;
				absValue /= 10;
				chars[ptr--] = (char) ('0' + digit);
			} while (absValue != 0);
			ptr++;

			while (ptr-- != offset) {
				chars[ptr] = '0';
			}
			return pad;
		}

		// Digits are written least significant first, then reversed in place: 305 is written as
		// "503" and becomes "305".
		int digitCount = 0;
		int ptr = offset;
		do {
			int digit = absValue % 10;
			absValue /= 10;
			chars[ptr++] = (char) ('0' + digit);
			digitCount++;
		} while (absValue != 0);

		int left = offset;
		int right = offset + digitCount;
		int half = digitCount >> 1;
		while (half-- != 0) {
			char tmp = chars[left];
			chars[left++] = chars[--right];
			chars[right] = tmp;
		}
		return digitCount;
	}
}
