package prirafen;

import applethost.AppletHost;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.IntBinaryOperator;
import javax.imageio.ImageIO;
import x3d.EventObserver;

/** A page with the browser applet on worlds that a test writes, started by the applet host. */
public class Page {
  public final File folder;
  public AppletHost host;
  public prirafen3d browser;
  public final Vector<Integer> events = new Vector<>();
  /**
   * Written from the browser's event callback and read by settle on the test thread.
   */
  private volatile long lastFrame;

  public Page() throws Exception {
    // Each page gets its own temporary folder, so tests do not share files.
    folder = Files.createTempDirectory("page").toFile();
  }

  public Page file(String name, String text) throws Exception {
    File file = new File(folder, name);
    // Makes the folders for names such as parts/part.wrl.
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
    return this;
  }

  /** Opens the page: the browser on world.wrl with these params, then any other applets. */
  public Page open(String params, String otherApplets) throws Exception {
    file("index.html", "<applet code=\"prirafen.prirafen3d.class\" width=\"200\" height=\"200\">"
        + "<param name=\"url\" value=\"world.wrl\">" + params + "</applet>" + otherApplets);
    host = new AppletHost(new File(folder, "index.html").toURI().toURL());
    // The browser is the first applet on the page, so any otherApplets come after it.
    browser = (prirafen3d) host.applets.get(0);
    browser.addBrowserObserver(new EventObserver() {
      public boolean onEvent(java.awt.Event event) { return false; }
      public boolean onEvent(int type, Object source, Object target) {
        events.add(type);
        // Type 7 means a frame was drawn; settle waits for these to stop.
        if (type == 7) lastFrame = System.currentTimeMillis();
        return false;
      }
    });
    return settle();
  }

  public static Page world(String world) throws Exception {
    return new Page().file("world.wrl", "#VRML V2.0 utf8\n" + world).open("", "");
  }

  /** Waits until the world is loaded and has been at rest, with no frame drawn, for 300 ms. */
  public Page settle() throws Exception {
    // The world counts as busy while it is unloaded or its scene has changed. settle returns once
    // 300 ms have passed since both the last busy moment and the last frame, or after 10 s in any
    // case.
    long start = System.currentTimeMillis();
    long busy = start;
    while (System.currentTimeMillis() - start < 10000) {
      long now = System.currentTimeMillis();
      if (browser.getWorld() == null || browser.sceneChanged) busy = now;
      if (now - Math.max(busy, lastFrame) >= 300) break;
      Thread.sleep(20);
    }
    return this;
  }

  /** The colour at x, y of the frame as the renderer paints it. */
  public int pixel(int x, int y) throws Exception {
    // Paints on the event thread into an image the size of the applet. The mask drops the alpha
    // byte.
    BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
    EventQueue.invokeAndWait(() -> browser.renderer.getComponent().paint(image.getGraphics()));
    return image.getRGB(x, y) & 0xFFFFFF;
  }

  /** Sends a mouse event to the renderer's component, as AWT does. */
  public void mouse(int id, int x, int y, int modifiers) throws Exception {
    // invokeAndWait returns only after the event has been handled. Call dispatch directly when
    // already on the event thread.
    EventQueue.invokeAndWait(() -> dispatch(id, x, y, modifiers));
  }

  public void dispatch(int id, int x, int y, int modifiers) {
    Component c = browser.renderer.getComponent();
    // Every event is sent as a single click of BUTTON1, whatever its id.
    c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false,
        MouseEvent.BUTTON1));
  }

  public void key(int id, int code) throws Exception {
    Component c = browser.renderer.getComponent();
    EventQueue.invokeAndWait(() -> c.dispatchEvent(new KeyEvent(c, id,
        System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
  }

  /** A square of that half size in the z = 0 plane, facing +z; appearance may be null. */
  public static String square(double half, String appearance) {
    // The corners run counter-clockwise seen from +z, so the face points to +z. The texture
    // coordinates put the image's corners on the square's corners.
    return "Shape { " + (appearance == null ? "" : "appearance Appearance { " + appearance + " } ")
        + "geometry IndexedFaceSet { coord Coordinate { point [ " + -half + " " + -half + " 0, "
        + half + " " + -half + " 0, " + half + " " + half + " 0, " + -half + " " + half + " 0 ] }"
        + " coordIndex [ 0 1 2 3 -1 ] texCoord TextureCoordinate { point [ 0 0, 1 0, 1 1, 0 1 ] } } }";
  }

  /** A square PNG image; colour gives the ARGB of each pixel. */
  public Page image(String name, int size, IntBinaryOperator colour) throws Exception {
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) image.setRGB(x, y, colour.applyAsInt(x, y));
    }
    ImageIO.write(image, "png", new File(folder, name));
    return this;
  }

  public int observers() {
    // ExamineTest polls this count to tell when the examine applet has connected.
    return browser.awtObservers.size();
  }

  public void close() {
    host.close();
  }
}
