/*
 * Feeds signals built by GunStandIn to WWAudioDecode and checks the codes it appends: a code split
 * across two buffers, three codes in one buffer, and a code that follows a run of short and narrow
 * cycles.
 */
package com.cyvetro.headphoneconnection;

import static org.junit.Assert.assertEquals;

import com.cyvetro.stubs.GunStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class WWAudioDecodeTest
{
	private static ArrayList<Short> decode(short[]... buffers)
	{
		// One decoder serves every buffer of a call, so state carried from one buffer to the next
		// is tested, while each call starts fresh.
		WWAudioDecode decoder = new WWAudioDecode();
		ArrayList<Short> codes = new ArrayList<Short>();
		for (short[] buffer : buffers)
			decoder.decodeAudio(buffer, codes);
		return codes;
	}

	@Test
	public void decodesCodesAcrossBuffersInOrderAndDropsRunsBrokenByNarrowCycles()
	{
		short[] code = GunStandIn.signal(200);
		// For 200 (binary 11001000) the signal has 2649 samples: a 288-sample header, 1824 for the
		// bits, a 96-sample trailer and 441 of silence. Splitting at 1324 falls inside the bits.
		int half = code.length / 2;
		assertEquals(Arrays.asList((short) 200),
				decode(Arrays.copyOfRange(code, 0, half), Arrays.copyOfRange(code, half, code.length)));

		assertEquals(Arrays.asList((short) 3, (short) 129, (short) 64), decode(GunStandIn.signal(3, 129, 64)));

		// Twelve short cycles, then five of 8 samples, then a code: the short run is discarded,
		// so the code's header is not lengthened into a lost sync
		ArrayList<Short> samples = new ArrayList<Short>();
		GunStandIn.cycles(samples, 12, 16);
		// 192 samples of 16-sample cycles, then 40 samples of 8-sample cycles, come before the
		// code's own 288-sample header.
		GunStandIn.cycles(samples, 5, 8);
		for (short sample : GunStandIn.signal(77))
			samples.add(sample);
		short[] buffer = new short[samples.size()];
		for (int i = 0; i < buffer.length; i++)
			buffer[i] = samples.get(i);
		assertEquals(Arrays.asList((short) 77), decode(buffer));
	}
}
