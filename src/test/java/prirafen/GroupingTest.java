/*
 * Checks grouping nodes by their pixels in the 200 by 200 frame, where translation 2 lands at 148
 * and -2 at 52. The cases are Inline drawn in place with its DEF names kept apart, LOD and Switch
 * choosing a child, Billboard turning about its axis, USE sharing one node, and the parser
 * stepping over unknown content. Fields are changed through setValueFloatArray, then settle waits
 * for the new frame before a pixel is read.
 */
package prirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static prirafen.Page.square;

import org.junit.jupiter.api.Test;

class GroupingTest {
  static String glow(String rgb) {
    return RenderingTest.glow(rgb);
  }

  @Test
  void inlineIsDrawnInPlaceAndKeepsItsNamesToItself() throws Exception {
    // The part sits in a subfolder, so the relative url resolves against world.wrl's folder.
    Page page = new Page().file("parts/part.wrl", "#VRML V2.0 utf8\nDEF PART " + square(0.5, glow("1 0 0")));
    page.file("world.wrl", "#VRML V2.0 utf8\n"
            + "Transform { translation 2 0 0 children Inline { url \"parts/part.wrl\" } }\n"
            + "Transform { translation -2 0 0 children Inline { url \"" + page.folder.toURI() + "parts/part.wrl\" } }")
        .open("", "");
    assertEquals(0xFF0000, page.pixel(148, 100));
    assertEquals(0xFF0000, page.pixel(52, 100)); // by an absolute URL
    // PART is defined only inside the inlined file, so the outer world's lookup throws.
    assertThrows(IllegalArgumentException.class, () -> page.browser.getNode("PART"));
    page.close();
  }

  @Test
  void lodShowsTheLevelForTheViewersDistance() throws Exception {
    // The first LOD has no levels and must not keep the second from being drawn.
    Page page = Page.world("DEF VIEW Viewpoint { position 0 0 10 }\nLOD { }\n"
        + "LOD { range [ 5 ] level [ " + square(0.5, glow("1 0 0")) + " " + square(0.5, glow("0 1 0")) + " ] }");
    assertEquals(0x00FF00, page.pixel(100, 100)); // past the last range: the last level
    // From 3 away, inside the range of 5, the first level shows.
    page.browser.getNode("VIEW").getField("position").setValueFloatArray(0, -1, new float[] {0, 0, 3});
    page.settle();
    assertEquals(0xFF0000, page.pixel(100, 100));
    page.close();
  }

  @Test
  void switchDrawsTheChosenChoiceOrNone() throws Exception {
    Page page = Page.world("DEF SWITCH Switch { whichChoice 1 choice [ "
        + square(0.5, glow("1 0 0")) + " " + square(0.5, glow("0 1 0")) + " ] }");
    assertEquals(0x00FF00, page.pixel(100, 100));
    x3d.Field choice = page.browser.getNode("SWITCH").getField("whichChoice");
    // -1 picks no choice, which leaves only the black of a frame without a Background.
    choice.setValueFloatArray(0, 1, new float[] {-1});
    assertEquals(0, page.settle().pixel(100, 100));
    choice.setValueFloatArray(0, 1, new float[] {0});
    assertEquals(0xFF0000, page.settle().pixel(100, 100));
    page.close();
  }

  @Test
  void billboardTurnsAboutItsAxisToFaceTheViewer() throws Exception {
    // seen from +x all face the viewer; from above, only the one without an axis can
    Page page = Page.world("DEF VIEW Viewpoint { position 10 0 0 orientation 0 1 0 1.5708 }\n"
        + "Billboard { axisOfRotation 0 -1 0 children " + square(0.5, glow("0 0 1")) + " }\n"
        + "Transform { translation 0 0 -1.5 children Billboard { axisOfRotation 0 1 0 children "
        + square(0.5, glow("0 1 0")) + " } }\n"
        + "Transform { translation 0 0 1.5 children Billboard { axisOfRotation 0 0 0 children "
        + square(0.5, glow("1 0 0")) + " } }");
    // After a quarter turn about y the view looks along -x and its right is -z, so z -1.5 lands at
    // 100 + 1.5 * 24 = 136 and z 1.5 at 64.
    assertEquals(0x00FF00, page.pixel(136, 100));
    assertEquals(0xFF0000, page.pixel(64, 100));
    assertEquals(0x0000FF, page.pixel(100, 100));
    x3d.Node view = page.browser.getNode("VIEW");
    view.getField("position").setValueFloatArray(0, -1, new float[] {0, 10, 0});
    // Now looking down -y with screen up along -z, z 1.5 lands at 136 and z -1.5 at 64.
    view.getField("orientation").setValueFloatArray(0, -1, new float[] {1, 0, 0, -1.5708f});
    page.settle();
    assertEquals(0, page.pixel(100, 64));
    assertEquals(0xFF0000, page.pixel(100, 136));
    // Seen edge-on from above, the two billboards with an axis leave black at 64 and at the
    // centre.
    assertEquals(0, page.pixel(100, 100));
    page.close();
  }

  @Test
  void usedNodeIsTheSameNodeDrawnAtEachPlace() throws Exception {
    Page page = Page.world("Transform { translation -2 0 0 children DEF S "
        + square(1, "material DEF M Material { diffuseColor 0 0 0 emissiveColor 1 0 0 }") + " }\n"
        + "Transform { translation 2 0 0 children USE S }");
    assertEquals(0xFF0000, page.pixel(52, 100));
    assertEquals(0xFF0000, page.pixel(148, 100));
    // Changing the one shared Material recolours both places.
    page.browser.getNode("M").getField("emissiveColor").setValueFloatArray(0, -1, new float[] {0, 0, 1});
    page.settle();
    assertEquals(0x0000FF, page.pixel(52, 100));
    assertEquals(0x0000FF, page.pixel(148, 100));
    page.close();
  }

  @Test
  void parserSkipsWhatItDoesNotKnow() throws Exception {
    // Covers a comment, braces inside a string, an exponent in 2e0, extra IndexedFaceSet fields,
    // commas between values and a ROUTE; the square must still land at 148 and the sky stay blue.
    Page page = Page.world("# a comment\nWorldInfo { title \"braces { ] in a string\" info [ \"a\" \"b\" ] }\n"
        + "DEF T Transform { translation 2e0 0 0 children Shape {"
        + " appearance Appearance { material Material { diffuseColor 1 0 0 } }"
        + " geometry IndexedFaceSet { solid FALSE creaseAngle 0.5 ccw TRUE"
        + " coord Coordinate { point [ -0.5 -0.5 0, 0.5 -0.5 0, 0.5 0.5 0, -0.5 0.5 0 ] }"
        + " coordIndex [ 0, 1, 2, 3, -1 ] } } }\n"
        + "ROUTE T.translation TO T.set_translation\n"
        + "Background { skyColor 0 0 1 }");
    assertEquals(0xFF0000, page.pixel(148, 100));
    assertEquals(0x0000FF, page.pixel(5, 5));
    page.close();
  }
}
