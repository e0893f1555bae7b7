/*
 * Reads here ignore isBlocking: they always fill the whole request with pending samples or zeros,
 * sleep for its length and return sizeInShorts. AudioRecord in non-blocking mode returns at once,
 * and any read may return fewer shorts or an error code.
 */
package com.cyvetro.stubs;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the toy gun at the other end of the headset cable. It turns event codes into the
 * headset-microphone samples that the gun sends, in the protocol that WWAudioDecode reads, and
 * hands them to Robolectric's AudioRecord; between codes the line is silent. Reads take as long as
 * the samples last at 44100 Hz, as a recording does.
 */
public class GunStandIn implements ShadowAudioRecord.AudioRecordSource
{
	static final int SAMPLE_RATE	= 44100;
	static final int SHORT_CYCLE	= 16;
	static final int LONG_CYCLE		= 24;
	static final short AMPLITUDE	= 10000;
	static final int GAP			= 441;
	static final long WAIT_MS		= 5000;

	private final ArrayDeque<Short> pending = new ArrayDeque<Short>();
	private long reads = 0;

	/**
	 * Plugs a new gun into the headset jack: every AudioRecord made from now on reads from it.
	 */
	public static GunStandIn plugIn()
	{
		final GunStandIn gun = new GunStandIn();
		ShadowAudioRecord.setSourceProvider(record -> gun);
		return gun;
	}

	/**
	 * Sends each code in turn, then waits, five seconds at most, until a recorder has read it and
	 * asked for more, so the read that carried it has been handled.
	 */
	public synchronized void play(int... codes) throws InterruptedException
	{
		for (int code : codes)
		{
			for (short sample : signal(code))
				pending.add(sample);
			long deadline = System.currentTimeMillis() + WAIT_MS;
			while (!pending.isEmpty() && System.currentTimeMillis() < deadline)
				wait(10);
			long taken = reads;
			while (reads == taken && System.currentTimeMillis() < deadline)
				wait(10);
		}
	}

	/**
	 * The samples for each code: a header of 18 short cycles, then for each bit from the highest 4
	 * long cycles and 6 short ones for 0 or 12 for 1, then 4 long cycles, then silence.
	 */
	public static short[] signal(int... codes)
	{
		ArrayList<Short> samples = new ArrayList<Short>();
		for (int code : codes)
		{
			cycles(samples, 18, SHORT_CYCLE);
			for (int bit = 7; bit >= 0; bit--)
			{
				cycles(samples, 4, LONG_CYCLE);
				cycles(samples, (code >> bit & 1) == 1 ? 12 : 6, SHORT_CYCLE);
			}
			cycles(samples, 4, LONG_CYCLE);
			for (int i = 0; i < GAP; i++)
				samples.add((short) 0);
		}
		short[] out = new short[samples.size()];
		for (int i = 0; i < out.length; i++)
			out[i] = samples.get(i);
		return out;
	}

	/**
	 * Appends count cycles of the given width, each a high half then a low half.
	 */
	public static void cycles(List<Short> samples, int count, int width)
	{
		for (int c = 0; c < count; c++)
			for (int i = 0; i < width; i++)
				samples.add((short) (i < width / 2 ? AMPLITUDE : -AMPLITUDE));
	}

	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking)
	{
		synchronized (this)
		{
			reads++;
			notifyAll();
			for (int i = 0; i < sizeInShorts; i++)
			{
				Short sample = pending.poll();
				audioData[offsetInShorts + i] = sample == null ? 0 : sample;
			}
		}
		try
		{
			Thread.sleep(sizeInShorts * 1000L / SAMPLE_RATE);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return sizeInShorts;
	}
}
