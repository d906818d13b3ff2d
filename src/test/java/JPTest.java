/*
 * Drives JP's Swing window end to end: each test opens a fresh frame through JP.main, finds its
 * buttons by their labels, acts on it, and disposes it afterwards. Actions run on the event
 * dispatch thread through edt, so the test thread sees their effects once the call returns. WAV
 * inputs are written with javax.sound into a folder shared by the class, and expected values come
 * from CalcPitchTest's tone generator.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * JP as a user meets it, under a display: its window from JP.main, files picked in its chooser,
 * its buttons, slider, scrollbar and mouse.
 */
public class JPTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	JFrame frame;
	JP jp;
	AbstractButton load, go, wave, fft, peak, inha, text, auto;

	/**
	 * Runnable cannot throw checked exceptions; this lets a step's lambda do so.
	 */
	interface Step {
		void run() throws Exception;
	}

	/**
	 * invokeAndWait blocks until the step has run; a checked exception is wrapped so it leaves
	 * invokeAndWait as an InvocationTargetException and fails the test.
	 */
	static void edt(Step s) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				s.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Depth-first search in tree order, matching nested containers too; tests that take get(0)
	 * rely on that order.
	 */
	static <T extends Component> List<T> all(Container c, Class<T> k) {
		List<T> l = new ArrayList<>();
		for (Component x : c.getComponents()) {
			if (k.isInstance(x))
				l.add(k.cast(x));
			if (x instanceof Container)
				l.addAll(all((Container) x, k));
		}
		return l;
	}

	/**
	 * Labels must match exactly, spaces included, as in " GO ".
	 */
	AbstractButton button(String t) {
		for (AbstractButton b : all(jp, AbstractButton.class))
			if (b.getText().equals(t))
				return b;
		throw new AssertionError("no button " + t);
	}

	@Before
	public void start() throws Exception {
		// The windows open beforehand are noted so the new frame is the JFrame not among them; if
		// several are new, the last one found wins.
		List<Window> before = Arrays.asList(Window.getWindows());
		edt(() -> JP.main(new String[0]));
		for (Window w : Window.getWindows())
			if (!before.contains(w) && w instanceof JFrame)
				frame = (JFrame) w;
		// JP must be the first child of the content pane, or this cast fails.
		jp = (JP) frame.getContentPane().getComponent(0);
		load = button("Load");
		go = button(" GO ");
		wave = button("Wave");
		fft = button("FFT_");
		peak = button("Peak");
		inha = button("Inha.");
		text = button("Grap.");
		auto = button("Auto.");
	}

	@After
	public void close() throws Exception {
		edt(() -> frame.dispose());
	}

	/** Writes a WAV file of the given frames through javax.sound. */
	static File wav(String name, AudioFormat f, byte[] b) throws Exception {
		File file = new File(dir.getRoot(), name);
		// The frame count is the byte count over the frame size, so b must hold whole frames.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), f, b.length / f.getFrameSize()),
				AudioFileFormat.Type.WAVE, file);
		return file;
	}

	/** One second of CalcPitchTest's 220 Hz tone with inharmonicity 0.5, 16-bit mono, DC 500. */
	static File tone16() throws Exception {
		int[] w = CalcPitchTest.tone(220, 0.5, 8, 44100);
		byte[] b = new byte[w.length * 2];
		for (int i = 0; i < w.length; i++) {
			// Low byte first, matching the little-endian format below; the 500 offset lets the
			// load test check that the mean is taken out.
			b[2 * i] = (byte) (w[i] + 500);
			b[2 * i + 1] = (byte) ((w[i] + 500) >> 8);
		}
		return wav("tone16.wav", new AudioFormat(44100, 16, 1, true, false), b);
	}

	/** Clicks Load and picks the file in the chooser that opens. */
	void load(File f) throws Exception {
		// The click is posted without waiting, leaving the test thread free to look for the
		// chooser it opens.
		SwingUtilities.invokeLater(load::doClick);
		JFileChooser fc = null;
		// Polls every 50 ms, giving up after 200 tries, about ten seconds.
		for (int t = 0; fc == null; t++) {
			assertTrue("no file chooser", t < 200);
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w.isShowing() && !all(w, JFileChooser.class).isEmpty())
					fc = all(w, JFileChooser.class).get(0);
		}
		JFileChooser c = fc;
		edt(() -> {
			c.setSelectedFile(f);
			c.approveSelection();
		});
		// An empty step returns only after everything queued on the EDT before it has run.
		edt(() -> {});
	}

	void click(AbstractButton b) throws Exception {
		edt(b::doClick);
	}

	void paint() throws Exception {
		// Tests read jp.Dwave and jp.Wdn after this, so the panel is painted first.
		edt(() -> jp.PG.paintImmediately(jp.PG.getBounds()));
	}

	void mouse(int id, int x) throws Exception {
		// A button-1 event at (x, 20) with one click and no modifiers.
		edt(() -> jp.PG.dispatchEvent(new MouseEvent(jp.PG, id, 0, 0, x, 20, 1, false, MouseEvent.BUTTON1)));
	}

	void drag(int x1, int x2) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, x1);
		mouse(MouseEvent.MOUSE_DRAGGED, x2);
		mouse(MouseEvent.MOUSE_RELEASED, x2);
	}

	String bottomLine() {
		List<JTextField> f = all(jp, JTextField.class);
		// The first text field in tree order is the status line the tests compare.
		return f.get(0).getText();
	}

	@Test
	public void startsWithItsPanelAndGoDisabled() {
		assertNotNull(jp.CP);
		assertNull(jp.Wdat);
		assertFalse(go.isEnabled());
		assertTrue(load.isEnabled());
	}

	@Test
	public void loadsSixteenBitMonoAndEightBitStereo() throws Exception {
		load(tone16());
		assertEquals(44100, jp.WaveDataN);
		assertEquals(44100, jp.Splngf);
		assertEquals("tone16.wav", frame.getTitle());
		assertEquals("" + jp.AFormat, bottomLine());
		int[] w = CalcPitchTest.tone(220, 0.5, 8, 44100);
		double mean = Arrays.stream(w).average().getAsDouble();
		// The tone's own mean is subtracted, since the removed offset is 500 plus that mean; a
		// tolerance of 2 allows for rounding.
		for (int i = 0; i < 1000; i += 37)
			assertEquals(w[i] - mean, jp.Wdat[i], 2);
		assertTrue(go.isEnabled());

		// Left channel 128 + 100·sin, right channel silent at 0: one value a frame, the left.
		byte[] b = new byte[8000 * 2];
		int[] left = new int[8000];
		for (int i = 0; i < 8000; i++) {
			left[i] = (int) Math.round(100 * Math.sin(2 * Math.PI * 100 * i / 8000.0));
			// Unsigned 8-bit centres on 128, so a left value of 100 is stored as 228 and comes
			// back as 100 shifted up 8 bits, 25600; the right byte stays 0.
			b[2 * i] = (byte) (128 + left[i]);
		}
		load(wav("stereo8.wav", new AudioFormat(8000, 8, 2, false, false), b));
		assertEquals(8000, jp.WaveDataN);
		assertEquals(8000, jp.Splngf);
		assertEquals(2, jp.AFormat.getChannels());
		for (int i = 0; i < 8000; i += 101)
			assertEquals(left[i] * 256, jp.Wdat[i], 2);
	}

	@Test
	public void aFileThatIsNotAudioGivesAnErrorAndNoData() throws Exception {
		File x = new File(dir.getRoot(), "x.wav");
		java.nio.file.Files.write(x.toPath(), "not audio".getBytes());
		load(x);
		assertNull(jp.Wdat);
		assertTrue(bottomLine(), bottomLine().startsWith("error:"));
		assertFalse(go.isEnabled());
	}

	@Test
	public void waveDragAndArrowsAndScrollbarSetTheRange() throws Exception {
		load(tone16());
		paint();
		double d = jp.Dwave;
		drag(100, 200);
		// Press at 100 and release at 200 pixels give a start and a count of 100 pixels each, both
		// 100/Dwave samples.
		assertEquals((int) (100 / d), jp.Start);
		assertEquals((int) (100 / d), jp.Cnt);
		// A drag narrower than NN samples leaves the range alone.
		paint();
		int start = jp.Start, cnt = jp.Cnt;
		// This drag covers one sample fewer than NN, just under the minimum.
		drag(10, 10 + (int) (jp.NN * jp.Dwave) - 1);
		assertEquals(start, jp.Start);
		assertEquals(cnt, jp.Cnt);

		AbstractButton narrow = button("<"), wide = button(">");
		click(narrow);
		// Each "<" halves the count; six more clicks stop at NN, and six ">" widen back to all
		// 44100 samples from 0.
		assertEquals(cnt / 2, jp.Cnt);
		for (int i = 0; i < 6; i++)
			click(narrow);
		assertEquals(jp.NN, jp.Cnt);
		for (int i = 0; i < 6; i++)
			click(wide);
		assertEquals(44100, jp.Cnt);
		assertEquals(0, jp.Start);

		click(narrow);
		JScrollBar bar = null;
		// The bar whose maximum equals the sample count is taken as the one scrolling the range.
		for (JScrollBar s : all(jp, JScrollBar.class))
			if (s.getMaximum() == 44100)
				bar = s;
		JScrollBar wideBar = bar;
		edt(() -> wideBar.setValue(1000));
		assertEquals(1000, jp.Start);
	}

	@Test
	public void binsMarkedByAnFftDragAreLeftOutOfThePeakSearch() throws Exception {
		load(tone16());
		click(fft);
		paint();
		// Partial 2 lies at 440 Hz raised 0.5·2² = 2 cents; over the bin width 44100/4096 ≈ 10.77
		// Hz that is about bin 40.9, and the drag spans 3 bins below to 4 above it, in Wdn pixels
		// per bin.
		double f440 = 440 * Math.pow(2, 2 / 1200.0) / (44100.0 / 4096);
		drag((int) ((f440 - 3) * jp.Wdn) + 1, (int) ((f440 + 4) * jp.Wdn) + 1);
		assertTrue(jp.CP.isPower((int) f440));
		edt(jp::calc_);
		for (int i = 0; i < jp.CP.getALsize(); i++)
			assertNotEquals(441, jp.CP.getPeaksf(i), 20);
		assertEquals(220, jp.CP.getPeaksf(0), 2);
	}

	@Test
	public void goRunsEveryFrameAndStopEndsIt() throws Exception {
		load(tone16());
		click(go);
		assertEquals("Stop", go.getText());
		// Waits up to 200 × 20 ms for both the run to end and the label to return.
		for (int t = 0; jp.CP.isRun() || !go.getText().equals(" GO "); t++) {
			assertTrue("GO did not end", t < 200);
			Thread.sleep(20);
		}
		assertEquals(10, jp.CP.getFrame());
		assertEquals(10, jp.CP.getPitch(0).getPcount());

		// Speed 0 waits 100 ms a frame.
		JComboBox<?> speed = all(jp, JComboBox.class).get(0);
		// The first speed entry is the slowest; stopping after about 100 ms leaves fewer than the
		// ten frames of a full run.
		edt(() -> speed.setSelectedIndex(0));
		click(go);
		Thread.sleep(100);
		click(go);
		assertEquals(" GO ", go.getText());
		CalcPitchTest.waitEnd(jp.CP);
		assertTrue(jp.CP.getPitch(0).getPcount() < 10);
	}

	@Test
	public void inhaFindsTheToneAndCmaxWrapsWithinTenToHundred() throws Exception {
		load(tone16());
		click(inha);
		paint();
		assertEquals(0.5, jp.CP.getINH(), 0.011);
		// Key 36 is the 220 Hz fundamental, shown as "37A..".
		assertEquals(36, jp.PG.get_key());
		AbstractButton plus = button("+"), minus = button("-");
		// At 100 one more "+" wraps to 10, and "-" from 10 wraps back to 100.
		for (int i = 0; i < 5; i++)
			click(plus);
		assertEquals(100, jp.Cmax);
		click(plus);
		assertEquals(10, jp.Cmax);
		click(minus);
		assertEquals(100, jp.Cmax);
	}

	@Test
	public void diffSliderAtItsTopSweepsToMaxIH() throws Exception {
		load(tone16());
		click(inha);
		// The second click switches the view to diff mode, labelled "(diff)".
		click(inha);
		assertEquals("(diff)", inha.getText());
		JSlider s = all(jp, JSlider.class).get(0);
		edt(() -> {
			s.setValueIsAdjusting(true);
			s.setValue(s.getMaximum());
		});
		// The slider's top gives 70, which yields the 710 sums that CalcPitchTest's 7.0 sweep
		// gives.
		assertEquals(70, jp.ValIH);
		click(inha);
		click(auto);
		click(auto);
		paint();
		assertEquals(710, jp.CP.getSumCount());
		assertEquals(0.5, jp.CP.getINH(), 0.011);
	}

	@Test
	public void textViewsListWhatTheGraphsDraw() throws Exception {
		load(tone16());
		click(text);
		JTextArea ta = all(jp, JTextArea.class).get(0);
		assertTrue(ta.getText().contains("" + jp.AFormat));
		click(fft);
		assertTrue(ta.getText().contains(jp.CP.getALsize() + ": " + jp.CP.getPeaksf(jp.CP.getALsize() - 1)));
		click(peak);
		assertTrue(ta.getText().contains("1: " + jp.CP.getPitch(0)));
		assertTrue(ta.getText().contains("37A..[1]: 220."));
		click(inha);
		// Partial 8 lies at 1760 Hz raised 0.5·64 = 32 cents, about 1792.8 Hz, on key 72, shown as
		// "73A..".
		assertTrue(ta.getText(), ta.getText().contains("8: 73A..[1]: 1792."));
		assertTrue(ta.getText().contains("Inharmo.:0.5"));
		click(inha);
		assertTrue(ta.getText().contains("diff_max:"));
		assertTrue(ta.getText().contains("60: " + jp.dform(jp.CP.getMinSum()[60]) + "\n"));
		click(peak);
		// Two more Peak clicks bring back the pitch table with its header.
		click(peak);
		assertTrue(ta.getText(), ta.getText().contains("#: Key[count]: [Hz]: [cent]"));
		assertTrue(ta.getText().contains("1: 37A..[1]: 220."));
	}
}
