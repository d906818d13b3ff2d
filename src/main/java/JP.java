/*
 * Loads an audio file through WaveReader, mean-centres the samples and hands them to CalcPitch
 * (CP). It then shows one of six views: wave, FFT, peaks, harmonic deviation, difference sums or
 * cents. Each view is drawn either by the inner PaintGraph or as text in a text area, and a
 * CardLayout switches between the two. JP's fields are shared state: the painter writes the
 * geometry (W, Wdf, Wdn, Dwave, Vsize) that the mouse handlers later use to map pixels back to
 * samples, bins and keys. CALC and IHsw mark CP results as current, so a view recalculates only
 * after they are cleared. GO starts a worker that repaints every Stime ms while CP reports it is
 * running.
 */
import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.text.DecimalFormat;

import javax.sound.sampled.AudioFormat;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JP extends JPanel implements 
   Runnable, ActionListener, AdjustmentListener, 
   ChangeListener,
   MouseListener, MouseMotionListener  //interface
{
   private JComboBox chSmpl;
   private JComboBox chDevid;
   private JComboBox chSpeed;
   private JTextField tfA;
   private JTextField tfForm;
   private JButton jbLoad;
   private JButton btGO;
   private JButton btCX, btCZ, btGrap[], btTX, btP, btM;
   private JButton btW, btN, btAuto;
   private JScrollBar scrKey;
   private JScrollBar scrWide;
   private JSlider scrVert;
   private JTextArea taA;
   private JPanel Deck;
   private CardLayout Card;
   /**
    * The GO worker; null when idle. set_go and run compare it to tell a stopped run from one
    * replaced by a newer worker.
    */
   private volatile Thread thr;
   /**
    * Range of the key scrollbar: set_scrKey allows keys 0 to 87.
    */
   final static int KB = 88;  //Key数
   final static int Oct = 12;
   final static int WAVE = 0; //波形表示
   final static int FFT_ = 1; //fft表示
   final static int PEAK = 2; //ピーク
   final static int INHA = 3; //ピッチと非整合
   final static int DIFF = 4; //差表示
   final static int CENT = 5; //セント表示
   /**
    * Bounds of the vertical slider in the DIFF view, in tenths; getValueInh divides by 10, so
    * 10..70 means 1.0..7.0.
    */
   final static int MinIH = 10; //0.1
   final static int MaxIH= 70; //0.1
   final static double SMaxVal = 32767.0; //音 最大値
   final static String[] Dev = {     //devider
     "1/1", "1/2", "1/4", "1/8", "1/16"
   };
   final static String[] Graps = {  //グラフの種類
     "Wave", "FFT_", "Peak", "Inha."
   };
   final static String[] Keynm = {  //Key名
    "A..", "B..","H..","C..","Cis","D..",
       "Es.","E..","F..","Fis","G..","Gis"
   };
   /**
    * Shown as combo entries; set_speed uses only the selected index, so index 0 gives a 100 ms
    * delay and index 9 gives 10 ms.
    */
   final static int[] Sped = {         //遅延速度
           0,1,2,3,4,5,6,7,8,9
  };
  /**
   * Exponents for the FFT length: set_nn makes NN = 2^NB, so 12 gives 4096 samples and 2048 bins.
   */
  final static int[] Spnm = {  //サンプリング数
           9,10,11,12,13,14
  };
  /**
   * False means CP's results no longer match the current settings; every view that needs peaks
   * calls calc_ first when it is false.
   */
  boolean CALC;
  /**
   * True once calcInharmo has run for the current KEY, ValIH and AutoSW; it is cleared wherever
   * these or the peaks change.
   */
  boolean IHsw;
  /**
   * GTsw is true while the text card is shown. Msw is toggled by clicks and enables hover tracking
   * in mouseMoved.
   */
  boolean GTsw, Msw, AutoSW, DragSW;
  boolean FftSW, WaveSW;
  /**
   * W and H are rewritten on each paint, and minmax_limit clamps mouse x against the last painted
   * W.
   */
  int W, H, H2, FNT=12, GRAP;
  int Splngf, Sph, WaveDataN, Cnt, Start;
  int Firstx, Lastx, Firstp, Lastp;
  int NB, NN, N2, Xby, Hsft, PeakLimit, MX, Cmax;
  int KEY, Level, ValIH, IHsave, LVsave, PKsave;
  int FftCnt, WaveCnt; 
  int Stime;
  double Wdf, Wdn, Wby, Yby, Wbase, Ybase, Ymax,
         CX, Vnum, Vsize, Dwave, Cby;
  int[] Wdat;
  String[] Filenm;
  String Error, Dirnm;
  AudioFormat AFormat;
  PaintGraph PG = new PaintGraph();
  WaveReader WR;
  CalcPitch CP;
  DecimalFormat df1, df2;
  Graphics gi;
  Image ig;
  Font Fnt, Fns;
  FontMetrics fm;
  private static JFrame Frame;
  
  public JP() { 
    buildLayout();
    BevelBorder border = new BevelBorder(BevelBorder.RAISED);
    setBorder(new TitledBorder(border, "JP"));
  }
  
  /**
   * The static Frame set here is the one write_filenm titles, so loading a file depends on the
   * panel having been shown through main.
   */
  public static void main(String[] args) {
   JP jp = new JP();
   Frame = new JFrame();
   Frame.getContentPane().add(jp);
   Frame.pack(); 
   Frame.setSize(500,420);
   Frame.setVisible(true); 
   Frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  }
  
  /**
   * Builds the controls. It ends with init_data, which needs scrKey, chDevid and the buttons to
   * exist already, so it must stay last.
   */
  public void buildLayout() {
   Fnt = new Font("SansSerif", Font.PLAIN, FNT);
   Fns = new Font("SansSerif", Font.PLAIN, FNT);
   setFont(Fnt);
   fm = getFontMetrics(Fnt);
   setLayout(new BorderLayout());
   df1 = new DecimalFormat("#0.0##");
   df2 = new DecimalFormat("#0.0#");
   // ****** south design ******
   JPanel panel = new JPanel();
   panel.setLayout(new GridLayout(3,1,0,0));
   add(panel, BorderLayout.SOUTH);
   JPanel panel1 = new JPanel();
   panel1.setLayout(new GridLayout(1,2,0,0));
   panel.add(panel1);
   // Created with an empty range; set_scrKey later gives it 0..KB, and set_scrWave gives scrWide
   // its range once a window is known.
   scrKey = new JScrollBar(Adjustable.HORIZONTAL, 0,0,0,0);
   scrKey.setBlockIncrement(2);
   scrKey.addAdjustmentListener(this);
   panel1.add(scrKey);
   panel1.add(new Label(": Key"));
   JPanel panel2 = new JPanel();
   panel2.setLayout(new GridLayout(1,2,0,0));
   panel.add(panel2);
   panel2.add(new Label("Wide :",Label.RIGHT));
   scrWide = new JScrollBar(Adjustable.HORIZONTAL,0,0,0,0);
   scrWide.addAdjustmentListener(this);
   panel2.add(scrWide);
   tfForm = new JTextField("", 20);
   tfForm.setFont(Fns);
   tfForm.setEditable(false);
   panel.add(tfForm);
   // ****** north design ******
   JPanel panel3 = new JPanel();
   panel3.setLayout(new GridLayout(2,1,0,0));
   add(panel3, BorderLayout.NORTH);
   JPanel panel4 = new JPanel();
   panel4.setLayout(new FlowLayout());
   panel3.add(panel4);
   tfA = new JTextField("", 28);
   tfA.setFont(Fns);
   tfA.setForeground(Color.blue);
   tfA.setEditable(false);
   panel4.add(tfA);
   panel4.add(new Label(""));
   jbLoad = new JButton("Load");
   jbLoad.addActionListener(this);
   panel4.add(jbLoad);
   JPanel panel5 = new JPanel();
   panel5.setLayout(new FlowLayout());
   panel3.add(panel5);
   btGO = new JButton(" GO ");
   btGO.addActionListener(this);
   panel5.add(btGO); 
   Integer[] ints = new Integer[Sped.length];  //speed
   for(int i=0;i<Sped.length;i++) {ints[i]=new Integer(Sped[i]);}
   chSpeed = new JComboBox(ints);
   // Selected before the listener is added, so no event fires here; init_data's Stime of 10
   // matches this last index, because 100 - 9*10 = 10.
   chSpeed.setSelectedItem(ints[Sped.length-1]);
   chSpeed.addActionListener(this);
   panel5.add(chSpeed);
   panel5.add(new Label( ":" ));
   NB = 12;
   Integer[] Nb = new Integer[Spnm.length]; //sampling
   for(int i=0;i<Spnm.length;i++) {Nb[i] = new Integer(Spnm[i]);}
   chSmpl = new JComboBox(Nb);
   // Nb[3] is 12, matching NB above; the listener is attached afterwards, so set_nn is not called
   // a second time here.
   chSmpl.setSelectedItem(Nb[3]);
   chSmpl.addActionListener(this);
   panel5.add(chSmpl);
   chDevid = new JComboBox(Dev);
   chDevid.addActionListener(this);
   panel5.add(chDevid);
   panel5.add(new Label(""));
   btCZ = new JButton("C/");
   btCZ.addActionListener(this);
   panel5.add(btCZ);
   btCX = new JButton("Cx");
   btCX.addActionListener(this);
   panel5.add(btCX);
   // ****** east design ******
   JPanel panel6 = new JPanel();
   panel6.setLayout(new GridLayout(1,2,0,0));
   add(panel6, BorderLayout.EAST);
   JPanel panel7 = new JPanel();
   panel7.setLayout(new GridLayout(1,1,0,0));
   panel6.add(panel7);
   // The slider spans 1..100 and starts at 10, the same as the initial Level; set_scrollbar
   // reassigns its range whenever the view changes.
   scrVert = new JSlider(SwingConstants.VERTICAL, 1,100, 10);
   scrVert.setPaintTicks(true);
   scrVert.setPaintLabels(false);
   scrVert.setMajorTickSpacing(10);
   scrVert.addChangeListener(this);
   panel7.add(scrVert);
   JPanel panel8 = new JPanel();
   panel8.setLayout(new GridLayout(5,1,0,0));
   panel6.add(panel8);
   btP = new JButton("+");
   btP.addActionListener(this);
   panel8.add(btP);
   btM = new JButton("-");
   btM.addActionListener(this);
   panel8.add(btM);
   panel8.add(new Label("")); //dummy
   btN = new JButton("<");
   btN.addActionListener(this);
   panel8.add(btN);
   btW = new JButton(">");
   btW.addActionListener(this);
   panel8.add(btW);
   // ****** west design ******
   JPanel panel9 = new JPanel();
   // Two extra rows hold the Grap. and Auto. buttons below the view buttons.
   panel9.setLayout(new GridLayout(Graps.length + 2,1,0,0));
   add(panel9, BorderLayout.WEST);
   btGrap = new JButton[Graps.length];
   for(int i=0; i<Graps.length; i++){
     btGrap[i] = new JButton(Graps[i]); 
     btGrap[i].addActionListener(this);  
     panel9.add(btGrap[i]);
   }
   btTX = new JButton("Grap.");
   btTX.addActionListener(this);   
   panel9.add(btTX);
   btAuto = new JButton("Auto.");
   btAuto.addActionListener(this);        
   panel9.add(btAuto);
   // ****** Card design1 ******
   Deck = new JPanel();
   Card = new CardLayout();
   Deck.setLayout(Card);
   // The graph card is added first, so it is shown first; set_grap alternates between the two
   // cards with Card.next.
   JScrollPane pane = new JScrollPane(PG);
   Deck.add(pane, "graph");
   // ****** Card design2 ******
   taA = new JTextArea("");
   taA.setFont(Fns);
   taA.setEditable(false);
   JScrollPane pane1 = new JScrollPane(taA);
   Deck.add(pane1, "text");
   add(Deck, BorderLayout.CENTER);
   // ****** mouse ******
   PG.addMouseListener(this); 
   PG.addMouseMotionListener(this);
   init_data();
  }
  
  /**
   * CP must be created before set_nn, which sends the sample size to it. enable_set runs while
   * Wdat is still null, so GO starts disabled.
   */
  public void init_data() {
    Xby = 2;
    Ybase = 6.103701895199438e-07;
    // A full-scale sample of 32767 then maps to exactly H2 pixels, because Wby = H2 * Wbase.
    Wbase = 1/SMaxVal;
    Cby = 1.0;
    CX = 50;
    Cmax = 50;//cent_max
    ValIH = 30;
    Level = 10;
    KEY = 48;
    Stime = 10;
    Error = "";
    CP = new CalcPitch();
    set_nn();
    set_scrKey();
    enable_set();
  }
 
  public void read_file() {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
    read_data();
    // A null Error means the read worked. On failure Cnt=0 and Wdat is null, so isNoWave() stays
    // true and GO stays disabled.
    if(Error == null) {
      Start = 0;
      // The view starts as the whole file: Start 0 with Cnt covering all samples.
      Cnt = WaveDataN;
      averge();//平均化
      // Half the sampling rate, the highest frequency the FFT can show; for example 44100 gives
      // 22050.
      Sph=Splngf/2;
      Ymax = 0.0;
      CP.initPitch(Wdat,Splngf,NN,get_devid(),Cnt,Start,
              PG.calc_level(),Cmax);
      CP.reset_peak();
      set_devid();
    }else{Cnt = 0;}
    IHsw = false;
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }
  
  /**
   * Removes the DC offset by subtracting the mean from every sample. The compound assignment
   * truncates each result back to int; samples 10 and 12 give a mean of 11 and become -1 and 1.
   */
  public void averge() {
       double av = 0.0;
       for(int i=0; i<WaveDataN; i++){av += (double)Wdat[i];}
       av /= WaveDataN;//平均値
       for(int i=0; i<WaveDataN; i++){
         Wdat[i] -= av;
   } 
  }
  
  /**
   * Constructing WaveReader performs the read; the format, rate and data are then fetched through
   * its static getters, and only when a file came back with no error.
   */
  public void read_data() {
    WR = new WaveReader();
    Error = WaveReader.getError();
    File file = WaveReader.getFile();
    if(file != null && Error==null) {
      AFormat = WaveReader.getFormat();
      Splngf = WaveReader.getSamplf();
      Wdat = WaveReader.getData();
      WaveDataN = Wdat.length; 
    }else{Wdat = null; WaveDataN = 0;}
    // Runs on failure too; write_format then shows the error text instead of the format.
    write_format(AFormat);
    write_filenm(file);
  }
  
  public void write_format(AudioFormat format) {
    tfForm.setText(Error == null?"" + format:"error:" + Error);
  }
  
  public void write_filenm(File file) {
    Frame.setTitle(Error == null && file != null?file.getName():"");
  }

  /**
   * Derives control states from whether a wave is loaded, whether a worker is running (xg), the
   * current view and text mode. In btP/btM the && binds tighter than ||, so only the FFT view
   * needs an idle worker; WAVE, CENT and INHA allow +/- during a run.
   */
  public void enable_set() { //グレア設定
  boolean wait = !isNoWave();
  btGO.setEnabled(wait);
  boolean xg = (thr == null);
  boolean gw = (GRAP == WAVE);
  boolean gf = (GRAP == FFT_);
  scrWide.setEnabled(wait && (gf || gw) && xg);
  boolean gi  = (GRAP == INHA);
  btCX.setEnabled(gi && xg);
  btCZ.setEnabled(gi && xg);
  //***
  boolean gtsw = ! GTsw;
  btW.setEnabled(wait && (xg || ! gw) && gtsw);
  btN.setEnabled(wait && (xg || ! gw) && gtsw);
  //***
  boolean gp = (GRAP == PEAK), gc = (GRAP == CENT); 
  scrKey.setEnabled(gp || gf || (gi && AutoSW));
  btP.setEnabled((gw||gc||gi||gf&&xg) && gtsw);
  btM.setEnabled((gw||gc||gi||gf&&xg) && gtsw);
  boolean gd = (GRAP == DIFF);
  scrVert.setEnabled((gp||gf||gd)&&xg);
  }
  
  /**
   * Recomputes NN and the bin count N2, resets the peak count filter so every pitch shows, and
   * pushes the new size and divider to CP.
   */
  public void set_nn() {
   NN = (int)Math.pow(2.0, (double)NB);
   N2 = NN / 2;
   PeakLimit = 0;
   CP.setSample(NN, get_devid());
   CP.reset_peak();
   set_devid();
  }
  
  /**
   * Syncs the scrollbar to Start/Cnt and passes the new sample window to CP; clearing CALC makes
   * the next paint or text view recompute.
   */
  public void set_count() {
   set_scrWave();
   if(CP != null) {
     CP.setWide(Start, Cnt);
     set_devid();
     CP.reset_peak();
   }
   CALC = false;
  }
  
  // ******************* mouse **************************
  public void mouseMoved(MouseEvent e) { //fft>peak,inha 
   if(! GTsw && Msw && GRAP != WAVE) {
     MX = e.getX();
     KEY = CP.ftok((double)MX/Wdf);
     IHsw = false;
     if(AutoSW) scrKey.setValue(KEY);
     PG.repaint();
   }
  }
  /**
   * In the wave view the press starts a sample-range selection. In the FFT view it starts a bin
   * selection and clears earlier marks. In the peak, inharmonic and cent views it toggles hover
   * tracking.
   */
  public void mousePressed(MouseEvent e) {
   if(! GTsw){
     int x = e.getX();
     switch(GRAP) {
       case WAVE: 
         Firstx = minmax_limit(x);
         CALC = false; break;
       case FFT_: 
         Firstp = get_fft_number(x);
         Lastp = Firstp; CP.resetPower();break; 
       case PEAK: case INHA:
       case CENT: Msw = ! Msw; MX = x; break;
       default: break;
     }
     PG.repaint();
   }
  }
  /**
   * A wave selection is kept only if it covers more than NN samples. With W=600 and Cnt=60000
   * (Dwave 0.01 px per sample), a 100 px drag is 10000 samples, which exceeds 4096, so the view
   * zooms. In the FFT view a click without a drag toggles hover instead.
   */
  public void mouseReleased(MouseEvent e) {
   switch(GRAP) {
     case WAVE: 
       DragSW = false;
       Lastx = minmax_limit(e.getX());
       if((int)Math.abs(get_LFD()) > NN){selected();}
       else DragSW = false;
       PG.repaint(); set_count(); break;
     case FFT_: 
       Lastp = get_fft_number(e.getX());
       // Firstp == Lastp means the mouse did not move between press and release.
       if(isFftNotDragged())Msw = ! Msw;
       select_power();
       // Bins Firstp up to Lastp - 1 are marked; an empty span clears all marks.
       if((Lastp - Firstp) < 1)reset_power();
       else set_power();
       PG.repaint(); break;
     default : break;
   }
  }
  
  public boolean isFftNotDragged() {
    return (Lastp == Firstp);
  }
  
  public void mouseDragged(MouseEvent e) {
   switch(GRAP) {
     case WAVE: 
       DragSW = true;
       Lastx = minmax_limit(e.getX());
       PG.repaint(); 
       break;
     case FFT_: 
       Lastp = get_fft_number(e.getX());
       PG.repaint(); break;
     default: break;
   }
  }
  public void mouseEntered(MouseEvent e) {} 
  public void mouseExited(MouseEvent e) {}
  public void mouseClicked(MouseEvent e) {}
  /**
   * Orders the bin span so set_power can loop upward whichever way the drag went.
   */
  public void select_power() {
    int temp;
    if(Lastp < Firstp){
      temp = Lastp; Lastp = Firstp; 
      Firstp = temp;
    } 
  }
  
  public void set_power() {
    for(int i=Firstp; i<Lastp; i++)CP.setPower(i);
  }
  
  public void reset_power() {CP.resetPower(); }
  
  /**
   * Wdn is pixels per bin, so x / Wdn is the bin under the pointer. Results above N2 become N2 - 1
   * and negatives become 0.
   */
  public int get_fft_number(int x) {
  int fp = (int)(x / Wdn);
     if(fp > N2) fp = N2-1;
     if(fp < 0) fp = 0;
     return fp;
  }
  
  /**
   * Keeps mouse positions inside the last painted width, because drags may run past the panel
   * edge.
   */
  public int minmax_limit(int x) {
   if(x > W) x = W-1;
   if(x < 0) x = 0;
   return x;   
  }
  
  /**
   * Firstx is a pixel within the current window, so Start advances relative to the current Start,
   * letting repeated selections zoom further in.
   */
  public void selected() {
    int temp;
     if(Lastx < Firstx) {
       temp = Lastx;
       Lastx = Firstx;
       Firstx = temp;
     }
   Start += (int)(Firstx / Dwave);
   Cnt = (int)get_LFD();
   set_count();
  }
  
  /**
   * Pixel distance converted to samples with the Dwave from the last wave paint. It is signed, so
   * callers take abs.
   */
  public double get_LFD() {return (double)(Lastx - Firstx) / Dwave;  }
  
  public void stateChanged(ChangeEvent event) { //**** slider ****
    // Values are copied only while the user drags; set_scrollbar's own setValue calls therefore
    // cannot overwrite Level, PeakLimit or ValIH.
    if(scrVert.getValueIsAdjusting()) {
      switch(GRAP) {
      case FFT_:
       Level = scrVert.getValue();
       // CP receives the threshold in power units, which calc_level derives from Level and the
       // current Yby.
       CP.setLevel(PG.calc_level());break;
      case PEAK: PeakLimit = scrVert.getValue();break;
      // INHA and DIFF share ValIH, in tenths.
      case INHA: case DIFF: ValIH = scrVert.getValue();break;
      default: break;
     }
    }
    disp_sw();
  }
 
public void adjustmentValueChanged(AdjustmentEvent e){// ** scrollbar **
  if(e.getSource() == scrWide) {
    // The scrollbar value is the first sample shown.
    Start = scrWide.getValue();
    set_count();
  }
  // The key bar is ignored in the wave view; any key change invalidates the inharmonicity result.
  if(e.getSource() == scrKey && GRAP != WAVE) {
    KEY = scrKey.getValue();
    IHsw = false;
  }
 disp_sw();
}

  public double getValueInh() {
    return (double)ValIH / 10.0;
  }
  
  /**
   * A single slider serves three settings. Each view gets its own range and gets back the value it
   * stored; views not listed keep the slider as it is.
   */
  public void set_scrollbar() {
   IHsave = ValIH;
   PKsave = PeakLimit;
   LVsave = Level; 
    switch(GRAP) {
      case FFT_:
        scrVert.setMinimum(1);
        scrVert.setMaximum(100);
        scrVert.setValue(LVsave);
        scrVert.setMajorTickSpacing(10);break;
      case PEAK:
        scrVert.setMinimum(0);
        // The peak count filter can range up to the number of frames CP reports.
        scrVert.setMaximum(CP.getFrame());
        scrVert.setValue(PKsave);
        scrVert.setMajorTickSpacing(2);break; 
      case DIFF: 
        scrVert.setMinimum(MinIH);
        // The range 10..70 gives getValueInh values of 1.0 to 7.0.
        scrVert.setMaximum(MaxIH);
        scrVert.setValue(IHsave);
        scrVert.setMajorTickSpacing(10);break;
      default: break;
     } 
  }
  
  public void set_scrWave() { // ***** スクロール設定 *****
    // The visible amount is Cnt, so the thumb shows the window as a share of the file; steps are
    // NN/2 and NN/10, which for 4096 are 2048 and 409.
    scrWide.setValues(Start, Cnt, 0, WaveDataN);
    scrWide.setBlockIncrement(NN/2);
    scrWide.setUnitIncrement(NN/10);
  }
  
  public void set_scrKey() {
    scrKey.setValues(KEY, 1, 0, KB);
    // One block step moves a full octave of 12 keys.
    scrKey.setBlockIncrement(Oct);
    scrKey.setUnitIncrement(1);
  }
  
  /**
   * Dispatches on the event source. Every path ends by refreshing the slider range, the enabled
   * states and the display.
   */
  public void actionPerformed(ActionEvent e) { // **** action event ****
    if(e.getSource() == jbLoad) read_file();
    else if(e.getSource() == btM) set_val(false);
    else if(e.getSource() == btP) set_val(true);
    else if(e.getSource() == btW) set_wide(false); 
    else if(e.getSource() == btN) set_wide(true);
    else if(e.getSource() == btGO) set_go();
    else if(e.getSource() == btGrap[WAVE]) {
      GRAP = WAVE; set_wave_button();}
    else if(e.getSource() == btGrap[FFT_]) {
      GRAP = FFT_; set_fft_button();}      
    else if(e.getSource() == btGrap[PEAK]) {
      // Pressing Peak again while already in PEAK switches to CENT, and the reverse; the INHA
      // button toggles with DIFF the same way.
      GRAP = GRAP==PEAK?CENT:PEAK; 
      set_peak_button();}
    else if(e.getSource() == btGrap[INHA]) {
      GRAP = GRAP==INHA?DIFF:INHA; 
      set_inha_button();}
    else if(e.getSource() == btTX) set_grap();
    else if(e.getSource() == btCX) cent_by(true);
    else if(e.getSource() == btCZ) cent_by(false);
    else if(e.getSource() == btAuto) set_auto();
    else if(e.getSource() == chSmpl) { //sampling
     Integer sn = (Integer) chSmpl.getSelectedItem();
      // The combo holds exponents, so picking 13 gives NN = 8192.
      NB = (int)sn;
      set_nn();}
    else if(e.getSource() == chDevid) set_devid();
    else if(e.getSource() == chSpeed) set_speed();
    set_scrollbar();
    enable_set();
    disp_sw();
  }
  
  /**
   * Only a second consecutive Wave press toggles WaveSW, which hides or shows the min/max labels.
   * Any other graph button resets the counter, so Wave, FFT, Wave does not toggle.
   */
  public void set_wave_button() {
    WaveCnt++;
    if(WaveCnt > 1){ 
      WaveSW = ! WaveSW;
      WaveCnt = 0;
    }
    resetFFT_button();
  }
  
  /**
   * Works the same way as set_wave_button; FftSW switches the spectrum between bars and a
   * polyline.
   */
  public void set_fft_button() {
    FftCnt++;
    if(FftCnt > 1){ 
      FftSW = ! FftSW;
      FftCnt = 0;
    }
    resetWave_button();
  }
  
 public void set_inha_button() {
   btGrap[INHA].setText(GRAP == INHA? "Inha." : "(diff)");
   resetFFT_button();
   resetWave_button();
 }
 
 public void set_peak_button() {
   btGrap[PEAK].setText(GRAP == PEAK? "Peak." : "(cent)");
   resetFFT_button();
   resetWave_button(); 
 } 
 
 public void resetFFT_button() { FftCnt = 0; }
 
 public void resetWave_button() { WaveCnt = 0; }
 
  /**
   * With exactly two cards, next alternates between graph and text, and GTsw tracks which one is
   * shown.
   */
  public void set_grap() {
   GTsw = ! GTsw;
   btTX.setText(GTsw ? "Text" : "Grap.");
   Card.next(Deck);
  }
  
  public boolean isNoWave(){//波形の返り値
    return Wdat == null;
  }
  
  /**
   * When idle this starts CP and a new worker. Otherwise it stops CP and clears thr, which run
   * reads once its loop ends.
   */
  public void set_go() { // **** スレッド操作 ****
    if(isNoWave()){return;}
    if(thr == null){ //スレッド実行
     CP.startRun();
     set_go_button(false);
     thr = new Thread(this);
     thr.start();//GO!
    }else{//stop
     CP.stop();
     set_go_button(true);
     thr = null;
    }
  }
  
  public void set_go_button(boolean go) {
      btGO.setText(go ? " GO " : "Stop");
  }
  
  public void set_auto() { //manual--auto
    AutoSW = ! AutoSW;
    btAuto.setText(AutoSW ? "Manu." : "Auto.");
    IHsw = false;
  }
 
  /**
   * Doubles or halves the cent range and wraps at the ends: 50, 100, 200, 400, then 800 exceeds
   * 400 and becomes 25. Halving 25 gives 12.5 and wraps to 400. The local Cmax hides the field.
   */
  public void cent_by(boolean flag) { // ** cent Excess cent_max **
    final double Cmin = 25, Cmax = 400;
      CX = flag? CX*2 : CX/2;
      if(CX > Cmax)CX = Cmin;
      else if(CX < Cmin)CX = Cmax;
  }
  
  /**
   * The meaning of + and - depends on the view: the wave vertical scale, the FFT scale in steps of
   * sqrt(2), CP's cent limit in the INHA view, or the cent offset factor in the CENT view.
   */
  public void set_val(boolean flag) {
    switch(GRAP) {
      case WAVE: Wbase = flag? Wbase*2 : Wbase/2;break;
      case FFT_: 
        double v = Math.sqrt(2.0); 
        Ybase = flag? Ybase*v : Ybase/v; //2→3db
        PG.set_Yby();
        // Ybase changes Yby, and so the power value that the drawn level line stands for; CP
        // therefore receives the recomputed level.
        CP.setLevel(PG.calc_level()); break;       
      case INHA: 
        final int 
            max=100, min=10, by=10;
        // The limit steps by 10 and wraps at the ends: 100 + 10 becomes 10, and 10 - 10 becomes
        // 100.
        Cmax = flag? Cmax + by : Cmax - by;
        if(Cmax > max){Cmax = min;
        }else if(Cmax < min){Cmax = max;}
        CP.setCmax(Cmax);
        IHsw = false; break;
      case CENT: Cby = flag? Cby*2 : Cby/2; break;
      default: break;
    }
  }
  
  /**
   * In the wave view, "<" halves Cnt and ">" doubles it, kept between NN and the file length. For
   * example, with 100000 samples, Start 80000 and Cnt 20000, widening gives 40000, and Start moves
   * back to 60000 so the window fits. In the other views Xby zooms the frequency axis from 1 to
   * 512.
   */
  public void set_wide(boolean flag) {//← →
    switch(GRAP) {
      case WAVE: 
        Cnt = flag? Cnt/2 : Cnt*2;
        if(Cnt < NN){Cnt = NN;
        }else if(Cnt > WaveDataN){Cnt = WaveDataN; Start = 0;}
        if(Start + Cnt > WaveDataN){Start = WaveDataN - Cnt;}
        set_count();break;
      case FFT_: case PEAK: case INHA: case CENT:
        final int min = 1, max = 512;
        Xby = flag? Xby/2 : Xby*2;
        if(Xby < min){Xby = min;
        }else if(Xby > max){Xby = max;}
        break;
      default: break;
    }
  }
  
  public void set_devid() {
    CP.setDevid(get_devid());
    CALC = false;
  }
  
  /**
   * Index 0 to 4 matches the 1/1 to 1/16 entries in Dev.
   */
  public int get_devid() {
    return chDevid.getSelectedIndex();
  }
  
  public void set_speed() { //遅延時間
    // Index 0 gives 100 ms and index 9 gives 10 ms.
    Stime = 100 - chSpeed.getSelectedIndex() * 10;
    CP.setStime(Stime); //ms
  }
  
  // **** スレッド ****
  public void run() {//回転
   Error = ""; CALC = false;
   setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
   run_set_enable(false);
   try{
     while(CP.isRun()) {        
       disp_sw();
       Thread.sleep(Stime);
     }    
   }catch(InterruptedException ie) {Error = "Run error.";
   }catch(Exception e) {
     Error = "run error";
     CP.stop();
     e.printStackTrace();
   }
   // thr is null when GO stopped this run, and then the cleanup below still runs.
   if(thr != null && thr != Thread.currentThread()) return; // the newer worker ends the run
   setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
   run_set_enable(true);
   set_go_button(true);
   if(thr == Thread.currentThread()) thr=null;
   disp_sw();
   Error = (CP.getError() == null)? Error : CP.getError();
   // The results shown at the end of the run are kept as current; only the inharmonicity is reset.
   CALC = true; //re_calc
   IHsw = false;
  }
  
  /**
   * Only drops the reference; the worker loop continues until CP.isRun() returns false.
   */
  public void stop() {if(thr != null) {thr=null;}}
  
  /**
   * Locks the controls that change CP's data while a run is in progress; enable_set recomputes
   * their states on the next action.
   */
  public void run_set_enable(boolean flag) { // **** 回転中設定 ****
    chDevid.setEnabled(flag);
    chSmpl.setEnabled(flag);
    scrWide.setEnabled(flag);
    scrVert.setEnabled(flag);
    btP.setEnabled(flag);
    btM.setEnabled(flag);
    btCX.setEnabled(flag);
    btCZ.setEnabled(flag);
    btN.setEnabled(flag);
    btW.setEnabled(flag);
  } 
 
  /*  **** peak start key *****  */ 
  public void calc_() {//peak start key
    CP.calc_one_time();
    CALC = true;
    IHsw = false;
  }
  
  /**
   * Writes the error first. The repaint paths then replace tfA's text through write_text, while
   * the text card keeps the error visible.
   */
  public void disp_sw() { // *** スイッチ設定 ***
    write_error();           
     if(GTsw) {re_write();
     }else{PG.repaint();}
  }
  
  public void write_error() {
    tfA.setText(Error == null ? "" : Error); 
  }
  
  /**
   * Up to three decimals with at least one, so 1.23456 gives "1.235" and 2 gives "2.0"; the float
   * cast rounds first.
   */
  public String dform(double d) { //%.3f
    return df1.format((float)d);
  }
  
  public String dform2(double d) { //%.2f
    return df2.format((float)d);
  }
  
  public void re_write() { // **** テキスト書き込み ****
    switch(GRAP) {
      case WAVE: write_wave(); break;
      case FFT_: write_peak(); break;
      case PEAK: write_pitch(); break;
      case INHA: write_partial(); break;
      case DIFF: write_diff(); break;
      case CENT: write_cent(); break;
      default: break;
    } 
  }
  
  public void write_wave() {
    StringBuffer sb = new StringBuffer(1024);
    sb.append("Audio_File_Format: \n");
    sb.append("-----------------------------------------------------\n");
    sb.append(AFormat);
    taA.setText(sb.toString());
  }
  
  public void write_peak() {
    if(isNoWave()){return;}
    StringBuffer buf = new StringBuffer(1024);
    if(! CALC) {
      calc_();}
   buf.append(loop_());
   buf.append(head_());
    for(int i=0; i<CP.getALsize(); i++) {
      buf.append(i+1+ ": ");
      buf.append(CP.getPeaksf(i) + "\n");
    }
   taA.setText(buf.toString());
  }
  
  public String loop_() {
    StringBuffer sb = new StringBuffer(256);
    sb.append("Count:[" + CP.getLoop() + "]/");
    sb.append(CP.getFrame() + "\n");
    return sb.toString();
  }
  
  /**
   * Data num compares the samples processed so far (loops times NN) with the window size Cnt.
   */
  public String head_() {
    StringBuffer sb = new StringBuffer(1024);
     sb.append("Sampling f." + Splngf);
     sb.append(": Data num." + CP.getLoop() * NN + "/" + Cnt);
     sb.append(": Sampl num." + NN +"\n");
      sb.append("#: [Hz] Key#:  peak>");
     sb.append( dform(PG.calc_level()) + "(max:");
     sb.append(dform(CP.getYmax()) + ")\n");
     sb.append("------------------------------------\n");
   return sb.toString();
  }
  
  public void write_pitch() {
    if(isNoWave()){return;}
    if(! CALC) {calc_();}
    StringBuffer buf = new StringBuffer(1024);
   buf.append("[" + PeakLimit + "]/");
   buf.append( CP.getFrame() + "\n");
   buf.append(  "#: Key#: count:  [Hz]" + "\n");
   buf.append(  "---------------------------" + "\n");
   // Null entries are skipped, and counts below PeakLimit are hidden.
   for(int i=0; i<CP.getPnum(); i++) {
     if(CP.getPitch(i) != null) {
     if(CP.getPitch(i).getPcount() < PeakLimit){continue;}
       buf.append(i+1+ ": ");
       buf.append(CP.getPitch(i) + "\n");
     }
   }
   taA.setText(buf.toString());
  }
  
  public void write_partial() { // --- 音 ---
    if(isNoWave()){return;}
    if(! CALC) {calc_();}
    // The costly inharmonicity calculation runs only once per change of key, limit or auto mode;
    // IHsw records that it is done.
    if(! IHsw) {CP.
      calcInharmo(KEY,getValueInh(),AutoSW);
      IHsw = true;
    }
    StringBuffer sbf = new StringBuffer(1024);
    String sbf2 = "-------------------------------------------------\n";
    sbf.append("P#: Key#[count]:  [Hz]: c.equal: c.pure: I.const.\n");
    sbf.append(sbf2);
    int ic = CP.getICount();
    if(ic > 0){ // *** 整合音
     for(int i=0; i<ic; i++) {sbf.append(write_inh(i));}
    }
    sbf.append(sbf2);
    sbf.append(" [" + get_ip(ic) + "]");
    taA.setText(sbf.toString());
  }
  
  /**
   * Multiples are stored from 0 and shown from 1; the fundamental (m == 0) has no inharmonicity
   * constant, so "---" is printed.
   */
  public String write_inh(int i) {
    StringBuffer sb = new StringBuffer(48);
    int m = CP.getMultiple(i).getMulti();
    sb.append(m+1 + ": ");
    sb.append(CP.getMultiple(i).getPitch() + ": ");
    sb.append(dform(CP.getECent(i)) +  ": ");
    sb.append(dform(CP.getICent(i)) +  ": ");
    sb.append(m == 0? "---" : dform(CP.getInharmo(i)));
    sb.append("\n");
    return sb.toString();
  }
  
  public void write_diff() {
    if(isNoWave()){return;}
    // Nothing is written until CP has produced difference sums.
    if(CP.getMinSum() == null){return;}
    StringBuffer sb = new StringBuffer(48);
    int cnt = CP.getSumCount();
    double[] mins = CP.getMinSum();
    double max = CP.getMaxSum();
    for(int i=0; i<cnt; i++) {
      sb.append(i + ": ");
      sb.append(dform(mins[i]) + "\n");
    }
    sb.append("-------------\n");
    sb.append("diff_max:" + dform(max));
    taA.setText(sb.toString());
  }
  
  /**
   * Lists harmonics when an inharmonicity result exists, and otherwise lists raw peaks.
   */
  public void write_cent() {
    if(isNoWave()){return;}
    int ic = CP.getICount();
    if(ic > 0){write_inha_cent(ic);
    }else{write_peak_cent();}
  }
  
  /**
   * getPeaksc is the frame of each peak, so a blank line separates frames. prec starts at 0, so
   * frame 0 gets no leading blank line.
   */
  public void write_peak_cent() {
    StringBuffer sbf = new StringBuffer(48);
    int prec = 0;
    sbf.append("key:[cent]..." + "\n");
    sbf.append("---------------------------" + "\n");
    for(int i=0; i<CP.getALsize(); i++) {
      int c = CP.getPeaksc(i); 
      if(c != prec){sbf.append("\n");}
      int k = CP.getPeaksk(i);
      double freq = CP.getPeaksf(i);
      double cc = CP.ftoc(k, freq);
      sbf.append(k + ":");
      sbf.append(dform(cc) + "\n");
      prec = c;
    }
    taA.setText(sbf.toString());
  }
  
  /**
   * NUMB2 stays false, so each row shows the multiple and its pitch. The row then gives, for each
   * peak at the harmonic's key, the cents from the key plus that multiple's getLadder offset.
   */
  public void write_inha_cent(int num) {
    StringBuffer sb = new StringBuffer(48);
    boolean NUMB2 = false;
    sb.append("#: Key[count]: [Hz]: [cent]..." + "\n");
    sb.append("------------------------------" + "\n");
    for(int i=0; i<num; i++) {
      int pkey = CP.getMultiple(i).getPkey();
      int mult = CP.getMultiple(i).getMulti();
      if(NUMB2) {
        sb.append(mult+1 + " ");
        sb.append(pkey+1 + " ");
      }else{
        sb.append(mult+1 + ": ");
        sb.append(CP.getMultiple(i).getPitch() + ": ");
      }
      for(int j=0; j<CP.getALsize(); j++) {//中心音
        int k = CP.getPeaksk(j);
        int c = CP.getPeaksc(j);
        if(k == pkey) {
          int key = CP.getMultiple(i).getKey();
          double freq = CP.getPeaksf(j);
          double cnt = CP.ftoc(key,freq) + 
                  CP.getLadder(mult);
          sb.append(dform(cnt) + " ");//中心音からのセント
         }
      }
      sb.append("\n");
    }
    taA.setText(sb.toString());
  }
  
  /**
   * A pitch estimate needs one harmonic; the inharmonicity and its extra value need at least two,
   * otherwise "..." is shown.
   */
  public String get_ip(int ic) {
    StringBuffer sb = new StringBuffer(40);
    if(ic > 0) {   // --- LSM ---
      sb.append("Pitch:" + dform(CP.getLsmA()));
    }
    if(ic > 1) {  
      sb.append(" Inharmo.:" + dform(CP.getLsmB()));
      sb.append(" (" + dform(CP.getLsmR()) + ")");
    }else{sb.append("...");
    }
    return sb.toString();
  }
  // ***********************  グラフ  ***********************************   
public class PaintGraph extends JPanel {
 
  final Color darkMagenta= new Color(180,0,150);
  final Color darkGreen = new Color(80,228,80);
  final Color darkBlue = new Color(80,80,228);
  final Color darkRed = new Color(230,30,30);
  final Color Violet = new Color(90,120,160);
  final Color Bar = new Color(64,128,255);
  
  public PaintGraph() { setBackground(Color.black); }
  
  /**
   * Geometry is recomputed on every paint and stored in JP's fields, and the mouse handlers read
   * it. Hsft leaves three text rows below the plot: H=400 gives 364. Wdf is pixels per Hz, Wdn
   * pixels per bin, and Vsize pixels per frame. Sph / Xby and N2 / Xby are integer divisions.
   */
  public void paintComponent(Graphics g) {
    Dimension d = getSize();
     W = d.width; 
     H = d.height; 
     Hsft = H - FNT * 3; 
     H2 = Hsft/2;
     set_Yby();
     Wby = H2 * Wbase;
     Wdf = (double) W / (Sph / Xby);
     Wdn = (double) W / (N2 / Xby);
     Vsize = (double)Hsft / (double)CP.getFrame();
    super.paintComponent(g);
    switch(GRAP) { //*** Graps ***
      case WAVE: disp_wave(g); break;
      case FFT_: 
        disp_rule(g);
        disp_fft(g); break;
      case PEAK: 
        disp_rule(g);
        disp_peak(g); break;
      case INHA: 
        disp_rule(g);
        disp_pitch(g); 
        disp_inhar(g); break;
      case CENT: 
        disp_rule(g);
        disp_cent(g); break;
      case DIFF: 
        disp_minsum(g); break; 
      default: break;
    }
  }
  
  public void set_Yby() {
     Yby = Hsft * Ybase; 
  }
  
  /**
   * Marks the chosen key below the axis at its nominal frequency, one bin wide.
   */
  public void disp_key(Graphics g) {  // key cursor
     int f = get_key(); 
     g.setColor(Color.red);
     g.fillRect((int)(CP.getFreq(f) *Wdf),
             Hsft, (int)(Wdn + 1), 4);
  }
  
  /**
   * In auto mode the user's KEY is used, otherwise the fundamental found by CP.
   */
  public int get_key() {
    return AutoSW? KEY : CP.getFundKey();
  }
  
  /**
   * Draws Cnt samples from Start as a polyline and tracks their extremes. With no file Cnt is 0,
   * so Wdat is never read. Dwave is set here and later used by the selection handlers.
   */
  public void disp_wave(Graphics g) { // ---- wave ----
    int mxl = Integer.MIN_VALUE, mnl = Integer.MAX_VALUE;
    int yx =0, y1, y2 = 0;
    g.setColor(Color.gray);
    g.drawLine(0,H2,W,H2);
    g.drawLine(0,Hsft,W,Hsft);
    Dwave = (double) W / (double)Cnt;
    g.setColor(Color.green);
    for(int j=0; j<Cnt; j++) {
      int i = Wdat[j + Start];
      int x1 = (int)(Dwave * j);
      y1 = (int)(H2 - i * Wby);
    if(j==0) {yx=x1; y2=y1;}
      g.drawLine(x1, y1, yx, y2);
      yx = x1; y2 = y1;
      mxl = Math.max(mxl, i);
      mnl = Math.min(mnl, i);
    }
    disp_time(g);
    disp_nn_wide(g); 
    if(! WaveSW)disp_wave_value(g,mnl,mxl);
    write_text(WAVE);
    if(DragSW)disp_cursor(g);
  }
  
  /**
   * Red means the selection is still too short (under NN samples) for mouseReleased to accept it.
   */
  public void disp_cursor(Graphics g) {
    if(Math.abs(get_LFD()) < NN){g.setColor(Color.red);
    }else{g.setColor(Bar);}
    g.drawLine(Firstx,0,Firstx,H);
    g.drawLine(Lastx,0,Lastx,H);
  }
  
  /**
   * The orange bar is NN samples wide and sits where CP's current loop falls among its frames.
   */
  public void disp_nn_wide(Graphics g) {
    final int h = 2;
    double dnn = (double)(NN) * Dwave;
    double Dwv = (double)W / (double)CP.getFrame();
    g.setColor(Color.orange);
    g.drawRect((int)(CP.getLoop() * Dwv),Hsft-1,(int)dnn,h);
  }
  
  /**
   * Labels are percentages of full scale: a peak of 16384 shows as 50.0.
   */
  public void disp_wave_value(Graphics g,int mnl,int mxl) {
    g.setColor(Color.lightGray);
    g.drawString(dform2(mxl*100/SMaxVal),1,(int)(H2 - mxl*Wby)); //max val
    g.drawString(dform2(mnl*100/SMaxVal),1,(int)(H2 - mnl*Wby + FNT)); //min val
    g.drawString("[%]",1,FNT);
  }
  
  /**
   * For Cnt=44100 at 44100 Hz the span is 1.0 s, get_tim gives 0.5, and ticks at 0, 0.5 and 1.0 s
   * are W/2 pixels apart.
   */
  public void disp_time(Graphics g) { //【波の時間】
   double range = (double)Cnt / (double)Splngf;//時間[sec]表示
    double v = get_tim(range);// 範囲を出す
    String st = "[sec] "; //時間[sec]表示
    g.setColor(Color.yellow);
    g.drawString(st, W - fm.stringWidth(st), H - FNT*2); 
     double vv = v / (range/(double)W); //目盛りを刻む
     int max = (int)(range / v);
      if(max > 0){
        int i=0, j=0, by=5;
        int yp = H-FNT;
        for(j=0;j<=max;j++) {
          i = (int)(vv * j);
          g.setColor(Color.gray);
          g.drawLine(i,Hsft,i,Hsft+by);
          g.setColor(Color.yellow);
          g.drawString(dform(j * v), i, yp);
        } 
      }
    }
  
  /**
   * Works like disp_time, but down the right edge over the height Hsft, using CP's divider time as
   * the span.
   */
  public void disp_vtime(Graphics g) { //【縦時間】
   double range = CP.getDevidTime();// 範囲を出す
   double v;
    v = get_tim(range);
    String st = "[sec] "; //時間[sec]表示
    g.setColor(Color.yellow);
    g.drawString(st, W - fm.stringWidth(st), H - FNT); //時間表示
    double vv = v / (range/(double)Hsft); //目盛りを刻む
    int max = (int)(range / v);
      if(max > 0){
        int i, j=0,
        xp = W-30, by=5;
        for(j=0; j<=max; j++) {
          i = (int)(vv * j);
          g.setColor(Color.gray);
          g.drawLine(W,i,W-by,i);
          g.setColor(Color.yellow);
          g.drawString(dform(j*v),xp,i+FNT);
        } 
      }
    }
  
    /**
     * Picks a tick step from the span so that only a few ticks appear: 2.9 s gives 0.5 s, and 59 s
     * gives 10 s.
     */
    public double get_tim(double v) {
    final double w = 0.01,// -0.1sec
            x = 0.05, // -0.3  
            y = 0.1,  // -1.0
	    z = 0.5,  // -3.0
            a = 5,    // -30.0  
            b = 10,   // -60.0 
			c = 60;
    double vx;
    if(v < 0.1){ vx = w;}         //0.01  
    else if(v < 0.3){ vx = x;}    //0.05  
    else if(v < 1.0){ vx = y;}    //0.1
    else if(v < 3.0){ vx = z;}    //0.5 
    else if(v < 10.0){ vx = 1.0;} //1.0  
    else if(v < 30.0){ vx = a;}   //5.0
    else if(v < 60.0){ vx = b;}   //10.0 sec 
	else vx = c;
    return vx;
   }
  
  /**
   * num depends on the view: a bin in FFT, a pitch index in PEAK, a harmonic count in INHA and a
   * sum count in DIFF. A negative value writes nothing.
   */
  public void  write_text(int num) {
   if(num < 0){return;}
   StringBuffer sb = new StringBuffer(32);
   switch(GRAP) {
      case WAVE: 
         sb.append(Cnt + "/" + WaveDataN);
         sb.append(" [" + NN + "]:" + NB); break;
      case FFT_: 
         sb.append(dform((double)MX / Wdf) + "[Hz]:");
         sb.append(dform(CP.getPower(num)));
         sb.append(" (" + dform(calc_level()) + ")"); break;
      case PEAK: 
        sb.append(num+1 + ":");
        sb.append(CP.getPitch(num) + "[Hz]"); break;
      case INHA: 
        sb.append(get_keyname(get_key()) + " ");
        sb.append(get_ip(num)); break;
      case DIFF:
        if(CP.getMinSum() == null){return;}
        sb.append("max:" + dform(CP.getMaxSum()));
        sb.append(" inha.:" + dform(CP.getINH()));
        sb.append(" #:" + num); break;
      default: break;
    }
    tfA.setText(sb.toString());  
  }
   
  /**
   * The 12 names repeat by octave from A, so key 48 gives "49A..".
   */
  public String get_keyname(int k) {
    return k < 0 ? "": (k+1) +Keynm[k % Oct];
  }
  
  /**
   * Frequency axis ticks every 10 Hz. Longer ticks and kHz labels mark multiples of 10000, 5000
   * and 1000 Hz, and finer ticks are skipped when the span v is wide; a 10000 Hz tick is 20 px
   * long.
   */
  public void disp_rule(Graphics g) {
    final int n1=10, n2=20, n3=14, n4=17,  n5=11,
            n6=1000, n7=100, n8=8;
    int i=0,j=0;
    int v = Sph / Xby;
    for(j=0; j<=v; j=j+n1) {
    if(j % (n1*n6) == 0){i = n2; 
       if(v >= n1 * n6){disp_k(g,j,(int)(j*Wdf),H-FNT);}
    }else if(j % (n1*n6/2) == 0){i = n4;
       if(v >= n1*n6/2){disp_k(g,j,(int)(j*Wdf),H-FNT);}
    }else if(j % (n1*n6/10) == 0){i = n3;
       if(v < 12000){disp_k(g,j,(int)(j*Wdf),H-FNT);} 
    }else if(j % (n1*n7/2) == 0){
      if(v > 23000){continue;} i = n5;
    }else if(j % (n1*n7/10) == 0){
      if(v > 12000){continue;} i = n8;
    }else if(j % (n1*n7/20) == 0){
      if(v > 4000){continue;} i = 5;
    }else if(j % n1 == 0){
      if(v > 2000){continue;} i = 2;
    }else{continue;}
      int x = (int)(j*Wdf);
      g.setColor(Color.gray); 
      g.drawLine(x,Hsft,x,Hsft+i);
    }
    g.setColor(Color.gray);
    g.drawLine(0,Hsft,W,Hsft);
  }
  
  public void disp_k(Graphics g,int j,int x,int y) {
    g.setColor(Color.pink);
    g.drawString((j/1000) + "k" ,x, y);
  }
  
  public void disp_fft_cursor(Graphics g) {
    if(isFftNotDragged())return;
    int x1 = get_fft2freq(Firstp);
    int y1 = get_fft2freq(Lastp);
    g.setColor(Color.white);
    g.drawLine(x1,0,x1,H);
    g.drawLine(y1,0,y1,H);
  }
 
  public void disp_fft_max(Graphics g) {
    // getMaxf is a bin index, so it is scaled by pixels per bin.
    int maxf = (int)(Wdn * CP.getMaxf());
     g.setColor(Color.yellow); 
     g.fillRect(maxf,Hsft,
    (int)(Wdn+1), 6);
  }
  
  public int get_fft2freq(int freqN) {
    return (int)(freqN * Wdn);
  }
  
  /**
   * The magenta line is the level threshold. Only N2 / Xby bins are drawn. Colour priority is
   * selected white, then hovered pink (which also writes that bin's value), then the maximum in
   * yellow, then green.
   */
  public void disp_fft(Graphics g) { // --- ffts ---      
     disp_fft_memori(g);
     if(isNoWave()){return;}
     if(! CALC) {calc_();}
     int xx=0, yy=0;
     g.setColor(darkMagenta);
     final int Y = (int)(Hsft - rev_level());
     g.drawLine(0, Y, W, Y);
     int maxf = CP.getMaxf();
     for(int i=0; i < N2/Xby; i++) {
       int y = (int)(CP.getPower(i) * Yby);
       int x = (int)(i * Wdn);
       if(CP.isPower(i)) {
          g.setColor(Color.white);
       }else if(MX >= x && MX < x + Wdn) {
        write_text(i);
          g.setColor(Color.pink);
       }else if(i == maxf) {
          g.setColor(Color.yellow);
       }else{g.setColor(darkGreen);}
       if(i == 0){xx = x; yy = y;}
       if(FftSW) { 
         g.drawLine(xx, Hsft - yy, x, Hsft - y);
       }else{
         g.drawRect(x, Hsft - y, (int)Wdn, y);
       }
       xx = x; yy = y;    
     }
       disp_key(g);
       disp_fft_cursor(g);
       disp_fft_max(g);
   }
  
    public void disp_fft_memori(Graphics g) { // ------ 縦目盛り -------
    int by = 10;
    int mh = fm.stringWidth(by+"");
    double vy = (double)Hsft/(double)by;
    for(int j=1; j<=by; j++) {
      int k = (int)(Hsft - vy*j);
       g.setColor(darkBlue); 
       g.drawLine(0, k, W, k);
       g.setColor(darkRed);
      g.drawString("" + j, W - mh, k + FNT);
    } 
  }
  
  /**
   * Level is a percentage of the plot height: Hsft=300 with Level 10 gives 30 px. calc_level
   * divides by Yby to turn those pixels back into power units.
   */
  public double rev_level() { 
   return (double) Hsft * (double) Level / 100;
  }
  
  public int calc_level() {
    return (int)(rev_level() / Yby);
    } 
  
  /**
   * The scan stops at the first null pitch and keeps the last match for KEY, or -1 if there is
   * none.
   */
  public int search_pkdata() {
    int s = -1;
   int p = CP.getPnum();
   for(int i=0; i<p && CP.getPitch(i)!=null; i++) {
      if(KEY == CP.getPitch(i).getPkey())s = i;
   }
   write_text(s);
   return s;
  }
 
  /**
   * Each peak is drawn as a box at its frequency on x and its frame on y; peaks of the pitch
   * matching KEY turn pink.
   */
  public void disp_peak(Graphics g) { // --- PEAKS > Pitch ---      
    disp_devid(g);// 目盛り
    if(isNoWave()){return;}
    if(! CALC) {calc_();}
    int sp=-1, id=search_pkdata();
    if(id >= 0){
      sp = CP.getPitch(id).getPkey();
    } 
    for(int i=0; i<CP.getALsize(); i++) {// 四角表示
      int y = (int)(Vsize * CP.getPeaksc(i));
      int k = CP.getPeaksk(i);
      g.setColor(sp >= 0 && k == sp? Color.pink : darkGreen);
      g.drawRect((int)(CP.getPeaksf(i) * Wdf),
                 y, (int)(Wdn+1), (int)Vsize);
    }
    disp_vtime(g);
    disp_key(g);
    disp_fft_max(g);
   }
  
   /**
    * Bar height is the pitch's frame count times Vsize, so a pitch found in every frame reaches
    * the full plot height.
    */
   public void disp_pitch(Graphics g) { //打楽器用
   if(isNoWave()) {return;}
   if(! CALC) {calc_();}
   g.setColor(Violet);
   for(int i=0; i<CP.getPnum(); i++) {
      if(CP.getPitch(i) != null) {
         double h = CP.getPitch(i).getPcount() * Vsize;
         g.drawRect((int)(CP.getPitch(i).getPfreq() * Wdf),
                    (int)(Hsft - h), (int)(Wdn+1), (int)h);
      }
   }
   disp_key(g);
   disp_fft_max(g);
  }
  
  public void disp_devid(Graphics g) {// devider
   g.setColor(Color.gray);
   for(int i=0; i<=CP.getFrame(); i++) {
      int y = (int)(Vsize * i);
      g.drawLine(0, y, 5, y);
   }
  }
   
  /**
   * m is pixels per cent around the centre line: h2=150 with CX=50 gives 3 px per cent. Harmonics
   * are plotted by frequency and cent deviation, and the fitted curve is drawn up to the last
   * multiple.
   */
  public void disp_inhar(Graphics g) {//非整合音
   int h2 = Hsft / 2;
   double m=(h2 / CX);
    cent_rule(g, h2, m);
    if(isNoWave()) {return;}
      disp_devid(g); 
     if(! CALC) {calc_();}
    if(! IHsw) {CP.
      calcInharmo(KEY,getValueInh(),AutoSW);
      IHsw = true;
    }
    int px2=0, py2=0;
     int ic = CP.getICount();
     if(ic > 0) {
       disp_lsm(g, h2, CP.getMultiple(ic-1).getMulti(), m);
       int w = (int)(Wdn + 1), hh = 2;
       g.setColor(darkBlue);
       for(int i=0; i<ic; i++) {
     int x = (int)(CP.getMultiple(i).getPfreq() * Wdf);
         int y = (int)(CP.getICent(i) * m);
         if(i==0){px2 = x; py2 = y;}
         g.setColor(darkBlue);
         g.drawLine((int)(px2 + Wdn), h2 - py2, x, h2 - y);
         g.setColor(Color.magenta);
         g.fillRect(x, h2 - y - hh, w, hh * 2);
         px2 = x; py2 = y;  
       }
     } 
    write_text(ic);
   }
   
  /**
   * Traces CP.calcLSM for multiples 1 to len+1 at the frequencies getIfreq gives for the current
   * key's fundamental.
   */
  public void disp_lsm(Graphics g,int h2,int len,double m) {
    int px2=0, py2=0, f;
    int k = get_key(); 
    double f0 = CP.getFreq(k);
    g.setColor(Color.gray);
    for(int i=0; i<len+1; i++){
     f = i+1;
     int x = (int)(CP.getIfreq(f0,f) * Wdf); 
      int y = (int)(CP.calcLSM(f) * m);
     if(i==0){px2 = x; py2 = y;}   
      g.drawLine(px2, h2-py2, x, h2-y);
      px2 = x; py2 = y;  
    }
  }
  
  /**
   * The x axis runs from getStartIH to ValIH in hundredths: a start of 1.0 and ValIH 30 give imn
   * 10 and imax 200 points across W. Heights are scaled to the largest sum.
   */
  public void disp_minsum(Graphics g) {
    if(isNoWave())return;
    int imn = (int)(CP.getStartIH() * 10);
    diff_rule(g,imn);
    if(CP.getMinSum() == null)return;
     int cnt = CP.getSumCount();
     double[] mins = CP.getMinSum();
     double max = CP.getMaxSum();
     int  imax = (-imn + ValIH) * 10;
     int px2=0, py2=0;
     double wb = (double)W / (double)imax;
     double hb = (double)Hsft / max; 
     g.setColor(Color.lightGray);
     for(int i=0; i<imax; i++) {
         int x = (int)(i * wb);
         if(i <= cnt){
         int y = (int)(Hsft - mins[i] * hb);
         if(i==0){px2 = x; py2 = y;}    
         g.drawLine(px2, py2, x, y);
         px2 = x; py2 = y; 
       }
    }
    disp_maxsum(g, max);
    write_text(cnt);
  }
  
  public void disp_maxsum(Graphics g,double max) {
    String s = "max:" + dform(max);
    g.setColor(Color.red);
    g.drawString(s, W - fm.stringWidth(s), FNT);
  }
  
  /**
   * Ticks every 0.1 on the same span as disp_minsum; whole numbers get labels and halves get
   * medium ticks.
   */
  public void diff_rule(Graphics g,int imn) {
    int l, n=0;
    g.setColor(Color.gray);
    g.drawLine(0,Hsft,W,Hsft);
    double wb = (double)W / (double)(ValIH - imn);
    for(int i=imn; i<ValIH; i++) {
        int x = (int)(wb * n++);
        if(i % 10 == 0){
         l =12;
         g.setColor(Color.pink);
         g.drawString(dform((double)i/10),x,H-FNT);
       }else if(i % 5 == 0){l = 8;
       }else{l = 6;}
         g.setColor(Color.gray);
         g.drawLine(x,Hsft,x,Hsft+l);
     }
   }
 
  /**
   * Ticks every 10 cents up to ±CX, labels at ±CX, and the field Cmax shown as the current limit.
   */
  public void cent_rule(Graphics g,int h2,double m) {
    g.setColor(Color.darkGray);
    g.drawLine(0,h2,W-1,h2);
    g.setColor(Color.lightGray);
    for(int i=1; i<CX/10; i++) {
      double dm = m * i * 10;
      int y3 = (int)(h2 - dm);
      int y4 = (int)(h2 + dm);
      g.drawLine(W-10,y3,W-1,y3);
      g.drawLine(W-10,y4,W-1,y4);
    }
    int h3 = (int)(CX * m);
    int x3 = W - fm.stringWidth("" + CX);
    String mCX = "-" + CX;
    int x4 = W - fm.stringWidth(mCX);
    g.setColor(Color.orange);
    g.drawString(CX + "", x3, h2-h3+FNT);
      g.drawString(mCX, x4, h2+h3);
    g.setColor(Color.yellow);
      g.drawString("<" + Cmax + "", W - 100, h2-h3+FNT);
  }
  
  public void disp_cent(Graphics g) {
    if(isNoWave()){return;}
     if(! CALC) {
       calc_();}
    int ic = CP.getICount();
    if(ic > 0) {
      disp_inha_cent(g,ic);
    }else{disp_peak_cent(g);}
    disp_key(g);
  }  
 
  /**
   * A grey box marks each key's nominal frequency. The oval sits cents * Cby pixels to the side of
   * it, and its height is capped at its width.
   */
  public void disp_peak_cent(Graphics g) { //ベースリスト
    disp_cent_momori(g);
    int w2 = (int)(Wdn + 1);
    int hv = (int)Vsize;
    int h = hv; if(h > w2){h = w2;}
    int id = search_pkdata();
    int sp = -1;
    if(id >= 0){
      sp = CP.getPitch(id).getPkey();
    }
    for(int i=0; i<CP.getALsize(); i++) {
      int y = (int)(Vsize * CP.getPeaksc(i));
      int k = CP.getPeaksk(i);
      double F = CP.getPeaksf(i);
      double cc = CP.ftoc(k,F); //0セント原点
      double pk = CP.getFreq(k);
      double p = pk * Wdf;
      g.setColor(Color.gray);
      g.drawRect((int)p, y, w2, hv);
        if(sp >= 0 && k == sp) {
         g.setColor(Color.cyan);
       }else{g.setColor(Color.yellow);}
       g.drawOval((int)(p + cc * Cby), y, w2, h);
    }
  }
  
  /**
   * Works like disp_peak_cent, but only for peaks at each harmonic's key, with the cents offset by
   * that multiple's getLadder value.
   */
  public void disp_inha_cent(Graphics g,int num) { //倍音リスト
    disp_cent_momori(g);
    int w2 = (int)(Wdn + 1);
    int hv = (int)Vsize;
    int h = hv; if(h > w2){h = w2;}
    int id = search_pkdata();
    int sp = -1;
    if(id >= 0){
      sp = CP.getPitch(id).getPkey();
    }
    for(int i=0; i<num; i++) {
      int pk = CP.getMultiple(i).getPkey();
      for(int j=0; j<CP.getALsize(); j++) {//中心音
        int k = CP.getPeaksk(j);
        int c = CP.getPeaksc(j); 
        int y = (int)(Vsize * c);
        if(k == pk) {
          double x = CP.getFreq(pk) * Wdf;
          g.setColor(Color.gray);
          g.drawRect((int)x, y, w2, hv);
          int key = CP.getMultiple(i).getKey();
          int m = CP.getMultiple(i).getMulti();
          double f = CP.getPeaksf(j);
          double xx = CP.ftoc(key,f)+CP.getLadder(m);
          if(sp >= 0 && pk == sp){
            g.setColor(Color.cyan);
          }else{g.setColor(Color.magenta);}
          g.drawOval((int)(x + xx * Cby), y, w2, h);
        }
      }
     }
     disp_vtime(g);
   }
   
  /**
   * The label gives the cents spanned by one tenth of the width: W=600 with Cby=1 gives 60.
   */
  public void disp_cent_momori(Graphics g) {
    int h = 8, max = 10; // --- 目盛り ---
    double dx = (double)W / (double)max;
    String s = "|<" + (int)(W / Cby / max) + ">|";
    g.setColor(Color.red);
    g.drawString(s, 1, H - FNT);
    g.setColor(Color.lightGray);
    for(int i=0; i<max; i++) {
      int x =(int)(dx * i);
      g.drawLine(x, Hsft, x, Hsft - h);
      }
    }
  }
}
