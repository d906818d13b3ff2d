import static org.junit.Assert.*;

import javax.sound.sampled.AudioFormat;

import org.junit.Test;

/** Byte order, sample size and signedness that WaveReader's files may come in. */
public class Byte2DataTest {

	@Test
	public void samplesOfEachLayoutComeOutInTheSixteenBitRange() {
		Byte2Data bd = new Byte2Data();
		// 24-bit big-endian stereo: the first channel, shifted down by 8 bits.
		AudioFormat f24 = new AudioFormat(8000, 24, 2, true, true);
		byte[] b = { (byte) 0x80, 0, 0, 0x12, 0x34, 0x56, 0x12, 0x34, 0x56, 0, 0, 0 };
		assertArrayEquals(new int[] { -32768, 0x1234 }, bd.byte2data(b, f24));
		// 16-bit unsigned little-endian: 0x8000 is the centre.
		AudioFormat u16 = new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 8000, 16, 1, 2, 8000, false);
		assertArrayEquals(new int[] { 0, -32768, 32767 },
				bd.byte2data(new byte[] { 0, (byte) 0x80, 0, 0, -1, -1 }, u16));
	}

	@Test(expected = IllegalArgumentException.class)
	public void dataThatIsNotPcmIsRefused() {
		new Byte2Data().byte2data(new byte[4], new AudioFormat(AudioFormat.Encoding.ULAW, 8000, 8, 1, 1, 8000, false));
	}
}
