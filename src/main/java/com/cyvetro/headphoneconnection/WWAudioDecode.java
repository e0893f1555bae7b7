/*
 * Turns 16-bit audio samples into 8-bit codes by timing zero crossings. decodeAudio classes each
 * crossing period as short or long and passes every finished run of like pulses to
 * checkBitSequence, which finds a header, then sets bits from bit 7 down and appends each whole
 * code to the caller's list. Header, bit and run state persists in fields between calls.
 */
package com.cyvetro.headphoneconnection;

import java.util.ArrayList;

public class WWAudioDecode {
	private int bbCount = 0;
	private int[] bbList = new int[1024];
	private static final int shortMAX = 32767;

	private int bHeaderFound = 0;
	private int bbCode = 0;
	private int bbBitCount = 7;
	private int bHighFound = 0;
	private int bMAXWidth, bMINWidth;

	private int numShort = 0;
	private int numLong = 0;
	private int pulseWidth = 0;
	private int finalBitCode;
	private boolean codeDetected = false;

	int[] bitArray = new int[512 * 8];
	static final float shortPulseCycle = 6.0f;
	static final float longPulseCycle = 4.0f;
	static final int silent_val = (3276 / 10); // 0.01

	private int findEmpty(short buffer[], int bufferSize, int startX) {
		int x = startX;
		// Find the possible empty Start point
		for (x = startX; x < bufferSize; x++) {
			if (buffer[x] >= silent_val || buffer[x] <= -silent_val)
				break;
		}

		return (startX - x);
	}

	/**
	 * Stores in pulseWidth the sample distance between the first two positive-to-negative
	 * crossings from startX and returns the second, so the next call starts there; with fewer than
	 * two it returns bufferSize - 1.
	 */
	private int findPulseWidth(short buffer[], int bufferSize, int startX) {
		int x = startX;

		int startPos = -1;
		int bThreshold = (0);

		// Measure the distance between two consecutive positive-to-negative crossings
		for (x = startX; x < bufferSize - 1; x++) {
			if (buffer[x] > bThreshold && (buffer[x + 1] < -bThreshold)) {
				if (startPos != -1) {
					pulseWidth = x - startPos;
					return x;
				} else {
					startPos = x;
				}
			}
		}

		return (x);
	}

	/**
	 * 22 samples or more is long (1), 14 to 21 is short (0), shorter is -1.
	 */
	private int checkBitStatus(int diff) {
		int bitResult = -1;
		if (diff >= (bMAXWidth))
			bitResult = 1;
		else if (diff >= bMINWidth)
			bitResult = 0;
		return bitResult;
	}

	/**
	 * Run length becomes a rounded symbol count: 18 short pulses / 6 gives 3, a header; 9 gives
	 * 1.5, rounded to 2, a '1' bit if a long run set bHighFound.
	 */
	private int checkBitSequence(int signalLen, int isShort,
			ArrayList<Short> codeBuf) {

		int num = 0;

		if (isShort == 1) {
			num = Math.round((signalLen / shortPulseCycle));
		} else {
			num = Math.round((signalLen / longPulseCycle));
		}

		if (num > 0) {
			// Bit synchronization
			if (isShort == 1) {
				// found Low-High-Low Sequence: 0, 1
				switch (num) {
				case 1:
					if (bHighFound == 1) { // end of high, bit '0'
						bHighFound = 0;
						--bbBitCount;
					}
					break;
				case 2:
					if (bHighFound == 1) {
						bbCode += (1 << bbBitCount); // end of High, bit '1'
						bHighFound = 0;
						--bbBitCount;
					}
					break;
				case 3: // found 3-phase sequence
					bHeaderFound = 1;
					bbCode = 0;
					bbBitCount = 7;
					break;
				default: // Lost bit sync
					bHeaderFound = 0;
					break;
				}
			} else {
				// found High Sequence: 1 [-~]
				if (bHeaderFound == 1) {
					if (num == 1) // under shoot, continue High Sequence
						bHighFound = 1;
					else { // end of High Sequence [~-], bit '0'
						bHighFound = 0;
						--bbBitCount;
					}
				}
			}

			// Code decoding
			if (bbBitCount < 0) {
				// A full byte is kept only under a valid header, which is then cleared.
				if (bHeaderFound == 1) {
					bHeaderFound = 0;
					finalBitCode = bbCode;
					codeBuf.add((short) finalBitCode);
				}
			}
		}
		return finalBitCode;
	}

	public int decodeAudio(short[] rawData, ArrayList<Short> codeBuf) {
		int startX = 0;
		int bufferSize = rawData.length;

		int i;

		int n = 0;
		pulseWidth = 0;
		while (startX < (bufferSize - 1 )) {
			pulseWidth = 0;
			startX = findPulseWidth(rawData, bufferSize, startX);
			if (pulseWidth > 0) {
				bitArray[n++] = pulseWidth;

			}
		}

		// Bit decoding
		int pulse_type = -1;
		finalBitCode = -1;
		for (i = 0; i < n; i++) {
			pulse_type = checkBitStatus(bitArray[i]); // typeBit check

			// Before a header an out-of-range pulse resets both runs; after one it is skipped.
			if (pulse_type == -1 && bHeaderFound == 0) {
				numShort = numLong = 0;
			} else if (pulse_type == 0) {
				numShort++;
				if (numLong > 0) {
					checkBitSequence(numLong, 0, codeBuf);
					numLong = 0;
				}
			} else if (pulse_type == 1) {
				numLong++;
				if (numShort > 0) {
					checkBitSequence(numShort, 1, codeBuf);
					numShort = 0;
				}
			}
		}

		return finalBitCode;
	}

	public WWAudioDecode() {
		bMAXWidth = 22;
		bMINWidth = 14;

	}
}
