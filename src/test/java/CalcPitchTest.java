import static org.junit.Assert.*;

import org.junit.Test;

/** CalcPitch on tones made here: spectrum, peaks, pitches, cents, the threaded run, inharmonicity. */
public class CalcPitchTest {

	static final int SR = 44100, NN = 4096;

	/** Partial k (1..parts) at k·f0 raised by ip·k² cents, amplitude 8000/k. */
	static int[] tone(double f0, double ip, int parts, int n) {
		int[] w = new int[n];
		for (int i = 0; i < n; i++) {
			double v = 0;
			for (int k = 1; k <= parts; k++)
				v += Math.sin(2 * Math.PI * k * f0 * Math.pow(2, ip * k * k / 1200) * i / SR) / k;
			w[i] = (int) (8000 * v);
		}
		return w;
	}

	static CalcPitch calc(int[] wave, double level) {
		CalcPitch cp = new CalcPitch();
		cp.initPitch(wave, SR, NN, 0, wave.length, 0, level, 50);
		return cp;
	}

	/** Peaks of the first window, then the partials of the lowest pitch, swept up to 3.0. */
	static CalcPitch fit(int[] wave, int cmax) {
		CalcPitch cp = calc(wave, 1000);
		cp.setCmax(cmax);
		cp.calc_one_time();
		cp.calcInharmo(0, 3.0, false);
		return cp;
	}

	static void waitEnd(CalcPitch cp) throws InterruptedException {
		for (int t = 0; cp.isRun(); t++) {
			assertTrue("run did not end", t < 2000);
			Thread.sleep(1);
		}
	}

	static void runToEnd(CalcPitch cp) throws InterruptedException {
		cp.startRun();
		waitEnd(cp);
	}

	@Test
	public void fftGivesTheRawSumUnderTheHannWindow() {
		int[] w = new int[NN];
		for (int i = 0; i < NN; i++)
			w[i] = (int) (32767 * Math.sin(2 * Math.PI * 100 * i / NN));
		CalcPitch cp = calc(w, 0);
		cp.calc_one_time();
		assertEquals(32767.0 * NN / 4, cp.getPower(100), 32767.0 * NN / 400);
		assertEquals(100, cp.getMaxf());
	}

	@Test
	public void peaksStandAtThePartialsAndTheLevelDropsWeakerOnes() {
		int[] w = tone(220, 0, 4, NN);
		CalcPitch cp = calc(w, 1000);
		cp.calc_one_time();
		assertEquals(4, cp.getALsize());
		for (int i = 0; i < 4; i++)
			assertEquals(220 * (i + 1), cp.getPeaksf(i), 2);

		// Partial k peaks near 8000/k · NN/4: a level between partials 2 and 3 keeps two.
		cp.setLevel(8000.0 / 2.5 * NN / 4);
		cp.calc_one_time();
		assertEquals(2, cp.getALsize());
	}

	@Test
	public void pitchesGroupByKeyWithTheirNameAndCents() {
		CalcPitch cp = calc(tone(440, 0, 1, NN), 1000);
		cp.calc_one_time();
		assertEquals(1, cp.getPnum());
		Pitch2 p = cp.getPitch(0);
		assertEquals(48, p.getPkey());
		assertEquals("49A..", p.getPname());
		assertEquals(440, p.getPfreq(), 1);

		// 10 cents sharp of A: the peak sits on key 48, 10 cents above it.
		cp = calc(tone(440 * Math.pow(2, 10 / 1200.0), 0, 1, NN), 1000);
		cp.calc_one_time();
		assertEquals(48, cp.getPeaksk(0));
		assertEquals(10, cp.ftoc(48, cp.getPeaksf(0)), 2);
	}

	@Test
	public void goKeepsOnePeakAFrameAndEveryRunSeesItsFlag() throws Exception {
		// A steady sine keeps one peak a frame, not one merged across frames.
		CalcPitch cp = calc(tone(440, 0, 1, SR / 2), 1000);
		cp.setStime(0);
		runToEnd(cp);
		assertEquals(5, cp.getFrame());
		assertEquals(5, cp.getALsize());
		assertEquals(4, cp.getPeaksc(4));
		assertEquals(5, cp.getPitch(0).getPcount());

		// The worker must see the run flag however fast it starts: every run covers its frame.
		cp = calc(tone(440, 0, 1, NN), 1000);
		cp.setStime(0);
		for (int r = 0; r < 300; r++) {
			runToEnd(cp);
			assertEquals("run " + r, 1, cp.getPnum());
		}
	}

	@Test
	public void inharmonicityIsFoundFromTheLowestPitchOrTheChosenKey() {
		CalcPitch cp = fit(tone(220, 0.5, 8, NN), 50);
		assertEquals(36, cp.getFundKey());
		assertEquals(8, cp.getICount());
		assertEquals(0.5, cp.getINH(), 0.011);
		assertEquals(0.5, cp.getLsmB(), 0.05);
		assertEquals(0.5 * 4, cp.getMultiple(1).getCpure(), 0.5);

		cp.calcInharmo(36, 3.0, true);
		assertEquals(0.5, cp.getINH(), 0.011);
		// A chosen key above 28 with no pitch on it gives no partials.
		cp.calcInharmo(40, 3.0, true);
		assertEquals(0, cp.getICount());

		// Without partial 3 the fit still takes each match at its own partial number.
		int[] w = tone(220, 0.5, 6, NN), p3 = tone(660 * Math.pow(2, 4.5 / 1200), 0, 1, NN);
		for (int i = 0; i < NN; i++)
			w[i] -= p3[i] / 3;
		cp = fit(w, 50);
		assertEquals(5, cp.getICount());
		assertEquals(3, cp.getMultiple(2).getMulti());
		assertEquals(1, cp.getLsmR(), 0.001);
	}

	@Test
	public void fewMatchesGiveAPitchOrNothingButNeverNaN() {
		// 30 cents sharp with Cmax 10: pitches, but no partial within reach.
		CalcPitch cp = fit(tone(220 * Math.pow(2, 30 / 1200.0), 0, 3, NN), 10);
		assertEquals(3, cp.getPnum());
		assertEquals(0, cp.getICount());
		assertEquals(0, cp.getPcent(), 0);
		assertEquals(0, cp.getLsmR(), 0);

		// One partial, alone or beside a pitch that is none of its partials: its cents are the pitch.
		double sharp = 220 * Math.pow(2, 10 / 1200.0);
		int[] w = tone(sharp, 0, 1, NN), other = tone(311, 0, 1, NN);
		for (int both = 0; both < 2; both++) {
			cp = fit(w, 50);
			assertEquals(both + 1, cp.getPnum());
			assertEquals(1, cp.getICount());
			assertEquals(10, cp.getLsmA(), 0.5);
			assertEquals(10, cp.calcLSM(2), 0.5);
			for (int i = 0; i < NN; i++)
				w[i] += other[i];
		}
	}

	@Test
	public void noPitchGivesNoPartialsAndNoSums() {
		CalcPitch cp = calc(new int[NN], 1000);
		cp.calc_one_time();
		assertEquals(0, cp.getPnum());
		cp.calcInharmo(48, 3.0, false);
		assertEquals(0, cp.getICount());
		assertEquals(-1, cp.getSumCount());
		assertEquals(-1, cp.getFundKey());
	}

	@Test
	public void diffSweepSumsEachStepFromTheStartUpToValIH() {
		CalcPitch cp = calc(tone(220, 0.5, 8, NN), 1000);
		cp.calc_one_time();
		cp.calcInharmo(0, 7.0, false);
		// Steps of 0.01 from -0.1 to 7.0, one sum each; the smallest spread is at 0.5.
		assertEquals(710, cp.getSumCount());
		double[] s = cp.getMinSum();
		int min = 0;
		for (int i = 0; i <= cp.getSumCount(); i++)
			if (s[i] < s[min])
				min = i;
		assertEquals(60, min);
		assertEquals(s[min], 0, 1);
	}
}
