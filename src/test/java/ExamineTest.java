/*
 * Drives the examine applet, loaded beside the browser on a page whose world ends in a ROOT
 * Transform holding a unit square. Input is mouse drags and arrow keys sent to the browser's
 * drawing, and the checks read ROOT's rotation and the bound viewpoint's position. open waits
 * until examine has registered its AWT observer, because events sent earlier would reach no one.
 * Rotation snapshots are cloned, while position arrays are kept live so later reads see each step.
 * Timing checks rest on sleeps, since the examine thread turns between frames on its own.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import applethost.AppletHost;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import prirafen.Page;

class ExamineTest {
  static Page open(String params, String world) throws Exception {
    Page page = new Page().file("world.wrl", "#VRML V2.0 utf8\n" + world
        + "DEF ROOT Transform { children " + Page.square(1, null) + " }")
        .open("", "<applet code=\"examine.class\" width=\"1\" height=\"1\">" + params + "</applet>");
    // Waits up to 5 s for examine to add its AWT observer, ending early once one is there; the
    // test goes on either way.
    long end = System.currentTimeMillis() + 5000;
    while (page.observers() == 0 && System.currentTimeMillis() < end) Thread.sleep(20);
    // a first click takes the focus, whose event would end a ctrl-drag's first step
    page.mouse(MouseEvent.MOUSE_PRESSED, 0, 0, 0);
    page.mouse(MouseEvent.MOUSE_RELEASED, 0, 0, 0);
    // Lets the focus click's effects pass before the test's own input begins.
    Thread.sleep(200);
    return page;
  }

  static float[] rotation(Page page) {
    // The field hands back its own array, so the clone keeps a snapshot that later turns do not
    // alter.
    return page.browser.getNode("ROOT").getField("rotation").getValueFloatArray(0, -1).clone();
  }

  interface Release {
    void run() throws Exception;
  }

  // the read-back angle wraps at pi, so turning shows as a changing rotation
  static void assertTurnsWhileHeldOnly(Page page, Release release) throws Exception {
    // While held, two reads 100 ms apart must differ; after release and 100 ms for a step in
    // flight, two reads 200 ms apart must match.
    Thread.sleep(100);
    float[] held = rotation(page);
    Thread.sleep(100);
    assertFalse(Arrays.equals(held, rotation(page)));
    release.run();
    Thread.sleep(100);
    float[] released = rotation(page);
    Thread.sleep(200);
    assertArrayEquals(released, rotation(page));
  }

  @Test
  void dragTurnsRootAboutTheViewsAxisAndGoesOnWhileHeld() throws Exception {
    Page page = open("<param name=\"turnspeed\" value=\"2\">", "");
    EventQueue.invokeAndWait(() -> { // one step: released before the next frame turns it again
      page.dispatch(MouseEvent.MOUSE_PRESSED, 100, 100, 0);
      page.dispatch(MouseEvent.MOUSE_DRAGGED, 80, 100, 0);
      page.dispatch(MouseEvent.MOUSE_RELEASED, 80, 100, 0);
    });
    float[] turned = rotation(page);
    // a step turns atan(20 / radius), radius 1000 / turnspeed (0.04) where the default gives 0.2;
    // the examine thread may add a step before the release
    assertTrue(turned[3] > 0.039 && turned[3] < 0.15);
    // A horizontal drag turns about the y axis, of unit length with either sign.
    assertEquals(1f, Math.abs(turned[1]), 0.001);

    // This time the button stays down after the drag, so examine keeps turning until the release.
    page.mouse(MouseEvent.MOUSE_PRESSED, 100, 100, 0);
    page.mouse(MouseEvent.MOUSE_DRAGGED, 80, 100, 0);
    assertTurnsWhileHeldOnly(page, () -> page.mouse(MouseEvent.MOUSE_RELEASED, 80, 100, 0));
    page.close();

    // from this view a one-pixel step at this speed rounds the turn's trace above one
    Page slow = open("<param name=\"turnspeed\" value=\"0.001\">", "Viewpoint { orientation 1 1 1 0.7 }\n");
    slow.mouse(MouseEvent.MOUSE_PRESSED, 100, 100, 0);
    slow.mouse(MouseEvent.MOUSE_DRAGGED, 100, 101, 0);
    slow.mouse(MouseEvent.MOUSE_RELEASED, 100, 101, 0);
    for (float value : rotation(slow)) assertFalse(Float.isNaN(value));
    slow.close();
  }

  @Test
  void pageWithoutABrowserCloses() throws Exception {
    // Without Page.open the page holds only examine, with no browser to find; the test passes when
    // creating and closing the host throws nothing.
    Page page = new Page().file("index.html", "<applet code=\"examine.class\" width=\"1\" height=\"1\"></applet>");
    new AppletHost(new java.io.File(page.folder, "index.html").toURI().toURL()).close();
  }

  @Test
  void ctrlDragOrTwistModeMovesTheViewpointWithinItsLimits() throws Exception {
    for (String twist : new String[] {"off", "on"}) {
      Page page = open("<param name=\"zoomspeed\" value=\"1\"><param name=\"minDistance\" value=\"6\">"
          + "<param name=\"maxDistance\" value=\"14\"><param name=\"twistmode\" value=\"" + twist + "\">", "");
      // The bound viewpoint's live position array, not cloned, so each assertion below sees the
      // drags made so far.
      float[] position = ((x3d.Node) page.browser.getProperty("BoundViewpoint"))
          .getField("position").getValueFloatArray(0, -1);
      // With twistmode on a plain drag moves the viewpoint; with it off, ctrl must be held.
      int ctrl = twist.equals("on") ? 0 : InputEvent.CTRL_DOWN_MASK;
      page.mouse(MouseEvent.MOUSE_PRESSED, 100, 100, ctrl);
      page.mouse(MouseEvent.MOUSE_DRAGGED, 100, 110, ctrl);
      // a tenth of the distance per 10 pixels at zoomspeed 1; the examine thread may repeat a step
      assertTrue(position[2] >= 10.999f);
      for (int y = 120; y <= 200; y += 10) page.mouse(MouseEvent.MOUSE_DRAGGED, 100, y, ctrl);
      // Nine more 10-pixel drags down leave z at 13 rather than carrying on, so the limit has
      // stopped it.
      assertEquals(13f, position[2], 0.001);
      for (int y = 190; y >= 0; y -= 10) page.mouse(MouseEvent.MOUSE_DRAGGED, 100, y, ctrl);
      // Dragging back up past the press point brings z down to 7, where the lower limit stops it.
      assertEquals(7f, position[2], 0.001);
      page.mouse(MouseEvent.MOUSE_RELEASED, 100, 0, ctrl);
      // Zooming leaves ROOT unturned in both modes.
      assertEquals(0f, rotation(page)[3]);
      page.close();
    }
  }

  @Test
  void arrowKeysTurnRootWhileHeld() throws Exception {
    Page page = open("", "");
    // The browser's first child gets the focus, waited for up to 5 s, before any key is sent.
    java.awt.Component drawing = page.browser.getComponent(0);
    drawing.requestFocus();
    long end = System.currentTimeMillis() + 5000;
    while (!drawing.isFocusOwner() && System.currentTimeMillis() < end) Thread.sleep(20);
    page.key(KeyEvent.KEY_PRESSED, KeyEvent.VK_UP);
    assertTurnsWhileHeldOnly(page, () -> page.key(KeyEvent.KEY_RELEASED, KeyEvent.VK_UP));
    float[] turned = rotation(page); // about the view's x axis
    // A turn about the pure x axis leaves the y and z components near zero.
    assertEquals(0f, turned[1], 0.01);
    assertEquals(0f, turned[2], 0.01);
    page.close();
  }

  @Test
  void examineReconnectsAfterAnAnchorBindsAnotherViewpoint() throws Exception {
    Page page = open("<param name=\"zoomspeed\" value=\"1\"><param name=\"maxDistance\" value=\"20\">",
        "DEF Near Viewpoint { position 0 0 10 }\nDEF Far Viewpoint { position 0 0 12 }\n"
        + "Transform { translation 3 3 0 children Anchor { url \"#Far\" children "
        + Page.square(0.5, null) + " } }\n");
    // From 10 away a unit spans 24 pixels, as the anchor tests' 52 for -2 shows, so the anchor's
    // centre at 3 3 lands at 172 28; clicking it binds Far.
    page.mouse(MouseEvent.MOUSE_PRESSED, 172, 28, 0);
    page.mouse(MouseEvent.MOUSE_RELEASED, 172, 28, 0);
    float[] far = page.browser.getNode("Far").getField("position").getValueFloatArray(0, -1);
    long end = System.currentTimeMillis() + 5000;
    // Retries ctrl-drags for up to 5 s until examine moves the newly bound Far; far is the field's
    // live array, so the loop sees the change.
    while (far[2] == 12f && System.currentTimeMillis() < end) {
      page.mouse(MouseEvent.MOUSE_PRESSED, 100, 100, InputEvent.CTRL_DOWN_MASK);
      page.mouse(MouseEvent.MOUSE_DRAGGED, 100, 110, InputEvent.CTRL_DOWN_MASK);
      page.mouse(MouseEvent.MOUSE_RELEASED, 100, 110, InputEvent.CTRL_DOWN_MASK);
      Thread.sleep(50);
    }
    // One tenth of Far's distance of 12, added once, gives 13.2, and Near stays at 10 because
    // examine no longer moves it.
    assertEquals(13.2f, far[2], 0.001);
    assertEquals(10f, page.browser.getNode("Near").getField("position").getValueFloatArray(0, -1)[2]);
    page.close();
  }
}
