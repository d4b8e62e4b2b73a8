/*
 * Drives the x3d interface of a prirafen3d browser: reading the bound viewpoint, named nodes and
 * their fields, writing a field and seeing the frame redrawn, and passing mouse events to an
 * observer while it is registered. Each test opens a world through Page, works on page.browser and
 * closes the page.
 */
package prirafen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prirafen.Page.square;

import java.awt.Event;
import java.awt.event.MouseEvent;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import x3d.EventObserver;
import x3d.Field;
import x3d.Node;

class X3dTest {
  @Test
  void browserServesItsNodesAndFields() throws Exception {
    Page page = Page.world("DEF ROOT Transform { translation 2 0 0 children "
        + square(0.5, RenderingTest.RED) + " }");
    prirafen3d browser = page.browser;
    assertTrue(((String) browser.getProperty("Version")).length() > 0);
    Node view = (Node) browser.getProperty("BoundViewpoint"); // none in the world: the default
    assertEquals("Viewpoint", view.getType());
    // No Viewpoint is in the world, so the default one at 0 0 10 is bound.
    assertArrayEquals(new float[] {0, 0, 10}, view.getField("position").getValueFloatArray(0, -1));
    Node root = browser.getNode("ROOT");
    assertSame(root, browser.getWorld()[0]);
    assertEquals(1, browser.getWorld().length);
    assertEquals("Transform", root.getType());
    assertEquals("ROOT", root.getName());
    // Unknown DEF names and unknown field names throw rather than returning null.
    assertThrows(IllegalArgumentException.class, () -> browser.getNode("NONE"));
    assertThrows(IllegalArgumentException.class, () -> root.getField("nonsense"));

    Field translation = root.getField("translation");
    float[] values = translation.getValueFloatArray(0, -1);
    // getValueFloatArray(0, -1) hands back the same array each call, so values shows the later
    // write.
    assertSame(values, translation.getValueFloatArray(0, -1));
    assertArrayEquals(new float[] {0, 0}, translation.getValueFloatArray(1, 2));
    assertEquals(0xFF0000, page.pixel(148, 100));
    // Moving the square from x = 2 to -2 moves it from column 148 to 52.
    translation.setValueFloatArray(0, -1, new float[] {-2, 0, 0});
    page.settle();
    assertEquals(-2f, values[0]);
    assertEquals(0xFF0000, page.pixel(52, 100));
    assertEquals(0, page.pixel(148, 100));
    page.close();
  }

  @Test
  void eventsReachTheirObservers() throws Exception {
    Page page = Page.world("Group { }");
    assertTrue(page.events.contains(7)); // a frame was drawn
    Vector<Integer> seen = new Vector<>();
    EventObserver observer = new EventObserver() {
      // add returns true, recording each event id the browser passes on.
      public boolean onEvent(Event event) { return seen.add(event.id); }
      public boolean onEvent(int type, Object source, Object target) { return false; }
    };
    page.browser.addAWTObserver(observer);
    page.mouse(MouseEvent.MOUSE_MOVED, 10, 10, 0);
    page.mouse(MouseEvent.MOUSE_PRESSED, 10, 10, 0);
    // Removal comes before the release, so only the move and press are expected, as java.awt.Event
    // ids rather than the MouseEvent ids sent.
    page.browser.removeAWTObserver(observer);
    page.mouse(MouseEvent.MOUSE_RELEASED, 10, 10, 0);
    assertEquals(java.util.List.of(Event.MOUSE_MOVE, Event.MOUSE_DOWN), seen);
    page.close();
  }
}
