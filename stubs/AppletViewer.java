// Stand-in for the applet host (no applet host runs on Java 17 here). It does the host's part only:
// creates SoundFreq with its no-argument constructor, gives it the page's <param> values, given on
// the command line as name=value, calls init() and start(), and shows it in an 800x550 frame.
// Run: java -cp target/classes stubs/AppletViewer.java param0=1
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

public class AppletViewer {

  @SuppressWarnings("removal")
  public static void main(String[] args) {
    Map<String, String> params = new HashMap<String, String>();
    for (String arg : args) {
      int i = arg.indexOf('=');
      params.put(arg.substring(0, i), arg.substring(i+1));
    }
    SoundFreq applet = new SoundFreq();
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return null; }
      public URL getCodeBase() { return null; }
      public String getParameter(String name) { return params.get(name); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) {}
    });
    JFrame f = new JFrame("AppletViewer: SoundFreq");
    f.getContentPane().add(applet);
    applet.init();
    applet.start();
    f.setSize(800, 550);
    f.setVisible(true);
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  }
}
