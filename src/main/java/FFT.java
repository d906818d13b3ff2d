import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * In-place forward complex DFT of NN points (NN a power of two), not normalized: bin m holds the
 * raw sum of x[n]·e^(-2πimn/NN).
 */
public class FFT {

	// ==========================
	public FFT(int nn) {
		// The transform takes its size from the arrays, which CalcPitch makes nn long.
	}

	// ==========================
	public void fft(double[] re, double[] im) {
		FastFourierTransformer.transformInPlace(new double[][] { re, im },
				DftNormalization.STANDARD, TransformType.FORWARD);
	}
}
