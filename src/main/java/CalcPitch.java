/*
 * Finds spectral peaks in a sampled signal and matches them to a grid of key numbers. Each frame
 * of Wave is Hann-windowed and passed through the FFT. Bins above Level that are local maxima
 * become Peaks, each tagged with a key and a frame index, and peaks2pitch2 groups those peaks by
 * key into Pitch2 entries. calcInharmo then sorts the entries by frequency and sweeps an
 * inharmonicity value, matching the partial keys in Multi against the measured pitches, and fits
 * cents = LsmA + LsmB·n² to the best match. initPitch must run before any calculation because it
 * sizes the buffers; the worker thread and the fitting methods share Ps, Pk2 and the static Pitch2
 * counter.
 */
import java.util.ArrayList;

public class CalcPitch implements Runnable {

	private final int KB = 88;
	private final int Oct = 12;
	private final int KC = Oct * 10 + 4; // 124 :
											// KB,Oct,KC,Cent,Pmax:Fixed.
	private final int Cent = 100 * Oct; // 1200
	/**
	 * Length of Ladder and Multi, and of every per-match array used in the sweep.
	 */
	private final int Pmax = 20;
	private final double MaxIH = 7.0;
	private final double StartIH = -0.1;
	/**
	 * getFreq places key 48 at this frequency, so key 0 is four octaves lower, at 27.5 Hz.
	 */
	private final double AA = 440;
	/**
	 * cent·ML is the base-10 log of the frequency ratio, so ctof with 1200 cents doubles a
	 * frequency.
	 */
	private final double ML = Math.log(2) / Cent / Math.log(10); // cent -> hz
																	// log10
	private final double MC = Cent / Math.log(2); // hz -> cent loge
	private final double PI2 = 2 * Math.PI;
	/**
	 * Cent correction for each partial index; the matching sweep adds it to a measured pitch's
	 * cents, and Multiple keeps an identical copy.
	 */
	private final double[] Ladder = { 0.0, 0.0, -1.955, 0.0, 13.6863, -1.955,
			31.1741, 0.0, -3.91, 13.6863, 48.6821, -1.955, -40.5277, 31.1741,
			11.7313, 0.0, -4.9554, -3.91, 2.4870, 13.6863 };
	/**
	 * Key offset above the fundamental key at which partial index a (partial number a+1) is looked
	 * for; index 0 is the fundamental itself.
	 */
	private final int[] Multi = { 0, 12, 19, 24, 28, 31, 34, 36, 38, 40, 42,
			43, 44, 46, 47, 48, 49, 50, 51, 52 };
	/**
	 * Per-bin mask of N2 entries: a true entry makes get_power read 0, so the peak search ignores
	 * that bin.
	 */
	private boolean[] Power;

	// ===== Sample value ====
	private int Splngf;
	/**
	 * Frame length and FFT size; N2 is half of it, the number of magnitude bins kept in YY.
	 */
	private int NN;
	private int N2;

	// ===== range =====
	private int Start; // first sample for calc.
	private int Wide; // sample number for calc.
	/**
	 * Hop between frame starts, in samples: NN / 2^devide.
	 */
	private int Shift;
	private int Maxf;

	private int[] Wave;
	private int[] Temp;

	// ===== Caliculus =====
	private double Cmax; // max cents about 1 pitch.
	/**
	 * Width of one FFT bin in Hz; for example, 44100 samples per second with NN 4096 gives about
	 * 10.77 Hz.
	 */
	private double Delf;
	private double DT;
	private double DevidTime;
	/**
	 * Exclusive upper end of the inharmonicity sweep, which starts at StartIH.
	 */
	private double ValIH;
	private double Level;
	private double Ymax;

	// ===== Inharmonisity =====
	private double LsmA;
	private double LsmB;
	private double LsmR;

	private double[] Re;
	private double[] Im;
	private double[] Han;
	private double[] YY;
	/**
	 * Cent spread recorded for each sweep step, in step order; SCount counts the filled slots.
	 */
	private double[] MinSum;

	// ===== Error =====
	private String Error;

	private FFT fftN;
	/**
	 * Pitches grouped by key; only the first Pitch2.getPcounter() entries are valid.
	 */
	private Pitch2[] Pk2;
	private ArrayList<Peaks> Ps;

	// =====  flag =====
	private boolean Gsw;

	/**
	 * Cleared by stop from another thread and read by the loop on each frame; volatile makes that
	 * write visible.
	 */
	private volatile boolean Runsw;

	private Thread th;

	private int ICount;
	private int SCount;
	private int Frame;
	private int Loop;

	private int Stime = 10; // ms

	private double MaxSum;

	/**
	 * PIT is the mean cent deviation of the matched partials; INH is the chosen sweep value, in
	 * cents per n².
	 */
	private double PIT;
	private double INH;

	/**
	 * Partials matched at the chosen step, filled in match order and null where nothing matched.
	 */
	private Multiple[] Mu;

	// ==========================
	public void initPitch(int[] wave, int splng, int nn, int devide, int wide,
			int start, double level, int cmax) {
		Wave = wave;

		Splngf = splng;
		DT = 1 / (double) Splngf;

		// setWide must come before setSample, because setSample only computes the frame layout
		// when Wide is already positive.
		setWide(start, wide);
		setLevel(level);
		setCmax(cmax);
		setSample(nn, devide);

		reset_pitch();
	}

	// ==========================
	public void setSample(int nn, int devide) {
		NN = nn;
		N2 = NN / 2;

		// Every buffer sized from NN is rebuilt here, so changing NN means calling this method
		// rather than assigning the field.
		fftN = new FFT(NN);

		YY = new double[N2];
		Temp = new int[NN];

		resetPower();

		Ymax = 0.0;
		Maxf = 0;

		initHanning();
		set_delf();

		if (Wide > 0)
			setDevid(devide);

	}

	// ==========================
	public void set_delf() {
		Delf = (double) Splngf / NN;
	}

	// ==========================
	public void setCmax(double cmax) {
		Cmax = cmax;
	}

	// ==========================
	public void setDevid(int n) {
		int divide = (int) Math.pow(2, n);
		Shift = NN / divide;

		// Number of frames that fit inside Wide: NN 4096 with devide 2 gives Shift 1024, and Wide
		// 44100 then gives (44100-3072)/1024 = 40 frames, the last ending at sample 44032.
		Frame = (int) Math.floor((Wide - (NN - Shift)) / Shift);
		int df = (Wide - NN) / Shift;
		// Time from the first frame's start to the last frame's end; with the numbers above,
		// (39·1024+4096)/44100 ≈ 0.998 s.
		DevidTime = ((double) (Shift * df + NN)) / Splngf;
	}

	// ==========================
	public void setWide(int start, int wide) {
		Start = start;
		Wide = wide;
	}

	// ==========================
	public void setLevel(double level) {
		Level = level;
	}

	// ==========================
	public void setStime(int stime) {
		Stime = stime;
	}

	// ==========================
	public void startRun() {
		// Peaks and the pitch counter are cleared here and not per frame, so the loop accumulates
		// results over all frames.
		reset_peak();
		Pitch2.resetPcounter();
		Runsw = true;
		th = new Thread(this);
		th.start();
	}

	// ==========================
	public boolean isRun() {
		return Runsw;
	}

	// ==========================
	public void stop() {
		// Clears the flag and waits for the loop, which sees it after finishing the current frame and
		// its sleep, so that a new startRun never shares Loop and Temp with it.
		Thread t = th;
		if (t != null) {
			th = null;
			Runsw = false;
			try { t.join(); } catch (InterruptedException e) { Error = "" + e; }
		}
	}

	// ==========================
	@Override
	public void run() {
		Maxf = 0;
		Ymax = 0;
		try {
			Loop = 0;
			while (Loop < Frame && Runsw) {
				// Frame Loop starts Shift·Loop samples after Start, so Wave must hold Start +
				// (Frame-1)·Shift + NN samples.
				System.arraycopy(Wave, Start + (Loop * Shift), Temp, 0, NN);
				calcPitch(Temp, Loop, true);
				// The counter is reset and Pk2 is rebuilt from every peak gathered so far, so the
				// pitch list always covers all frames up to this one.
				Pitch2.resetPcounter();
				peaks2pitch2();

				// Waits Stime ms between frames; an interrupt here ends the run through the catch
				// below.
				Thread.sleep(Stime);
				Loop++;
			}

			// Recomputes the first frame's spectrum so YY ends up holding it, while Ymax and Maxf
			// keep the maximum over every frame.
			System.arraycopy(Wave, Start, Temp, 0, NN);
			fft(Temp);

		} catch (InterruptedException e) {
			Error = "" + e;

		} catch (Exception e) {
			// Any other failure, such as a frame reaching past the end of Wave, only records
			// Error.
			Error = "CP run error";
		}

		// Runs on every exit path, so isRun turns false whether the loop finished, was stopped or
		// failed.
		Loop = 0;
		th = null;
		Runsw = false;
	}

	// ==========================
	public void calc_one_time() {
		// Analyses only the frame at Start; gsw false makes calcPitch clear Ps and Pk2 first.
		Loop = 0;
		System.arraycopy(Wave, Start, Temp, 0, NN);
		calcPitch(Temp, Loop, false);
		peaks2pitch2();
	}

	// ==========================
	public void calcPitch(int[] data, int loop, boolean gsw) {
		Gsw = gsw;

		fft(data);
		// Without accumulation, old pitches and peaks are dropped after the FFT and before the
		// peak search.
		if (!Gsw) {
			reset_pitch();
			reset_peak();
		}
		ifpk(loop);

	}

	// ============================
	public int getPnum() {
		return Pitch2.getPcounter();
	}

	// ============================
	public int getFundKey() {
		// Pk2[0] is the lowest frequency only after sort has run.
		return (Pitch2.getPcounter() < 1) ? -1 : Pk2[0].getPkey();
	}

	// ============================
	public double getPower(int i) {
		return YY[i];
	}

	// ============================
	public double get_power(int i) {
		return (Power[i]) ? 0.0 : YY[i];
	}

	// ============================
	public boolean isPower(int i) {
		return Power[i];
	}

	// ============================
	public void setPower(int i) {
		Power[i] = true;
	}

	// ============================
	public void resetPower() {
		Power = new boolean[N2];
	}

	// ============================
	public double getYmax() {
		return Ymax;
	}

	// ============================
	public int getMaxf() {
		return Maxf;
	}

	// ============================
	public Pitch2 getPitch(int i) {
		return Pk2[i];
	}

	// ============================
	public void calcInharmo(int bkey, double valih, boolean bkeyp) {
		setValIH(valih);
		sort();
		calc_multi_inha(bkey, bkeyp);
	}

	// ============================
	public Multiple getMultiple(int i) {
		return Mu[i];
	}

	// ============================
	public int getICount() {
		return ICount;
	}

	// ============================
	public int getLoop() {
		return Loop;
	}

	// ============================
	public int getFrame() {
		return Frame;
	}

	// ============================
	public double getDevidTime() {
		return DevidTime;
	}

	// ============================
	public double getInharmo(int i) {
		return (Mu[i] != null) ? Mu[i].getInhar(PIT) : 0.0;
	}

	// ============================
	public double getICent(int i) {
		return (Mu[i] != null) ? Mu[i].getCpure() : 0.0;
	}

	// ============================
	public double getECent(int i) {
		return (Mu[i] != null) ? Mu[i].getCequal() : 0.0;
	}

	// ============================
	public double[] getMinSum() {
		return MinSum;
	}

	// ============================
	public double getMaxSum() {
		return MaxSum;
	}

	// ============================
	public double getStartIH() {
		return StartIH;
	}

	// ============================
	public double getPcent() {
		return PIT;
	}

	// ============================
	public int getSumCount() {
		// Index of the last filled MinSum slot, or -1 before any sweep.
		return SCount - 1;
	}

	// ============================
	public String getError() {
		return Error;
	}

	// ============================
	public double getINH() {
		return INH;
	}

	// =========================
	public double getLadder(int i) {
		// An out-of-range index returns -1 instead of throwing.
		return (i < 0 | i >= Pmax) ? -1 : Ladder[i];
	}

	// =========================
	public int getMulti(int i) {
		return (i < 0 | i >= Pmax) ? -1 : Multi[i];
	}

	// ============================
	public void setINH(double inh) {
		INH = inh;
	}

	// ============================
	public void setValIH(double valih) {
		ValIH = valih;
	}

	// =============================================
	// Peak Calculation
	// =============================================
	public void reset_peak() {
		Ps = new ArrayList<Peaks>();
	}

	// ========================
	public void ifpk(int loop) {
		Error = "";
		double dk, df, amp;
		int keyn;
		// Starts at bin 2 and stops before N2-1, so both neighbours j-1 and j+1 always exist.
		for (int j = 2; j < N2 - 1; j++) {
			if (get_power(j) > Level) {
				// A bin is a peak when it is at least as large as both neighbours; on a flat top,
				// the first of the equal bins is taken.
				if ((Math.abs(get_power(j)) >= Math.abs(get_power(j - 1)))
						& (Math.abs(get_power(j)) >= Math.abs(get_power(j + 1)))) {

					// Fractional offset of the true peak from bin j, from the ratio to the right
					// neighbour: Y[j+1] equal to Y[j] gives 0.5, and Y[j+1] half of Y[j] gives 0.
					dk = 3.0 / (1.0 + get_power(j) / get_power(j + 1)) - 1.0;
					amp = (Math.PI * (1.0 + dk) * dk * (1.0 - dk) / Math.sin(Math.PI * dk)) * get_power(j);
					df = (j + dk) * Delf;

					keyn = ftok(df);
					Peaks P = new Peaks(keyn, loop, df);
					int d1 = getALsize();
					// merge with the previous peak when it falls on the same key in the same frame
					if ((d1 > 0) && (isPeaks(d1 - 1, P))) {
						addFreq(d1 - 1, df);
					} else {
						Ps.add(P);
					}
					// Skips two bins, so the next candidate is j+3 and a peak's shoulders are not
					// taken again.
					j += 2;
				}
			}
		}

	}

	// ======================
	public Peaks getAL(int i) {
		return Ps.get(i);
	}

	// ======================
	public void addFreq(int i, double df) {
		getAL(i).resetPeaks(df);

	}

	// ======================
	public double getPeaksf(int i) {
		return getAL(i).getPeaksF();
	}

	// ======================
	public int getPeaksk(int i) {
		return getAL(i).getPeaksK();
	}

	// ======================
	public int getPeaksc(int i) {
		return getAL(i).getPeaksC();
	}

	// ======================
	public int getALsize() {
		return Ps.size();
	}

	// ======================
	public double calcLSM(int num) {
		return LsmA + LsmB * Math.pow(num, 2);
	}

	// ======================
	public double getLsmA() {
		return LsmA;
	}

	// ======================
	public double getLsmB() {
		return LsmB;
	}

	// ======================
	public double getLsmR() {
		return LsmR;
	}

	// ======================
	public boolean isPeaks(int i, Peaks p) {
		return getAL(i).isPeaks(p);
	}

	// ======================
	public void peaks2pitch2() {

		// Each peak joins the Pitch2 with the same key, or starts a new one at index pcnt; the new
		// Pitch2 raises the shared counter itself through setPitch.
		for (int i = 0; i < Ps.size(); i++) {
			boolean P2keys = false;
			int pcnt = Pitch2.getPcounter();

			for (int j = 0; j < pcnt; j++) {
				if (Pk2[j].isPitch(getAL(i))) {
					Pk2[j].setPitch(getAL(i));
					P2keys = true;
					break;
				}
			}

			if (!P2keys) {
				Pk2[pcnt] = new Pitch2(getAL(i));
			}

		}
	}

	//=======================
	public void reset_pitch() {
		Pk2 = new Pitch2[KC + 1];
		Pitch2.resetPcounter();
	}

	// ===================================
	public void calc_multi_inha(int bkey, boolean bkeyp) {
		double step = 0.01;
		// One slot per 0.01 step from StartIH to MaxIH, about 711 in all.
		MinSum = new double[(int) ((MaxIH - StartIH) / step + 1)];

		SCount = 0;
		ICount = 0;
		INH = 0.0;
		PIT = 0.0;
		MaxSum = 0.0;
		// Outputs are cleared first, so an early return leaves PIT and INH at zero and Mu empty.
		Mu = new Multiple[Pmax];

		int Pksiz = Pitch2.getPcounter();
		if (Pksiz < 1)
			return;

		int j = get_funda_key(bkey, bkeyp);
		if (j < 0)
			return;

		// With a single pitch there is nothing to match: it becomes partial 0, and PIT is its cent
		// offset from key j.
		if (Pksiz < 2) {
			Mu[0] = new Multiple(0, j, Pk2[0]);
			ICount = 1;
			PIT = ftoc(j, Pk2[0].getPfreq());
			calc_lsm2(Mu);

			return;
		}

		double INH2 = 0.0, sumf = 0.0;
		// Best spread so far; because it starts at 1200 cents, a step whose spread is 1200 or more
		// is never chosen.
		double kessei = Cent;
		double[] diffs = new double[Pmax];
		int[] mutw = new int[Pmax];
		int[] munb = new int[Pmax];
		int[] psk = new int[Pmax];
		int w = Multi.length;

		// sweep the inharmonicity and keep the match with the smallest cent spread
		for (double ip = StartIH; ip < ValIH; ip += step) {
			int M = 0;
			double[] diff = new double[Pmax];
			int[] siK = new int[Pmax];
			int[] siN = new int[Pmax];
			int[] siA = new int[Pmax];
			for (int a = 0; a < w; a++) {
				int g = j + Multi[a];
				if (g > KC)
					break;
				// Expected frequency of partial a+1 is key g raised by ip·(a+1)² cents, so hzc
				// equals that cent amount; for ip 0.5 and a 2 it is 4.5.
				double hzb = getIFreq(g, ip, a + 1);
				double hzc = ftoc(g, hzb);
				for (int b = 0; b < (Pksiz); b++) {
					// Each pitch is measured in cents from the same key g; the first pitch within
					// ±Cmax, lowest first after sort, is taken as this partial.
					double hzd = ftoc(g, Pk2[b].getPfreq());
					double dc = hzc - (hzd + Ladder[a]);
					if ((dc < Cmax) & (dc > -1 * Cmax)) {
						// Matches are packed from index 0, so diff[M] lines up with siK, siN and
						// siA.
						diff[M] = dc;
						siK[M] = g;
						siN[M] = a;
						siA[M] = b;
						M++;
						break;
					}
				}
			}

			double sum2 = calc_diff_sum(diff);
			if (MaxSum < sum2)
				MaxSum = sum2;
			MinSum[SCount++] = sum2;
			// Only a strictly smaller spread wins, so on a tie the lower ip is kept; the arrays
			// are kept by reference, which works because each step allocates new ones.
			if (kessei > sum2) {
				kessei = sum2;
				INH2 = ip;
				diffs = diff;
				mutw = siK;
				munb = siN;
				psk = siA;
				ICount = M;
			}

		}

		// No step matched a partial, so there is nothing to average or fit.
		if (ICount < 1)
			return;

		for (int b = 0; b < Pmax; b++) {
			// A deviation of exactly 0.0 is read as an empty slot, here and in calc_diff_sum.
			if (diffs[b] != 0.0) {
				sumf += diffs[b];
				Mu[b] = new Multiple(munb[b], mutw[b], Pk2[psk[b]]);
			}
		}

		// Mean of the matched deviations; for example, deviations 2 and 4 over two matches give
		// PIT 3.
		PIT = sumf / ICount;
		INH = INH2;
		calc_lsm2(Mu);
		kettei(Mu);
	}

	// ================================
	public double getIFreq(int key, double inha, int a) {
		// For key 48 with inha 0.5 and a 3, the frequency is raised by 4.5 cents, from 440 Hz to
		// about 441.1 Hz.
		return ctof(getFreq(key), calc_inha(inha, a));
	}

	// ================================
	public double calc_inha(double inha, int a) {
		return inha * a * a;
	}

	// ================================
	public double getIfreq(double fund_f, int a) {
		// The a-th multiple of fund_f, raised by the chosen INH·a² cents.
		return ctof(fund_f * a, calc_inha(INH, a));
	}

	// ================================
	public void kettei(Multiple[] m) {
		double sum = 0.0;
		double mea = 0.0;
		double total = 0.0;

		int pp = 0;
		for (int i = 0; i < m.length; i++) {
			if (m[i] != null) {
				int g = m[i].getMulti() + 1;
				sum += Math.pow((m[i].getCpure() - calcLSM(g)), 2);
				mea += m[i].getCpure();
				pp++;
			}
		}

		mea = mea / pp;

		for (int i = 0; i < m.length; i++) {
			if (m[i] != null) {
				total += Math.pow((m[i].getCpure() - mea), 2);
			}
		}

		// Coefficient of determination: 1 minus the residual sum of squares over the total sum of
		// squares; if every Cpure is equal, total is 0 and the result is not finite.
		LsmR = 1 - sum / total;
	}

	// ================================
	public void calc_lsm2(Multiple[] m) {
		double sumA = 0.0;
		double sumB = 0.0;
		double sumC = 0.0;
		double sumD = 0.0;
		double a = 0.0;
		double b = 0.0;
		double c = 0.0;
		double d = 0.0;
		int pp = 0;

		for (int i = 0; i < m.length; i++) {
			if (m[i] != null) {
				// Fits y = Cpure against x = n², where n = Multi+1; sumA is Σx, sumB is Σx², sumC
				// is Σxy and sumD is Σy.
				d = m[i].getMulti()+1;
				a = m[i].getCpure();
				b = (d) * (d);
				sumA += b; //N2
				sumB += Math.pow(d, 4); // N4
				sumC += Math.pow(d, 2) * a; // NC
				sumD += a; // C
				pp++;
			}
		}
		a = sumB;
		b = pp; // N4 n
		// Least-squares solution: points (n=1, 0 cents) and (n=2, 3 cents) give Σx 5, Σx² 17, Σxy
		// 12, Σy 3 and denominator 2·17−25 = 9, so LsmA is −1 and LsmB is 1, a curve through both
		// points.
		c = a * b - Math.pow(sumA, 2); // DENOMINATOR
		// A single partial fixes no curve: its cents are the pitch, with no inharmonicity.
		LsmA = (pp < 2) ? sumD : (sumB * sumD - sumA * sumC) / c; // A
		LsmB = (pp < 2) ? 0.0 : (b * sumC - sumA * sumD) / c; // B

	}

	public double calc_diff_sum(double[] d) {
		// Adds the distance of each later nonzero deviation from the first one: deviations 2, 3
		// and −1 give 1 + 3 = 4.
		double sum = 0.0;
		double d1 = d[0];
		for (int i = 1; i < Pmax; i++) {
			if (d[i] != 0.0) {
				sum += Math.abs(d1 - d[i]);
			}
		}

		return sum;
	}

	public int get_funda_key(int bkey, boolean bkeyp) {
		boolean b = false;

		// With bkeyp, picks the pitch whose key equals bkey; otherwise picks the first pitch.
		// Above key 28 a miss returns -1, and at or below it the method falls back to bkey itself.
		int sk = is_skey(bkey, bkeyp);
		if (bkey > 28) {
			if (sk < 0) {
				return -1;
			}
		} else if (sk < 0) {
			b = true;
		}
		return (b) ? bkey : Pk2[sk].getPkey();
	}

	// ==========================================
	public int is_skey(int bkey, boolean bkeyp) {

		// Returns the Pk2 index of the pitch with key bkey, or -1; without bkeyp it returns index
		// 0.
		if (Pk2 == null)
			return -1;
		if (bkeyp) {
			for (int i = 0; i < Pitch2.getPcounter(); i++) {
				if (Pk2[i].getPkey() == bkey)
					return i;
			}
			return -1;
		} else {
			return 0;
		}
	}

	// ============================== sort
	public void sort() {
		if (Pitch2.getPcounter() < 2)
			return;
		quick_sort(0, Pitch2.getPcounter() - 1);
	}

	// ============================
	public void quick_sort(int lef, int rig) {
		// Sorts Pk2[lef..rig] in place by ascending mean frequency, partitioning around the middle
		// element's frequency.
		int j = lef;
		int k = rig;
		double x = Pk2[(lef + rig) / 2].getPfreq();

		while (j <= k) {
			while (Pk2[j].getPfreq() < x) {
				j++;
			}
			while (Pk2[k].getPfreq() > x) {
				k--;
			}
			if (j <= k) {
				Pitch2 m = Pk2[j];
				Pk2[j] = Pk2[k];
				Pk2[k] = m;
				j++;
				k--;
			}
		}

		if (k > lef) {
			quick_sort(lef, k);
		}
		if (j < rig) {
			quick_sort(j, rig);
		}

	}

	// ======================
	public int ftok(double f) {

		// Rounds to the nearest key counted from key 0 at 27.5 Hz: 440 Hz gives 12·log2(16) = 48.
		// Frequencies below 27.5 Hz give negative keys, and keys at KC or above are clamped to
		// KC−1.
		int key = (int) Math.rint(Oct * log_base(2, f / getFreq(0)));
		if (key >= KC)
			key = KC - 1;
		return key;
	}

	// ============================
	public double log_base(double base, double x) {
		return Math.log(x) / Math.log(base);
	}

	// ============================
	public double ctof(double fk, double cent) {
		return fk * Math.pow(10, cent * ML);

	}

	// ============================
	public double ftoc(int key, double f) {
		return MC * (Math.log(f / getFreq(key)));
	}

	//============================
	public double getFreq(int key){
		// Shifts to a 1-based count, so key 48 (49 after the shift) lands on AA.
		key ++;
		return AA * Math.pow(2,((key-49)/((double)Oct)));		
	}

	// ============================
	public void initHanning() {
		Han = new double[NN];
		double div = 1.0 / NN;
		for (int n = 0; n < NN; n++) {
			// Periodic Hann window: 0 at n = 0 and 1 at n = NN/2.
			Han[n] = 0.5 - 0.5 * Math.cos(PI2 * n * div);
		}
	}

	// ============================
	public void hanning(int[] data) {
		for (int n = 0; n < NN; n++) {
			Re[n] = data[n] * Han[n];
			Im[n] = 0.00;
		}
	}

	// ============================
	public void fft(int[] data) {
		// New arrays on each call, because the window fills them and the transform leaves its
		// result in them.
		Re = new double[NN];
		Im = new double[NN];

		hanning(data);

		fftN.fft(Re, Im);

		// Keeps only the lower half of the bins; Ymax and Maxf track the largest value across
		// calls until setSample or run resets them.
		for (int m = 0; m < N2; m++) {

			YY[m] = Math.sqrt(Re[m] * Re[m] + Im[m] * Im[m]);
			if (YY[m] > Ymax) {
				Ymax = YY[m];
				Maxf = m;
			}
		}
	}
}
