/*
 * Tests SoundFreq as a window, as an applet and through main, by clicking its buttons, typing into
 * its frequency field and pressing on its band graph, then reading its fields freq, lastnote and
 * tf2. Because appletMode and param0 are static, each helper sets them before a SoundFreq is
 * built, and the AfterEach hook disposes every frame. win builds a bare window, while startMain
 * builds a shown frame through main and returns its first content component. period checks the
 * written PCM by autocorrelation, and paint23 is checked through a DebugGraphics drawing log.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;
import javax.swing.DebugGraphics;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// Runs under a display (xvfb-run): a JApplet can't be created headless. No sound device is needed.
class SoundFreqTest {

  // As main joins it: appletMode 0 and param0 set before the constructor runs init.
  static SoundFreq win(int p) {
    SoundFreq.appletMode = 0;
    SoundFreq.param0 = p;
    return new SoundFreq("Win");
  }

  static SoundFreq startMain(String... args) {
    // An earlier win(1) may have left param0 at 1; main with no argument leaves it unchanged, so
    // it is reset here.
    SoundFreq.param0 = 0;
    SoundFreq.main(args);
    Frame[] frames = Frame.getFrames();
    // The newest frame is taken as the one main just opened.
    JFrame f = (JFrame)frames[frames.length-1];
    assertTrue(f.isShowing());
    assertTrue(f.getTitle().startsWith("SoundFreq  : "));
    return (SoundFreq)f.getContentPane().getComponent(0);
  }

  // The lag, in samples, at which the left channel of the PCM in out best repeats itself.
  static int period(SoundFreq sf) {
    // 17640 bytes are 4410 stereo frames of two 16-bit little-endian samples, so the left sample i
    // is the short made from b[4*i] (low byte) and b[4*i+1] (high byte).
    byte[] b = sf.out.toByteArray();
    assertEquals(17640, b.length);
    int best = 0;
    long bestDiff = Long.MAX_VALUE;
    // The farthest byte read is 4*(1999+199)+1 = 8793, inside the buffer; the strict test below
    // keeps the smallest lag on ties. The expected lags 100, 44 and 88 for 440, 1000 and 500 each
    // equal 44100 divided by the frequency, rounded down.
    for (int lag = 20; lag < 200; lag++) {
      long diff = 0;
      for (int i = 0; i < 2000; i++) {
        diff += Math.abs((short)(b[4*i+1] << 8 | b[4*i] & 0xff)
                         - (short)(b[4*(i+lag)+1] << 8 | b[4*(i+lag)] & 0xff));
      }
      if (diff < bestDiff) {
        bestDiff = diff;
        best = lag;
      }
    }
    return best;
  }

  static void sound(SoundFreq sf, String text) {
    sf.tf2.setText(text);
    sf.btn22b.doClick();
  }

  @AfterEach
  void closeFrames() {
    for (Frame f : Frame.getFrames()) f.dispose();
  }

  @Test
  void mainShowsTheWindowAndReadsParam0FromItsArgument() {
    assertFalse(startMain().rb1b.isEnabled());
    assertTrue(startMain("1").rb1b.isEnabled());
  }

  @Test
  void appletStartReadsParam0FromTheHost() {
    for (int p = 0; p <= 1; p++) {
      String value = "" + p;
      SoundFreq.appletMode = 1;
      SoundFreq sf = new SoundFreq();
      // The proxy answers getParameter("param0") with value, and every other call with null.
      sf.setStub((AppletStub)Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {AppletStub.class},
          (proxy, m, a) -> m.getName().equals("getParameter") && a[0].equals("param0") ? value : null));
      // No host runs here, so init is called by hand after the stub is set.
      sf.init();
      assertEquals(p == 1, sf.rb1b.isEnabled());
    }
  }

  @Test
  void pianoScaleNotePlaysMidiAndShowsNameAndNumber() {
    SoundFreq sf = win(0);
    // Column 2 gives note 60 and column 11 gives note 69, nine columns for nine semitones.
    sf.btn1[10][2].doClick();
    assertEquals(262, sf.freq);
    assertEquals(60, sf.lastnote);
    assertEquals("262", sf.tf2.getText());

    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // With LOG_OPTION set, DebugGraphics writes each drawing call, drawn strings included, to this
    // stream, so the test can search it for the note's name and number.
    DebugGraphics.setLogStream(new PrintStream(log));
    DebugGraphics g = new DebugGraphics(new BufferedImage(800, 60, BufferedImage.TYPE_INT_RGB).getGraphics());
    g.setDebugOptions(DebugGraphics.LOG_OPTION);
    sf.paint23(g);
    assertTrue(log.toString().contains("C4 ( "), log.toString());
    assertTrue(log.toString().contains("60\" at"), log.toString());

    // Where getSynthesizer() throws, the window is still built and the note is still shown.
    System.setProperty("javax.sound.midi.Synthesizer", NoSynthesizer.class.getName());
    try {
      sf = win(0);
    }
    finally {
      // The property is cleared in finally, so later windows get the default synthesizer even if
      // construction throws.
      System.clearProperty("javax.sound.midi.Synthesizer");
    }
    // 280 components in p12a show that the whole window was built although no synthesizer could be
    // had.
    assertEquals(280, sf.p12a.getComponentCount());
    sf.btn1[10][11].doClick();
    assertEquals(440, sf.freq);
    assertEquals(69, sf.lastnote);
  }

  // Registered in META-INF/services: while the property javax.sound.midi.Synthesizer names it,
  // MidiSystem.getSynthesizer() throws, as on a machine with no synthesizer to be had.
  public static class NoSynthesizer extends MidiDeviceProvider {
    public MidiDevice.Info[] getDeviceInfo() {
      boolean named = getClass().getName().equals(System.getProperty("javax.sound.midi.Synthesizer"));
      // The provider offers one device only while it is named; getDevice then refuses it.
      return new MidiDevice.Info[named ? 1 : 0];
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
      throw new IllegalArgumentException("no synthesizer");
    }
  }

  @Test
  void sawtoothScaleNoteWritesItsPeriod() {
    SoundFreq sf = win(0);
    sf.rb1a.doClick();
    sf.btn1[10][11].doClick();
    assertEquals(440, sf.freq);
    assertEquals(69, sf.lastnote);
    assertEquals(100, period(sf));
  }

  @Test
  void arbitraryFrequencyPlaysUnsnapped() {
    SoundFreq sf = win(0);
    sf.rb1a.doClick();
    sf.rb1b.doClick();
    sound(sf, "1000");
    assertEquals(1000, sf.freq);
    assertEquals(0, sf.lastnote);
    assertEquals(44, period(sf));

    // With param0 1 the piano timbre plays the table d at any frequency.
    sf = win(1);
    sf.rb1b.doClick();
    sound(sf, "500");
    assertEquals(500, sf.freq);
    assertEquals(0, sf.lastnote);
    assertEquals(88, period(sf));
  }

  @Test
  void pianoTimbreLimitsFrequencyChoiceOnlyWithParam0Zero() {
    SoundFreq sf = win(0);
    sf.rb1a.doClick();
    assertTrue(sf.rb1b.isEnabled());
    sf.rb1b.doClick();
    sf.rb0a.doClick();
    // With param0 0, clicking rb0a leaves rb0b selected and rb1b disabled; with param0 1 the same
    // clicks leave rb1b selected and enabled.
    assertTrue(sf.rb0b.isSelected());
    assertFalse(sf.rb1b.isEnabled());
    sf.rb1a.doClick();
    assertTrue(sf.rb1b.isEnabled());

    sf = win(1);
    sf.rb1a.doClick();
    sf.rb1b.doClick();
    sf.rb0a.doClick();
    assertTrue(sf.rb1b.isSelected());
    assertTrue(sf.rb1b.isEnabled());
  }

  @Test
  void typedFrequencySnapsToTheScale() {
    SoundFreq sf = win(0);
    sound(sf, "450");
    assertEquals(440, sf.freq);
    assertEquals(69, sf.lastnote);
    assertEquals("440", sf.tf2.getText());
    // Text that is not a number leaves freq at 440 and puts "440" back into the field.
    sound(sf, "la");
    assertEquals(440, sf.freq);
    assertEquals("440", sf.tf2.getText());
  }

  @Test
  void bandGraphPressPlaysItsFrequency() {
    // startMain is used so that p21 has a laid-out size in a shown frame.
    SoundFreq sf = startMain();
    sf.rb1a.doClick();
    sf.rb1b.doClick();
    int w = sf.p21.getWidth(), h = sf.p21.getHeight();
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    sf.p21.paint(img.getGraphics());
    // The bar spans 4/14 to 13/14 of the width; at width 700, ixb is 200 and wxb is 450, so the
    // press lands at x 425.
    int ixb = w*4/14, wxb = w*13/14 - ixb;
    press(sf, ixb + wxb/2, h*2/3);
    assertEquals(1000, sf.freq, 10);
    sf.p21.paint(img.getGraphics());
    // After the press, the pixel halfway down the bar at the pressed x is painted red.
    assertEquals(Color.RED.getRGB(), img.getRGB(ixb + wxb/2, h/3+2 + (h*2/3-4)/2 + 2));

    int played = sf.freq;
    // Presses left of the bar and above it at h/6 leave freq unchanged.
    press(sf, ixb - 5, h*2/3);
    press(sf, ixb + wxb/4, h/6);
    assertEquals(played, sf.freq);
  }

  static void press(SoundFreq sf, int x, int y) {
    sf.p21.dispatchEvent(new MouseEvent(sf.p21, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false));
  }

  @Test
  void getNoteRoundsToTheNearestNote() {
    SoundFreq sf = win(0);
    // Halfway in semitones between note 69 (440) and note 70 (about 466.2) lies about 452.9, so
    // 452 rounds down and 453 rounds up.
    int[][] cases = {{262, 60}, {452, 69}, {453, 70}};
    for (int[] c : cases) {
      sf.freq = c[0];
      assertEquals(c[1], sf.getNote(), "freq " + c[0]);
    }
  }
}
