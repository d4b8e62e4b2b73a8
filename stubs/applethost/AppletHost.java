/*
 * Stand-in for the applet host: the web browser's Java plug-in that ran these applets in a page,
 * which no longer runs on this JDK. It reads the <applet> tags and <param>s of an HTML page, shows
 * the applets side by side in one window and serves the AppletStub and AppletContext calls they
 * make. showDocument prints the document and its target to standard output, and javascript: URLs
 * can be made so that a page's script links can be shown that way.
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletHost implements AppletContext {
  static {
    URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("javascript") ? null
        : new URLStreamHandler() {
          protected URLConnection openConnection(URL url) throws IOException {
            throw new IOException("a javascript: URL is run by the page");
          }
        });
  }

  private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet>",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");
  private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);

  public final Vector<Applet> applets = new Vector<>();
  public final Frame frame;
  private final URL page;

  public static void main(String[] args) throws Exception {
    AppletHost host = new AppletHost(new File(args[0]).toURI().toURL());
    host.frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
  }

  /** Shows the page's applets in a window, then initializes and starts them. */
  public AppletHost(URL page) throws Exception {
    this.page = page;
    frame = new Frame(page.toString());
    frame.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    String html;
    try (InputStream in = page.openStream()) {
      html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    Matcher tag = APPLET.matcher(html);
    while (tag.find()) {
      Map<String, String> attributes = attributes(tag.group(1));
      Map<String, String> params = new HashMap<>();
      Matcher param = PARAM.matcher(tag.group(2));
      while (param.find()) {
        Map<String, String> p = attributes(param.group(1));
        params.put(p.get("name").toLowerCase(), p.get("value"));
      }
      String code = attributes.get("code").replaceAll("\\.class$", "");
      Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
      Dimension size = new Dimension(Integer.parseInt(attributes.get("width")),
          Integer.parseInt(attributes.get("height")));
      applet.setPreferredSize(size);
      applet.setSize(size);
      applet.setStub(new AppletStub() {
        // Always true here, whereas in the plug-in an applet is active only from start until stop.
        public boolean isActive() { return true; }
        public URL getDocumentBase() { return page; }
        // This gives the page URL itself, where the plug-in gives the directory holding the
        // applet's code.
        public URL getCodeBase() { return page; }
        public String getParameter(String name) { return params.get(name.toLowerCase()); }
        public AppletContext getAppletContext() { return AppletHost.this; }
        public void appletResize(int width, int height) {}
      });
      frame.add(applet);
      applets.add(applet);
    }
    frame.pack();
    frame.setVisible(true);
    for (Applet applet : applets) {
      applet.init();
      applet.validate();
    }
    for (Applet applet : applets) {
      applet.start();
    }
  }

  private static Map<String, String> attributes(String text) {
    Map<String, String> map = new HashMap<>();
    Matcher m = ATTRIBUTE.matcher(text);
    while (m.find()) {
      map.put(m.group(1).toLowerCase(), m.group(2));
    }
    return map;
  }

  /** Stops the applets and closes the window. */
  public void close() {
    for (Applet applet : applets) {
      applet.stop();
      applet.destroy();
    }
    frame.dispose();
  }

  public AudioClip getAudioClip(URL url) { return null; }
  public Image getImage(URL url) { return Toolkit.getDefaultToolkit().createImage(url); }
  /**
   * Always null here, whereas the plug-in returns the page's applet of that name.
   */
  public Applet getApplet(String name) { return null; }
  public Enumeration<Applet> getApplets() { return applets.elements(); }
  public void showDocument(URL url) { showDocument(url, "_self"); }
  public void showDocument(URL url, String target) {
    System.out.println("showDocument " + url + " in " + target);
  }
  public void showStatus(String status) { System.out.println(status); }
  public void setStream(String key, InputStream stream) {}
  public InputStream getStream(String key) { return null; }
  public Iterator<String> getStreamKeys() { return null; }
}
