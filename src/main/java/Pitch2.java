/*
 * Groups the peaks of one key into a pitch: each added peak's frequency is summed and counted, and
 * getPfreq returns their mean. The key and name come from the first peak. The static counter,
 * shared by every instance and every CalcPitch, counts the pitches started since the last
 * resetPcounter.
 */
import java.text.DecimalFormat;

// Make a KEY

public class Pitch2 {
	
	
	private int count;
	private int keyn;
	private double freq;
	private String name;
	
	private static int counter;
	
	private final int OCT = 12;
	private final String[] Keynm = {"A..","B..","H..","C..","Cis",
									"D..","Es.","E..","F..","Fis",
									"G..","Gis"};
	private DecimalFormat df1 = new DecimalFormat("#0.0##");
	
	public Pitch2(){}
		
	public Pitch2(Peaks p){
		setPitch(p);
	}
	
	//==============================
	public boolean isPitch(Peaks p){
		return p.getPeaksK() == keyn;
	}
	
	
	//==============================
	public void setPitch(Peaks p){
		// Only the first peak sets the key and raises the counter; callers check isPitch first so
		// later peaks share that key.
		if( count < 1) {
			keyn = p.getPeaksK();
			name = getKeyName();
			counter++;
		}
		freq = freq + p.getPeaksF();
		count++;
	}
		
	//==============================
	@Override
	public String toString() { 
		StringBuffer b = new StringBuffer(128);
		b.append(name);
		b.append("[" + count +"]" + ": ");
		b.append(df1.format((float)getPfreq()));
		return b.toString();
	}
	
	//==============================
	public static void resetPcounter(){
		counter = 0;
		
	}

	//==============================
	public static int getPcounter(){
		return counter;
	}

	//==============================
	public String getPname(){
		return name;
	}

	//==============================
	public int getPkey(){
		return keyn;
	}
	
	//==============================
	public double getPfreq(){
		return freq/count;
	}
	
	//==============================
	public int getPcount(){
		return count;
	}
	
	
	//==============================
	public String getKeyName(){
		int i = keyn % OCT;
		// Key 48 gives "49A.."; a negative key gives an empty name.
		return (i < 0) ? "" : (keyn+1) + Keynm[i];
	}

}
