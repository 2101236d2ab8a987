/*
 * Plays a tone at a chosen frequency and shows it on a log-scale graph and a status line. A note
 * can be picked from a grid of note buttons, by clicking the frequency graph, or by typing a Hz
 * value, and each path sets freq and calls playSound. playSound uses the MIDI synthesizer on
 * channel 0 when the piano waveform and scale-only options are both selected. Otherwise
 * soundRecord builds one second of 16-bit PCM into iStream through makeAudioData, and soundPlay
 * then writes part of that stream to a SourceDataLine, so soundRecord must run first. freq,
 * lastnote, aFormat, iStream, out and buf are shared fields that these methods overwrite on every
 * call.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;


public class SoundFreq extends JApplet {
  
    /**
     * Appended to the window title when started through main.
     */
    static String version = "[Ver 1.1]";
  
    /**
     * main sets this to 0, so init reads param0 from the applet parameter only when running as an
     * applet.
     */
    static int appletMode = 1;
  
    SoundFreq pf = this;
  
    /**
     * When 0, the arbitrary-frequency option is disabled at startup and whenever the piano
     * waveform is chosen, so piano sound is always snapped to a scale note.
     */
    static int param0 = 0;
  
  
    /**
     * Note names indexed by pitch class, 0 = C through 11 = B; onmeiJ uses the same indexing.
     */
    String[] onmeiE = {"C", "C#", "D", "D#", "E", "F",
                       "F#", "G", "G#", "A", "A#", "B"};
    String[] onmeiJ = {"\u30c9", "\u30c9#", "\u30ec", "\u30ec#", "\u30df", "\uff8c\uff67",
                       "\uff8c\uff67#", "\u30bd", "\u30bd#", "\u30e9", "\u30e9#", "\u30b7"};
    Font font = new Font("Monospaced", Font.PLAIN, 10);

  
  JPanel p1 = new JPanel();
    JPanel p11 = new JPanel();
    JLabel lab11a = new JLabel("\u6ce2\u3000\u5f62\uff1a", JLabel.CENTER);
     JRadioButton rb0a = new JRadioButton("\u30d4\u30a2\u30ce\u306e\u97f3\u8272", true);
     JRadioButton rb1a = new JRadioButton("\u30ce\u30b3\u30ae\u30ea\u6ce2");
    JLabel lab11b = new JLabel("\u5468\u6ce2\u6570\uff1a", JLabel.CENTER);
       JRadioButton rb0b = new JRadioButton("\u97f3\u968e\u4e0a\u306e\u97f3\u306e\u307f", true);
       JRadioButton rb1b = new JRadioButton("\u4efb\u610f\u5468\u6ce2\u6570");
    
    JPanel p12 = new JPanel();
    JLabel lab12 = new JLabel("\u25c6 \u97f3\u540d\u3001\u30ce\u30fc\u30c8\uff03\u306b\u3088\u308b\u6307\u5b9a", JLabel.LEFT);
    JPanel p12a = new JPanel();
    /**
     * Rows 0 and 1 are header rows, and each octave 0..8 then takes a pair of rows (names, then
     * MIDI numbers). Columns 0 and 1 are labels and columns 2..13 are the 12 pitch classes.
     */
    JButton[][] btn1 = new JButton[20][14];
    
  JPanel p2 = new JPanel();
    JPanel p21 = new JPanel();
  /**
   * Written by both p21 and p23 when they paint; getF21 and paint21 map coordinates with these
   * values.
   */
  int w1, h1;
    JPanel p22 = new JPanel();
    JLabel lab22 = new JLabel("\u25c6 \u5468\u6ce2\u6570\u306e\u76f4\u63a5\u6307\u5b9a", JLabel.LEFT);
    JButton btn22a = new JButton("( Hz )"); 
    JTextField tf2 = new JTextField("262");
    JButton btn22b = new JButton("sound");
    JPanel p23 = new JPanel();

  Synthesizer synthe = null;
  Instrument[] instrs = null;
  Soundbank sb = null;
  MidiChannel[] midichs = null;
  /**
   * MIDI note number of the last sound; 0 means no note name is shown in paint23.
   */
  int lastnote = 0;
  /**
   * Frequency in whole Hz, used by both the MIDI and the synthesized paths and drawn by paint21
   * and paint23.
   */
  int freq = 0;
  double tim = 0, tim0 = 0, dtim = 0.1;
  int val = 0, valmax;

  TargetDataLine tLine;
  SourceDataLine sLine;
  AudioFormat aFormat;
  AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;

  /**
   * Default format is 44.1 kHz, 16-bit signed, stereo, little-endian; frameSize 4 = 2 channels × 2
   * bytes, which makeAudioData's byte packing relies on.
   */
  float sampleRate = 44100;
  int sampleSizeInBits = 16;
  int channels = 2;
  int frameSize = 4;
  float frameRate = 44100;
  boolean bigEndian = false;
  
  /**
   * Base rates that setAudioFormat scales by speed; sampleRate itself is overwritten from aFormat
   * by getFormat.
   */
  float sampleRate0 = sampleRate;
  float frameRate0 = frameRate;
  float speed = 1.0F;

  AudioFileFormat.Type fType;
  AudioInputStream iStream;
  ByteArrayOutputStream out;
  
  /**
   * Sized to a tenth of a second of frames: 44100 × 4 / 10 = 17640 bytes at the default format.
   */
  int BUFSIZE;
  byte[] buf;
  
  // one period of the piano waveform, sampled at 169 points (+ the closing point)
  int[] d = {5793,5928,6238,6319,6239,6144,5788,5472,5002,4644,
    4147,3650,3058,2537,2050,1500,1078,642,353,-73,
    -89,-450,-573,-956,-1359,-1514,-2050,-2320,-2678,-3161,
    -3474,-3661,-3879,-4358,-4527,-4630,-4943,-5009,-5379,-5343,
    -5322,-5276,-5299,-5112,-4906,-4797,-4753,-4759,-4943,-5360,
    -5557,-6117,-6413,-6525,-6736,-6585,-6586,-6064,-6058,-5454,
    -5211,-4818,-4506,-4145,-3874,-3663,-3543,-3229,-3194,-2973,
    -3109,-3169,-3490,-3653,-3987,-4360,-4314,-4798,-4530,-4577,
    -4224,-3890,-3533,-3135,-2802,-2291,-1920,-1424,-1167,-623,
    -197,95,655,926,1058,1352,1542,1999,2434,2795,
    3132,3440,3559,3963,3957,4137,3984,3762,3296,3163,
    2561,1842,1208,588,-219,-795,-1094,-1749,-2094,-2357,
    -2637,-2341,-2645,-2080,-1778,-1399,-868,-382,345,784,
    1287,1488,1839,2123,2192,2257,2159,2254,2436,2544,
    2656,2892,3045,3527,3784,4070,4457,4709,4995,5152,
    5709,5884,6194,6334,6398,6032,5598,5442,5064,4985,
    4645,4626,4948,5043,5253,5308,5795,5914,6060,5793};
  
  /**
   * Alternating backgrounds so neighbouring octaves in the note grid differ in colour.
   */
  Color[] col1 = {new Color(0xFFFFCC), new Color(0xFFCCFF)};
  
  Border border1 = BorderFactory.createLineBorder(Color.GREEN, 1);
  Border border2 = BorderFactory.createLineBorder(Color.ORANGE, 1);
  
  public static void main(String[] args) {
    appletMode = 0;
    // A non-numeric first argument throws NumberFormatException before the window is built.
    if (args.length > 0) param0 = Integer.parseInt(args[0]);
    JFrame f = new JFrame("SoundFreq  : \u6307\u5b9a\u5468\u6ce2\u6570\u306e\u97f3\u3092\u51fa\u3059 "+ version);
    f.getContentPane().add(new SoundFreq("Win"));
    f.setSize(800, 550);
    f.setVisible(true);
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);  
  }
  
  public SoundFreq() {}
  
  /**
   * Used by main; outside a browser nothing else calls init, so this constructor calls it.
   */
  public SoundFreq(String str) {
    init();
  }
  
  public void init() {
    
    initMidi();
      
    Container cp = this.getContentPane();
    cp.setLayout(new BorderLayout());
    
    // In applet mode the param0 parameter must be present and numeric, or parseInt throws and the
    // UI is not built.
    if (appletMode == 1) param0 = Integer.parseInt(getParameter("param0")); 
    
    p1.setLayout(new BorderLayout());
      p11.setLayout(new GridLayout(2, 3));
      p11.add(lab11a);
        ButtonGroup bg1 = new ButtonGroup();
        p11.add(rb0a);
        bg1.add(rb0a);
        p11.add(rb1a);
        bg1.add(rb1a);
      p11.add(lab11b);
        ButtonGroup bg2 = new ButtonGroup();
        p11.add(rb0b);
        bg2.add(rb0b);
        p11.add(rb1b);
        bg2.add(rb1b);
      p1.add(p11, BorderLayout.NORTH);
      p11.setBorder(border2);
      
      p12.setLayout(new BorderLayout());
      p12.add(lab12, BorderLayout.NORTH);
      
        p12a.setLayout(new GridLayout(20, 14));

        btn1[0][0] = new JButton();
        btn1[0][1] = new JButton("\u97f3\u540d");
        for (int i = 0; i < 12; i++) btn1[0][i+2] = new JButton(onmeiE[i]);
        
        btn1[1][0] = new JButton("oct");
        btn1[1][1] = new JButton("");
        for (int i = 0; i < 12; i++) btn1[1][i+2] = new JButton(onmeiJ[i]);

        // per octave: one row of note names, one row of MIDI note numbers
        for (int iy = 0; iy < 9; iy++) {
          // Octave iy fills rows 2iy+2 (names such as C4) and 2iy+3 (MIDI numbers 12(iy+1)+i); for
          // iy = 4 and A (i = 9) that is 60 + 9 = 69.
          btn1[2*iy+2][0] = new JButton(""+iy);
          btn1[2*iy+2][1] = new JButton("\u97f3\u540d");
          for (int i = 0; i < 12; i++) {
            btn1[2*iy+2][i+2] = new JButton(onmeiE[i] + iy);
          }
          btn1[2*iy+3][0] = new JButton("");
          btn1[2*iy+3][1] = new JButton("note");
          for (int i = 0; i < 12; i++) {
            btn1[2*iy+3][i+2] = new JButton(""+(12*(iy+1)+i));
          }
        }
        
        for (int iy = 0; iy < 20; iy++) {
          for (int ix = 0; ix < 14; ix++) {
            p12a.add(btn1[iy][ix]);
            btn1[iy][ix].setFont(font);
            // Only the MIDI-number rows 3, 5, … 19 are green; iy > 2 keeps header row 1 out.
            if (iy > 2 && iy % 2 ==1) {
              btn1[iy][ix].setForeground(new Color(0x00CC00));
            }
          }
        }
        
        for (int iy = 2; iy < 20; iy++) {
          for (int ix = 2; ix < 14; ix++) {
            // Both rows of an octave share iy/2, so the name row and the number row get the same
            // colour.
            btn1[iy][ix].setBackground(col1[(iy/2)%2]);
            // Note number is (iy/2)·12 + ix − 2, and the frequency is 440·2^((n−69)/12), computed
            // through log10. For iy = 10, ix = 11: n = 69 → 440 Hz; for ix = 2: n = 60 → 261.6 →
            // 262 Hz.
            double dx = ((iy/2)*12 + ix -2 -69)*Math.log10(2.0)/12.;
            int f1 = (int)(440*Math.pow(10, dx)+0.5);
            btn1[iy][ix].setToolTipText(onmeiJ[ix-2] +": "+ f1 +" Hz");
          }
        }
        
      p12.add(p12a);
    p1.add(p12);
    cp.add(p1, BorderLayout.CENTER);
    p1.setBorder(border2);
     
    p2.setLayout(new GridLayout(3, 1));
    // The overridden paint records this panel's size in w1 and h1 before drawing, and getF21 maps
    // clicks with the same numbers.
    p21 = new JPanel() {
      public void paint(Graphics g) {
        super.paint(g);
        w1 = getWidth();
        h1 = getHeight();
        paint21(g);
      }
    };
    p2.add(p21);
    p21.setBorder(border2);
    
    p22.setLayout(new GridLayout(1, 4));
    p22.add(lab22);
    p22.add(btn22a);
    p22.add(tf2);
    p22.add(btn22b);
    btn22b.setBackground(col1[1]);
    p22.setBorder(border2);
    p2.add(p22);
    
    p23 = new JPanel() {
      public void paint(Graphics g) {
          super.paint(g);
          w1 = getWidth();
          h1 = getHeight();
          paint23(g);
      }
    };
    p23.setBorder(border2);
    p2.add(p23);
    
    cp.add(p2, BorderLayout.SOUTH);
    
    // rb0a (piano) forces scale-only mode when param0 is 0, and rb1a re-enables the arbitrary
    // option. Any other source is assumed to be a note-grid JButton. rb0b and rb1b have no
    // listener; playSound reads their state.
    ActionListener ac = new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        Object ob = ae.getSource();
        if (ob == rb0a) {
          if (param0 == 0) {
            rb0b.setSelected(true);
            rb1b.setEnabled(false);
          }
        }
        else if (ob == rb1a) {
          if (param0 == 0) rb1b.setEnabled(true);
        }
        else if (ob == btn22b) getF22();
        else getF1((JButton)ob);
        repaint();
      }
    };
    // Only note cells (rows 2..19, columns 2..13) get the listener, so header and label buttons do
    // nothing.
    for (int iy = 2; iy < 20; iy++) {
      for (int ix = 2; ix <14; ix++) {
        btn1[iy][ix].addActionListener(ac);
      }
    }
    btn22b.addActionListener(ac);
    rb0a.addActionListener(ac);
    rb1a.addActionListener(ac);
    
    p21.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent me) {
          getF21(me);
      }
    });
    
    if (param0 == 0) rb1b.setEnabled(false);
    
    repaint();
  }
  
  /**
   * Searches the grid for the pressed button and derives the same note number as its tooltip. It
   * stores the rounded frequency and the note, then plays.
   */
  public void getF1(JButton btn) {
    for (int iy = 2; iy < 20; iy++) {
      for (int ix = 2; ix < 14; ix++) {
        if (btn == btn1[iy][ix]) {
          int n0 = (iy/2)*12 + (ix -2);
          double dx = (n0 -69)*Math.log10(2.0)/12.;
          double f1 = 440 * Math.pow(10, dx);
          freq = (int)(f1+0.5);
          lastnote = n0;
          playSound();
          return;
        }
      }
    }
  }
  
  /**
   * The clickable area runs from 4/14 to 13/14 of the width and over the lower two thirds of the
   * height, the same rectangle paint21 draws. Clicks outside it produce no sound.
   */
  public void getF21(MouseEvent me) {
    int ixb = w1*4/14;
    int ixe = w1*13/14;
    int wxb = ixe-ixb;
    int iyb = h1/3;
    int iye = h1;
    
    int mx = me.getX(), my = me.getY();
    if (mx < ixb || mx > ixe) return;
    else if (my < iyb || my > iye) return;
    else {
      // logarithmic axis: each quarter of the graph is one decade starting at 10 Hz
      double xrel = (mx-ixb)/(wxb/4.);
      // A click halfway across gives xrel = 2 → 10·10² = 1000 Hz; the full width spans 10 Hz to
      // 100000 Hz.
      freq = (int)(10 * Math.pow(10., xrel)+0.5);
      playSound();
    }
    
  }
  
  /**
   * Text that does not parse leaves freq unchanged, and the previous frequency is played again.
   * "440.6" rounds to 441.
   */
  public void getF22() {
    try {
      freq = (int)(Double.parseDouble(tf2.getText())+0.5);
    }
    catch(Exception e) {
    }
    playSound();
  }
  
  /**
   * Nearest MIDI note: round(12·log2(freq/440)) + 69. For 262 Hz, 12·log2(0.5955) ≈ −8.97 rounds
   * to −9, giving 60.
   */
  public int getNote() {
    return (int)Math.round(Math.log(freq/440.)/Math.log(2.) * 12)+69;
  }
  
  public void initMidi() {
    try {
      synthe = MidiSystem.getSynthesizer();
      if (synthe == null) {
        System.err.println("getSynthesizer() failed");
        return;
      } 
      synthe.open();
    }
    catch (Exception e) {
      e.printStackTrace();
      // getSynthesizer() threw: as above, midichs stays null.
      if (synthe == null) return;
    }
    
    // Also reached when open() threw.
    midichs = synthe.getChannels();
    sb = synthe.getDefaultSoundbank();
    
    if (sb != null) {
      System.err.println("sb.getDescription: " + sb.getDescription());
      System.err.println("sb.getName: " + sb.getName());
      System.err.println("sb.getVendor: " + sb.getVendor());
      System.err.println("sb.getVersion: " + sb.getVersion());
      instrs = sb.getInstruments();
      System.err.println("+++sb.getInstruments()+++");
      System.err.println("sb: " + sb);
    }
    else {
      instrs = synthe.getAvailableInstruments();
      System.err.println("+++synthe.getAvailableInstruments()+++");
    }
    
    // Loads the first instrument of the default soundbank, or the first available one, into the
    // synthesizer.
    if (instrs.length == 0) System.err.println("instrs.length = 0");
    else {
      boolean success = synthe.loadInstrument(instrs[0]);
      if (!success) {
        System.err.println("loadInstrument() failed");
        return;
      }
    }
    
  }
    
  public void paint(Graphics g) {
    super.paint(g);
  }
 
  /**
   * Draws four decades (10 Hz to 100 kHz) with minor lines at 2..5 in each. A value v in decade i
   * sits at ixb + wxb·i/4 + (wxb/4)·log10(v).
   */
  public void paint21(Graphics g) {
    String sx2[] = {"10", "100", "1k", "10k", "100k"};
    double xval2[] = {2., 3., 4., 5.};
    
    int ixb = w1*4/14;
    int wxb = w1*9/14;
    int iyb = h1/3+2;
    int hyb = h1*2/3-4;
    
    g.setColor(Color.BLACK);
    g.drawString("\u25c6 \u5468\u6ce2\u6570\u5e2f\u30b0\u30e9\u30d5\u4e0a\u3067\u306e\u6307\u5b9a", 2, h1/2);
    
    g.setColor(col1[1]);
    g.fillRect(ixb, iyb, wxb, hyb);
    g.setColor(Color.BLUE);
    g.drawRect(ixb, iyb, wxb, hyb);
    
    g.drawString("( Hz )", ixb-35, iyb);
    
    for (int i = 0; i <= 4; i++) {
      int ix = ixb + wxb*i/4;
      g.setColor(Color.BLUE);
      g.drawLine(ix, iyb, ix, iyb+hyb);
      g.drawString(sx2[i], ix-5, iyb);
      if (i < 4) {
        for (int ii = 0; ii < 4; ii++) {
          int ix2 = ixb + (int)(wxb*i/4 + wxb/4*Math.log10(xval2[ii])+0.5);
          g.setColor(Color.GRAY);
          g.drawLine(ix2, iyb, ix2, iyb+hyb);
          g.drawString((""+(int)xval2[ii]), ix2-2, iyb);
        }
      }
    }
    
    if (freq >= 10 && freq <= 100000) {
      g.setColor(Color.RED);
      // Inverse of getF21's mapping: 1000 Hz gives log10(100)/4 = 0.5, the middle of the graph.
      // Frequencies outside 10..100000 get no marker.
      int ix = ixb + (int)(wxb*Math.log10(freq/10.)/4.0+0.5);
      g.fillOval(ix-2, iyb+hyb/2, 4, 4);
      g.drawString(freq +"Hz", ixb+wxb+2, iyb+hyb);
    }
    
  }
  
  /**
   * Shows freq and, when lastnote > 0, the note name with octave numbered from −1. Note 69 gives
   * oct 5 and pitch class 9, shown as A4.
   */
  public void paint23(Graphics g) {
    int iy = h1*2/3;
    g.setColor(Color.BLUE);
    g.drawString("\u25c7 \u51fa\u529b\u3055\u308c\u305f\u97f3\uff1a", 2, iy);
    g.drawString("\u5468\u6ce2\u6570 (Hz)\uff1a\u3000"+ freq, w1/4, iy);
    String s3 = "", s4 = "";
    if (lastnote > 0) {
      int oct = lastnote / 12;
      int nt = lastnote - 12 * oct;
      s3 = onmeiE[nt] + (oct-1) + " ( " + onmeiJ[nt] + " )";
      s4 = ""+lastnote;
    }
    g.drawString("\u97f3\u540d\uff1a\u3000"+ s3, w1*2/4, iy);
    g.drawString("\u30ce\u30fc\u30c8\uff03\uff1a\u3000"+ s4, w1*3/4, iy);
  }
    
  /**
   * The synthesizer is used only when the piano waveform and scale-only are both selected. The
   * text field is then rewritten with freq, so any snapping to a note shows there.
   */
  public void playSound() {
    if(rb0a.isSelected() && rb0b.isSelected()) playSound0();
    else playSound1();
    tf2.setText(""+freq);
    repaint();
  }
  
  /**
   * Sleeps 100 ms on the calling thread (the event thread when reached from a button) between
   * noteOn and noteOff. Afterwards freq becomes the note's own rounded frequency, so 450 Hz is
   * reported as 440.
   */
  public void playSound0() {
    int note = getNote();
    int velocity = 64;
    long duration = 100;
    // Silences the previous note before starting the new one on channel 0. Without a synthesizer
    // midichs is null and the note is only shown.
    if (midichs != null) {
      midichs[0].noteOff(lastnote, 0);
      midichs[0].noteOn(note, velocity);
    }
    lastnote = note;
    try {
      Thread.sleep(duration);
    }
    catch(InterruptedException e) {}
    if (midichs != null) midichs[0].noteOff(lastnote, 0);
    freq = (int)(440 * Math.pow(10, (note-69)*Math.log10(2.)/12.) +0.5);
  }
  
  /**
   * In scale-only mode the frequency is snapped to the nearest note, and otherwise lastnote is
   * cleared so no note name shows. The samples must be generated before they are played.
   */
  public void playSound1() {
    lastnote = 0;
    if(rb0b.isSelected()) {
      lastnote = getNote();
      freq = (int)(440 * Math.pow(10, (lastnote-69)*Math.log10(2.)/12.) +0.5);
    }
    soundRecord();
    soundPlay();
  }
  
  /**
   * Copies every field of aFormat back into the individual format fields used for buffer sizing
   * and byte packing.
   */
  public void getFormat() {
    encoding = aFormat.getEncoding();
    sampleRate = aFormat.getSampleRate();
    sampleSizeInBits = aFormat.getSampleSizeInBits();
    channels = aFormat.getChannels();
    frameSize = aFormat.getFrameSize();
    frameRate = aFormat.getFrameRate();
    bigEndian = aFormat.isBigEndian();
  }
  
  /**
   * Builds one second (t = 1) of mono samples, 44100 at the default rate, then packs each sample
   * into every channel of a frame.
   */
  public void makeAudioData() {
    BUFSIZE = (int)sampleRate * frameSize / 10;
    buf = new byte[BUFSIZE];
    
    int t = 1;
    int n = 0, totalFrame = t * (int)sampleRate;
    double amp = 5000;

    double f = 0.0, t1 = 0.0, A = amp;
 
    short[] data = new short[totalFrame];
    
    int unitN = 0;
    
    out = new ByteArrayOutputStream();

    try {
      // per-sample amplitude decay factor
      double ialpha = 1.0/(2*sampleRate);
      // beta = 10^(−1/(2·44100)) per sample, so after one second A has fallen by 10^(−0.5) ≈ 0.32;
      // the sawtooth loop uses A for its amplitude.
      double beta = Math.pow(10.0, -1.0*ialpha);
           
      setAudioFormat(1.0F);
      getFormat();
      
      A = amp;
      f = freq;
      t1 = 1.0/f;
      int amp2 = 1000;
      double x1;
      
      // freq = 0 throws ArithmeticException on this division, which the catch at the end swallows,
      // leaving out with no data.
      int n0 = (int)sampleRate/freq;
      
      if (rb0a.isSelected()) {
        // piano: linear interpolation in the waveform table, scaled down for higher pitches
        amp2 = (int)(1000*Math.sqrt(262./f));
        for (n = 0; n < t * (int)sampleRate; n++) {
          // Time within the current period. x1 is in [0, t1), and % 169 wraps a rounding error at
          // the period's end back to 0, so x2 is in [0, 169) and n1+1 is at most 169, the closing
          // point of the table.
          x1 = n/sampleRate - ((int)(n/sampleRate/t1))*t1;
          // For f = 441 one period is 100 samples; at n = 50, x2 = 50·169/100 = 84.5, so n1 = 84
          // and x3 = 0.5 interpolates halfway between d[84] and d[85].
          double x2 = x1 * 169/t1 % 169;
          int n1 = (int)x2;
          double x3 = x2 - n1;
          int y1 = d[n1], y2 = d[n1+1];
          double y3 = (y1 + (y2-y1)*x3);
          data[n] = (short)(amp2*y3/1000);
          A *= beta;
        }
        
      }
      
      
      else {
        // sawtooth wave
        for (n = 0; n < t * (int)sampleRate; n++) {
          x1 = n/sampleRate;
          unitN = (int)(x1 / t1);
          // Rises linearly from −A to +A over each period, then jumps back.
          data[n] = (short)( 2.0*A*(x1-unitN*t1)/t1 - A);
          A *= beta;
        }
        
      }
     
      int ix = 0;
      byte	sH, sL;
      for (n = 0; n < t * (int)sampleRate; n++) {
        short val = data[n];
        // Splits the 16-bit sample into high and low bytes, which are then ordered by bigEndian
        // within each channel's two bytes.
        sH = (byte)((val>>8) & 0xff);
        sL = (byte)(val & 0xff);
        for (int i = 0; i < channels; i++) {
          if (bigEndian) {
            buf[ix*frameSize + 2*i] = sH;
            buf[ix*frameSize + 2*i + 1] = sL;
          }
          else {
            buf[ix*frameSize + 2*i] = sL;
            buf[ix*frameSize + 2*i + 1] = sH;
          }
        }
        ix++;
        // Flushes BUFSIZE − frameSize bytes each time. With 4410 frames per buffer that is 4409
        // frames per flush, so 44100 samples give 10 flushes and the last 10 frames stay in buf.
        if (ix*frameSize >= BUFSIZE - frameSize) {
          out.write(buf, 0, BUFSIZE - frameSize);
          ix = 0;
        }
      }
      out.close();
    }
    catch(Exception e) {}
  }
  
  /**
   * The absolute value of speed scales both rates; 1.0 gives the base 44100.
   */
  public void setAudioFormat(float speed) {
    float x1 = Math.abs(speed);
    aFormat = new AudioFormat(encoding, sampleRate0*x1, sampleSizeInBits, channels,
                              frameSize, frameRate0*x1, bigEndian);
  }
  
  /**
   * Opens a line for aFormat and writes only the first chunk it reads from iStream, at most
   * buf.length bytes or 0.1 s at the default format. It reads from wherever soundRecord left the
   * stream, then drains and closes the line.
   */
  public void soundPlay() {
    try {
    sLine = (SourceDataLine)AudioSystem.getLine(
          new DataLine.Info(SourceDataLine.class, aFormat));
    sLine.open(aFormat);
    sLine.start();
    }
    catch(Exception e) {
      e.printStackTrace();
      return;
    }
 
    BUFSIZE = (int)sampleRate * frameSize/10;
    buf = new byte[BUFSIZE];
    
    tim0 = 0; tim = 0;
      
    int cnt = 0, ix = 0, val = 0;
    
    try {
      while(cnt != -1) {
        cnt = iStream.read(buf, 0, buf.length);
        // The second read ends the loop, so its data is never written to the line.
        if (++ix > 1) break;
        if(cnt >= 0) {
          sLine.write(buf , 0, cnt);
          byte	sH, sL;
          for (int i=0; i<cnt; i+=frameSize) {
            if (bigEndian) {
              sH = buf[i];
              sL = buf[i+1];
              val = sH << 8 | (sL&0xff);
            }
            else {
              sH = buf[i+1];
              sL = buf[i];
              val = sH << 8 | (sL&0xff);
            }
          }
          this.val = val;
          tim += dtim;
          repaint();
        }
      }
      sLine.drain();
      sLine.close();
      iStream.close();
    } 
    catch(Exception e) {}
    
  }
  
  /**
   * Generates the samples, wraps them in an AudioInputStream whose frame count is bytes / frame
   * size, then reads the stream into a fresh out.
   */
  public void soundRecord() {
    try {
      setAudioFormat(1.0F);
      getFormat();
      makeAudioData();

      byte[] audioData = out.toByteArray();
      ByteArrayInputStream bais = new ByteArrayInputStream(audioData);
    
      setAudioFormat(1.0F);
      // If anything above threw, iStream keeps the stream from the previous call, or stays null on
      // the first call; the read loop then throws and its catch ends the method.
      iStream = new AudioInputStream(bais, aFormat,
                  audioData.length / aFormat.getFrameSize());
    }
    catch(Exception e) {}
    
    BUFSIZE = (int)sampleRate * frameSize/10;
    buf = new byte[BUFSIZE];
    
    tim0 = 0; tim = 0;
      
    int cnt = 0, ix = 0, val = 0;
    out = new ByteArrayOutputStream();
    
    try {
      // Each read sleeps 100 ms, and the loop stops on the second read, so two buffers of iStream
      // are consumed before soundPlay reads from it.
      while ((cnt = iStream.read(buf, 0, buf.length)) >= 0) {
        try {Thread.sleep(100);} catch(InterruptedException ie) {}
        if (++ix > 1) break;
        if(cnt >= 0) {
          out.write(buf, 0, cnt);
          byte	sH, sL;
          for (int i=0; i<cnt; i+=frameSize) {
            if (bigEndian) {
              sH = buf[i];
              sL = buf[i+1];
              val = sH << 8 | (sL&0xff);
            }
            else {
              sH = buf[i+1];
              sL = buf[i];
              val = sH << 8 | (sL&0xff);
            }
          }
          this.val = val;
          tim += dtim;
        }
      }
      out.close();
    }
    catch(Exception e) {}
     
  }
     
}
