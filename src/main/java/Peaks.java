/*
 * Records one spectral peak as its key number, the index of the frame it came from and its
 * frequency in Hz. Two peaks count as the same when both key and frame agree, and merging one into
 * another averages their frequencies.
 */
import java.text.DecimalFormat;

public class Peaks {
	
	private int key; // Key Number
	private int count; // frame index
	private double freq; // Freq		
	private DecimalFormat df1 = new DecimalFormat("#0.0##");
	
	
	public Peaks(){
		setPeaks(0,0,0.0);
	}
	
	public Peaks(int k, int c, double f){
		setPeaks(k, c, f);
	}
	
	// ===============================
	public void setPeaks(int k, int c, double f){
		key = k;
		count = c;
		freq = f;
	}

	// ===============================
	public void resetPeaks(double df){
		// Averages pairwise, so each merge halves the weight of earlier values: 100, then 102,
		// then 104 give 102.5.
		freq = (freq + df)/2;
	}
	
	// ===============================
	public boolean isPeaks(Peaks p){
		return p.getPeaksK() == key && p.getPeaksC() == count;
	}

	// ===============================
	@Override
	public String toString() { 
		StringBuffer b = new StringBuffer(64);
		b.append("Key#:" + key);
		b.append("Count:" + count);
		b.append("Freq.:" + df1.format((float)freq));
		return b.toString();
	}

	// ===============================
	public int getPeaksK(){
		return key;
	}
	
	// ===============================
	public int getPeaksC(){
		return count;
	}

	// ===============================
	public double getPeaksF(){
		return freq;
	}


}
