import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class WaveReader {
	private AudioInputStream AIS; //wav파일 변수
	private Byte2Data BD = new Byte2Data(); //형변환을 위해 필요한 클래스
	/**
	 * These fields are static, so each new WaveReader overwrites them for all callers.
	 */
	private static int Samplf; //샘플링 주파수
	private static int Wave[]; //변환된 int데이터 배열 
	private static String Error; //에러메시지 확인 변수
	private static File Fname; //파일
	private static AudioFormat Aformat; //오디오 정보
	
	//생성자
	//파일 생성되면 open하고 파일이 선택되었는지 확인 후 읽기, 배열형태 변환하기
	public WaveReader(){
		this.file_open();
		if(Fname != null){
			try{
				Wave = read_data(Fname,null);   //Call the method of reading samples from a audio file   
				dc_cut(); 
			} catch (VirtualMachineError e) {
				Error = "Out of memory";
			}catch(Exception e){
				e.printStackTrace();				
			}							
		}
	}
	
	//평균값을 빼서 DC 성분 제거
	public void dc_cut(){
		int a = Wave.length;	
		double sum = 0.0;
		for(int i=0; i < a; i++)
			sum+=Wave[i];			
		// An empty array gives a NaN mean, but neither loop then runs. The cast truncates toward
		// zero: samples {1,2,4} have mean 2.33 and become {-1,0,1}.
		double mean = sum/a;
		for(int i=0; i < a; i++)
			Wave[i] = (int)(Wave[i] - mean);
	}
	
	//필드가 프라이빗이기 때문에 만들어진 접근용 메소드들
	//파일, 웨이브, 오디오정보, 에러 리턴하기 
	public static File getFile(){
		return Fname;
	}
	public static int[] getData(){
		return Wave;
	}
	public static AudioFormat getFormat(){
		return Aformat;
	}
	  public static int getSamplf()
	  {
	    return Samplf;
	  }
	public static String getFileName(){
		return Fname.getName();
	}
	public static String getError(){
		return Error;
	}
	
	
	
	//읽기전 파일 받기. jfilechooser로 폴더에서 wav만 검색해서 받아오기.
	public void file_open(){
	    try{
	      File dir = new File(System.getProperty("user.dir"));
	      JFileChooser jfilechooser = new JFileChooser(dir);
	      jfilechooser.setFileFilter(new FileFilter() {
	        public boolean accept(File file) {
	          if(file.isDirectory())
	            return true;
	          // The match is case-sensitive.
	          if(file.getName().endsWith(".wav"))
	            return true;
	          else
	            return false;
	        }
	          
			@Override
			public String getDescription() {
				return ".wav";
			}
	      });
	      // Cancelling leaves Fname unchanged, so the constructor reads the previously chosen file
	      // again.
	      if(jfilechooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
	      {
	        Fname = jfilechooser.getSelectedFile();
	        try
	        {
	          Aformat = AudioSystem.getAudioFileFormat(Fname).getFormat();
	        }
	        catch(Exception exception)
	        {
	          exception.printStackTrace();
	        }
	      }
	    }
	    catch(SecurityException securityexception)
	    {
	      securityexception.printStackTrace();
	    } catch(Exception exception) {
	        exception.printStackTrace();
	    }
	}
	
	public int[] read_data(File file, byte wave[]){
		//Method that read samples from a audio file
	    this.createAudioInputStream(file);
	    if(Error != null) return null; // not opened: Error tells why
	    AudioFormat audioformat = AIS.getFormat();
	    Samplf = (int)audioformat.getSampleRate();
	    // When a buffer is passed in, nothing is read and null is returned.
	    if(wave == null)
	      try
	      {
	        // The buffer holds every frame, e.g. 44100 frames × 4 bytes = 176400 bytes.
	        wave = new byte[(int)(AIS.getFrameLength() * (long)audioformat.getFrameSize())];
	        // One read may return fewer bytes; readNBytes reads on to the end of the buffer or stream.
	        AIS.readNBytes(wave, 0, wave.length);
	        AIS.close();
	        return BD.byte2data(wave, audioformat);
	      }
	      catch(Exception exception)
	      {
	        Error = exception.toString();
	      }
	    return null;
	  }

	public void createAudioInputStream(File file){
	    if(file == null || !file.isFile()){
	    	Error = "Audio file required.";
	    } else {
	      try {
	        // This clears any message left from an earlier open.
	        Error = null;
	        AIS = AudioSystem.getAudioInputStream(file);
	      }
	      catch(Exception exception)
	      {
	        Error = exception.toString();
	      }
	    }
	  }

	
}
