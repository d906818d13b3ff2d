/**
 * Holds one matched partial: its partial index, its key and the Pitch2 it was matched to. It
 * stores the pitch's cent offset from that key on the 12-per-octave grid (Cequal) and the same
 * offset shifted by the partial's Ladder entry (Cpure). The cents are computed once, in
 * setMultiple, from the pitch's mean frequency at that moment.
 */
public class Multiple {
	
	private int Multi;
	private int Key; // key + multi
	private double Cequal; // pure cent - ladder
	private double Cpure; // equal cent + ladder 
	private Pitch2 Pit;	
	/**
	 * Shared by every instance: the no-argument constructor sets it to zero, and each setMultiple
	 * adds one.
	 */
	private static int Mcount;
	private final int Oct = 12;
	private final int Cent = 100 * Oct; // 1200
	private final double AA = 440;
	private final double MC = Cent / Math.log(2); // hz -> cent loge
	/**
	 * Must match CalcPitch's Ladder, because the sweep there adds the same entry to the measured
	 * cents.
	 */
	private final double[] Ladder = {0.0,0.0,-1.955,0.0,13.6863,
									-1.955,31.1741,0.0,-3.91,13.6863,
									48.6821,-1.955,-40.5277,31.1741,11.7313,
									0.0,-4.9554,-3.91,2.487,13.6863};
	
	// ==============================
	public Multiple(){
		Mcount = 0;
	}
	
	// ==============================
	public Multiple(int m, int key, Pitch2 p){
		setMultiple(m, key, p);
	}
	
	// ==============================
	public void setMultiple(int m, int key, Pitch2 p){
		Multi = m;
		Key = key;
		Pit = p;
		setCent(key);
		Mcount++;
	}

	// ==============================
	public void setCent(int key){
		Cequal = ftoc(key, Pit.getPfreq());
		Cpure = Cequal + Ladder[Multi];		
	}

	// ==============================	
	public void setMcounter(int m){
		Mcount = m;
	}
	
	// ==============================
	public int getMulti(){
		return Multi;
	}
	
	// ==============================
	public double getInhar(double m){
		int a = Multi+1;
		// Cent deviation per n², with n = Multi+1: Cpure 9 and m −1 for Multi 1 give 8 / 4 = 2.
		return (Cpure+m)/(a*a);
	}
	
	// ==============================
	public int getPkey(){
		return Pit.getPkey();
	}
	
	// ==============================
	public double getPfreq(){
		return Pit.getPfreq();
	}
	
	// ==============================
	public Pitch2 getPitch(){
		return Pit;
	}

	// ==============================
	public double getCpure(){
		return Cpure;
	}
	
	// ==============================
	public double getCequal(){
		return Cequal;
	}

	// ==============================
	public int getKey(){
		return Key;
	}
	
	// ==============================
	public static int getMcounter(){
		return Mcount;
	}

	// ==============================
	public static void resetMcounter(){
		Mcount = 0;
	}
		
	// ==============================
	public double ftoc(int key, double f){
		return MC * (Math.log(f / getFreq(key)));
	}
	
	// ==============================
	public double getFreq(int key){
		key ++;
		return AA * Math.pow(2,((key-49)/((double)Oct)));		
	}
	
	// ==============================
	@Override
	public String toString() { 
		StringBuffer b = new StringBuffer();
		b.append(Multi + ": ");		
		b.append( Pit + " ");
		
		b.append((float)Cequal + " ");
		b.append((float)Cpure + " ");		
		return b.toString();
	}

}
