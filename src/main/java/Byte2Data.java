import javax.sound.sampled.AudioFormat;

/**
 * Turns the raw bytes of a PCM stream into one int per frame, the first channel only, scaled to
 * the 16-bit range: 8-bit samples are shifted up by 8 bits, 24-bit samples down by 8.
 */
public class Byte2Data {

	// ==========================
	public int[] byte2data(byte[] wave, AudioFormat format) {
		AudioFormat.Encoding enc = format.getEncoding();
		boolean signed = AudioFormat.Encoding.PCM_SIGNED.equals(enc);
		if (!signed && !AudioFormat.Encoding.PCM_UNSIGNED.equals(enc))
			throw new IllegalArgumentException("Not PCM: " + enc);

		int bytes = (format.getSampleSizeInBits() + 7) / 8;
		int frameSize = format.getFrameSize();
		boolean big = format.isBigEndian();
		int[] data = new int[wave.length / frameSize];

		for (int i = 0; i < data.length; i++) {
			int p = i * frameSize;
			// Assemble the sample's bytes, most significant first. The top byte carries the sign;
			// unsigned data is centred on it, so an 8-bit 128 becomes 0 and 0 becomes -128.
			int v = 0;
			for (int b = 0; b < bytes; b++) {
				int k = big ? p + b : p + bytes - 1 - b;
				v = (b > 0) ? (v << 8) | (wave[k] & 0xff)
						: signed ? wave[k] : (wave[k] & 0xff) - 0x80;
			}
			data[i] = (bytes < 2) ? v << (16 - bytes * 8) : v >> (bytes * 8 - 16);
		}
		return data;
	}
}
