/*
 * Opens a world with anchors around the middle, each one a square, plus a plain square at 148 52.
 * The tests check what pointing and clicking do: show a description on the status line, bind a
 * viewpoint, load another world, or show a document in a frame, which shows up as text on standard
 * output. Far, 10 away, is declared before Near at 5.
 */
package prirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prirafen.Page.square;

import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.jupiter.api.Test;

// Anchors left, right, above and below the middle, at 52 100, 148 100, 100 52 and 100 148,
// and one to the other world by an absolute URL at 52 148.
class AnchorTest {
  static Page open() throws Exception {
    String red = RenderingTest.RED;
    Page page = new Page();
    // page.folder exists from the constructor on, so the absolute URL can be built before any file
    // is written.
    return page.file("other.wrl", "#VRML V2.0 utf8\nDEF OTHER Group { }")
        .file("world.wrl", "#VRML V2.0 utf8\nBackground { skyColor 0 0 1 }\n"
            + "DEF Far Viewpoint { position 0 0 10 }\nDEF Near Viewpoint { position 0 0 5 }\n"
            + "Transform { translation -2 0 0 children Anchor { url \"#Near\" description \"Go near\""
            + " children " + square(0.5, red) + " } }\n"
            + "Transform { translation 2 0 0 children Anchor { url \"other.wrl\" children "
            + square(0.5, red) + " } }\n"
            + "Transform { translation 0 2 0 children Anchor { url \"doc.html\" parameter \"target=side\""
            + " children " + square(0.5, red) + " } }\n"
            + "Transform { translation 0 -2 0 children Anchor { url \"javascript:go()\" children "
            + square(0.5, red) + " } }\n"
            + "Transform { translation -2 -2 0 children Anchor { url \"" + page.folder.toURI() + "other.wrl\""
            + " children " + square(0.5, red) + " } }\n"
            + "Transform { translation 2 2 0 children " + square(0.5, red) + " }").open("", "");
  }

  static String click(Page page, int x, int y) throws Exception {
    // Only a press is sent. Standard output goes to a buffer while the press is handled and the
    // page settles, and the finally block restores it even when the press throws.
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      page.mouse(MouseEvent.MOUSE_PRESSED, x, y, 0);
      page.settle();
    } finally {
      System.setOut(out);
    }
    return printed.toString();
  }

  @Test
  void pointingAtAnAnchorShowsItsDescription() throws Exception {
    Page page = open();
    page.mouse(MouseEvent.MOUSE_MOVED, 52, 100, 0);
    assertEquals("Go near", page.browser.anchorDescription);
    assertEquals(0, page.pixel(11, 179)); // the status line
    // 148 148 lies on no anchor, so the status line clears back to the blue sky.
    page.mouse(MouseEvent.MOUSE_MOVED, 148, 148, 0);
    assertEquals(0x0000FF, page.pixel(11, 179));
    page.close();
  }

  @Test
  void clickOnViewpointAnchorFiresAndBindsIt() throws Exception {
    Page page = open();
    click(page, 52, 100);
    // Type 5 among the observer's events means an anchor fired.
    assertTrue(page.events.contains(5));
    assertSame(page.browser.getNode("Near"), page.browser.getProperty("BoundViewpoint"));
    // From 5 away a unit spans 48 pixels, so the square from -2.5 to -1.5 covers x from 100 - 120
    // to 100 - 72, that is -20 to 28, which takes in x 4.
    assertEquals(0xFF0000, page.pixel(4, 100)); // seen from nearer, the anchor fills the edge
    page.close();
  }

  @Test
  void clickOnWorldAnchorReplacesTheWorld() throws Exception {
    // Once by the relative other.wrl and once by the absolute file URL.
    for (int[] at : new int[][] {{148, 100}, {52, 148}}) {
      Page page = open();
      click(page, at[0], at[1]);
      assertEquals("Group", page.browser.getNode("OTHER").getType());
      // The other world has no Background, so the corner turns black.
      assertEquals(0, page.pixel(5, 5));
      page.close();
    }
  }

  @Test
  void clickOnOtherAnchorsShowsTheirDocumentInTheirTarget() throws Exception {
    Page page = open();
    String url = page.folder.toURI().toURL().toString();
    // The relative doc.html resolves against the page folder's URL and takes its target from the
    // parameter; the javascript: URL is passed on as written, in _self.
    assertEquals("showDocument " + url + "doc.html in side\n", click(page, 100, 52));
    assertEquals("showDocument javascript:go() in _self\n", click(page, 100, 148));
    page.close();
  }

  @Test
  void clickOutsideEveryAnchorDoesNothing() throws Exception {
    Page page = open();
    Object view = page.browser.getProperty("BoundViewpoint");
    // 148 52 is the plain square and 100 100 the empty middle; joined, both outputs must be empty.
    assertEquals("", click(page, 148, 52) + click(page, 100, 100));
    assertFalse(page.events.contains(5));
    assertSame(view, page.browser.getProperty("BoundViewpoint"));
    page.close();
  }
}
