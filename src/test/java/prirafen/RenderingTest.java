/*
 * Renders small VRML worlds through Page and checks single frame pixels against colours worked out
 * from the default view. The worlds cover transforms, scoped lights, materials, textures and
 * filtering, lines and points, near-plane and edge cutting, antialias and halfres, bounding-box
 * skipping and overlays. Each test builds a Page, reads pixels by frame coordinates and closes the
 * page; several loop over applet params to compare modes. An offset of u units at z = 0 lands at
 * column 100 + 24u or row 100 - 24u.
 */
package prirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static prirafen.Page.square;

import org.junit.jupiter.api.Test;

// The default viewpoint at 0 0 10 shows a 200 x 200 frame: 1 unit at z = 0 is 24 pixels.
class RenderingTest {
  /**
   * Red only where lit, since it has no emissive part.
   */
  static final String RED = "material Material { diffuseColor 1 0 0 }";
  /**
   * With a blue sky, a pixel reading 0 means a drawn unlit face rather than empty background.
   */
  static final String BLUE_SKY = "Background { skyColor 0 0 1 }\n";

  /**
   * Black diffuse leaves only the emissive colour, so the pixel equals rgb whatever the lights.
   */
  static String glow(String rgb) {
    return "material Material { diffuseColor 0 0 0 emissiveColor " + rgb + " }";
  }

  @Test
  void transformPlacesChildrenAsVrmlSays() throws Exception {
    Page page = Page.world("Transform { translation 2 0 0 children " + square(0.5, RED) + " }\n"
        + "Transform { translation 0 -2 0 rotation 0 0 1 1.5708 center 1 0 0 children "
        + square(0.3, glow("0 1 0")) + " }\n"
        + "Transform { translation -2 2 0 scale 2 1 1 children " + square(0.5, glow("0 0 1")) + " }\n"
        + "Transform { translation 2 2 0 scale 2 1 1 scaleOrientation 0 0 1 1.5708 children "
        + square(0.5, glow("1 1 0")) + " }");
    // Translation 2 moves the red square's center to column 100 + 2 × 24 = 148.
    assertEquals(0xFF0000, page.pixel(148, 100));
    assertEquals(0, page.pixel(100, 100));
    // Turning the origin a quarter turn about center 1 0 0 gives (1, -1); adding translation 0 -2
    // gives (1, -3), which is pixel (124, 172).
    assertEquals(0x00FF00, page.pixel(124, 172)); // turned about its center
    // Column 32 is about -2.83 units, past the unscaled square around -2; only scale 2 on x
    // reaches it, at row 100 - 48 = 52.
    assertEquals(0x0000FF, page.pixel(32, 52)); // stretched along x
    // scaleOrientation turns the scale axis a quarter turn, so the doubling acts on y and row 32,
    // about 2.83 units up, is covered while x stays at 148.
    assertEquals(0xFFFF00, page.pixel(148, 32)); // stretched along the turned axis
    page.close();
  }

  @Test
  void lightsShadeOnlyTheirOwnGroup() throws Exception {
    Page page = Page.world(BLUE_SKY + "NavigationInfo { headlight FALSE }\n"
        + "Group { children [ DirectionalLight { direction 0 0 -5 intensity 0.5 }\n"
        + "  Transform { translation -2 0 0 children " + square(0.5, RED) + " } ] }\n"
        + "Transform { translation 2 0 0 children " + square(0.5, RED) + " }\n"
        + "Group { children [ DirectionalLight { on FALSE direction 0 0 -1 }\n"
        + "  Transform { translation 0 2 0 children " + square(0.5, RED) + " } ] }");
    // Only the first group's light reaches the left square; intensity 0.5 on diffuse red gives
    // 0x7F, and the unnormalized direction must not change that.
    assertEquals(0x7F0000, page.pixel(52, 100));
    // With the headlight off, a square outside the lit group shows black rather than the sky
    // behind it.
    assertEquals(0, page.pixel(148, 100));
    // A light with on FALSE lights nothing, even inside its own group.
    assertEquals(0, page.pixel(100, 52));
    page.close();
  }

  @Test
  void materialAddsEmissiveBlendsTransparencyAndWithoutItFacesAreWhite() throws Exception {
    Page page = Page.world(BLUE_SKY
        + "Transform { translation -2 0 0 children "
        + square(0.5, "material Material { diffuseColor 1 0 0 emissiveColor 0 0 1 }") + " }\n"
        + "Transform { translation 2 0 1 children "
        + square(0.5, "material Material { diffuseColor 1 1 1 transparency 0.5 }") + " }\n"
        + "Transform { translation 2 0 0 children " + square(1, RED) + " }\n"
        + "Transform { translation 0 2 0 children " + square(0.5, null) + " }");
    // Emissive blue is added to the lit diffuse red, giving magenta.
    assertEquals(0xFF00FF, page.pixel(52, 100));
    // The half-transparent white square at z = 1 is nearer the eye; averaging white and red per
    // channel gives 0xFF, 0x80, 0x80.
    assertEquals(0xFF8080, page.pixel(148, 100)); // white over red, though listed first
    // A Shape with no appearance is drawn white.
    assertEquals(0xFFFFFF, page.pixel(100, 52));
    page.close();
  }

  @Test
  void textureIsUprightAndItsClearTexelsSeeThrough() throws Exception {
    // top half red, bottom right blue, bottom left clear
    Page page = new Page().image("tex.png", 32, (x, y) -> y < 16 ? 0xFFFF0000 : x < 16 ? 0 : 0xFF0000FF);
    // square(2) spans -2 to 2 units, columns and rows 52 to 148, so pixels at 70 and 130 fall in
    // the four quarters of the texture.
    page.file("world.wrl", "#VRML V2.0 utf8\n" + BLUE_SKY
            + square(2, "texture ImageTexture { url \"tex.png\" }") + "Transform { translation 3 3 0 children "
            + square(0.5, "texture ImageTexture { url \"" + page.folder.toURI() + "tex.png\" }") + " }").open("", "");
    assertEquals(0xFF0000, page.pixel(172, 20)); // by an absolute URL
    assertEquals(0xFF0000, page.pixel(70, 70));
    assertEquals(0xFF0000, page.pixel(130, 70));
    assertEquals(0x0000FF, page.pixel(130, 130));
    assertEquals(0x0000FF, page.pixel(70, 130)); // the sky through the clear quarter
    page.close();
  }

  @Test
  void filterBlendsNeighbouringTexels() throws Exception {
    // Filter 0 must leave every pixel pure red or pure blue; filter 1 must give at least one pixel
    // near the boundary with both red and blue above 0x30.
    for (String filter : new String[] {"0", "1"}) {
      Page page = new Page().image("tex.png", 32, (x, y) -> x < 16 ? 0xFFFF0000 : 0xFF0000FF)
          .file("world.wrl", "#VRML V2.0 utf8\n" + square(2, "texture ImageTexture { url \"tex.png\" }"))
          .open("<param name=\"filter\" value=\"" + filter + "\">", "");
      boolean blended = false;
      for (int x = 60; x < 140; x++) {
        int c = page.pixel(x, 100);
        blended |= (c >> 16) > 0x30 && (c & 0xFF) > 0x30;
      }
      assertEquals(filter.equals("1"), blended);
      page.close();
    }
  }

  @Test
  void linesAndPointsTakeTheEmissiveColourOrWhiteOverBlack() throws Exception {
    Page page = Page.world("Shape { appearance Appearance { " + glow("0 1 0") + " }\n"
        + "  geometry IndexedLineSet { coord Coordinate { point [ -3 0 0, 3 0 0 ] } coordIndex [ 0 1 ] } }\n"
        + "Shape { geometry PointSet { coord Coordinate { point [ 0 2 0 ] } } }");
    assertEquals(0x00FF00, page.pixel(100, 100));
    // The point at y = 2 lands near row 100 - 48 = 52; with no emissive colour it is white.
    assertEquals(0xFFFFFF, page.pixel(100, 51));
    assertEquals(0, page.pixel(5, 5)); // no Background: black
    page.close();
  }

  @Test
  void linesAreCutAtTheEdgeAndNearPlaneAtHalfAndDoubleResolution() throws Exception {
    String[] params = {"<param name=\"halfres\" value=\"on\">", "<param name=\"antialias\" value=\"1\">"};
    String[] points = {"-3 0 0, 30 0 0", "0.01 0 9.95, 0.01 0 0"}; // past the right edge; from before the near plane
    // Column 150 is about 2.1 units, on the first line; for the second, projected x is 100 + 2.4 /
    // d at distance d from the eye, so column 120 is reached only about 0.12 units from the eye.
    int[] x = {150, 120};
    for (int i = 0; i < 2; i++) {
      Page page = new Page().file("world.wrl", "#VRML V2.0 utf8\nShape { geometry IndexedLineSet {"
          + " coord Coordinate { point [ " + points[i] + " ] } coordIndex [ 0 1 ] } }").open(params[i], "");
      assertNotEquals(0, page.pixel(x[i], 100));
      page.close();
    }
  }

  @Test
  void faceCrossingTheNearPlaneAndEdgesIsCut() throws Exception {
    // A floor at y = -1 from z = 20, behind the eye, to z = -50; it projects to row 100 + 240 / d,
    // so row 110 is d = 24 and the far edge is row 104, leaving row 90 to the sky.
    Page page = Page.world(BLUE_SKY + "Shape { appearance Appearance { " + glow("1 0 0") + " }\n"
        + "  geometry IndexedFaceSet { coord Coordinate {"
        + " point [ -50 -1 20, 50 -1 20, 50 -1 -50, -50 -1 -50 ] } coordIndex [ 0 1 2 3 ] } }");
    assertEquals(0xFF0000, page.pixel(1, 198));
    assertEquals(0xFF0000, page.pixel(198, 198));
    assertEquals(0xFF0000, page.pixel(100, 110));
    assertEquals(0x0000FF, page.pixel(100, 90));
    page.close();
  }

  @Test
  void antialiasSmoothsEdgesAndHalfresDrawsPixelPairs() throws Exception {
    String triangle = "Shape { geometry IndexedFaceSet { coord Coordinate {"
        + " point [ -3 -3 0, 3 -2 0, 0 3 0 ] } coordIndex [ 0 1 2 ] } }";
    for (String params : new String[] {"", "<param name=\"antialias\" value=\"1\">",
                                       "<param name=\"halfres\" value=\"on\">"}) {
      Page page = new Page().file("world.wrl", "#VRML V2.0 utf8\n" + triangle).open(params, "");
      boolean grey = false;
      boolean pairs = true;
      for (int x = 0; x < 200; x++) {
        int a = page.pixel(x, 130);
        // A blue channel strictly between 0 and 0xFF marks a partly covered edge pixel, expected
        // only with antialias.
        grey |= (a & 0xFF) != 0 && (a & 0xFF) != 0xFF;
        // Each even column must match its right neighbour and the pixel below; x = 199 is odd, so
        // column 200 is never read.
        pairs &= x % 2 == 1 || a == page.pixel(x + 1, 130) && a == page.pixel(x, 131);
      }
      assertEquals(0xFFFFFF, page.pixel(100, 100));
      assertEquals(params.contains("antialias"), grey);
      if (params.contains("halfres")) assertTrue(pairs);
      page.close();
    }
  }

  @Test
  void groupWhoseBoxIsBehindTheViewerIsSkipped() throws Exception {
    Page page = Page.world("Group { bboxCenter 0 0 30 bboxSize 2 2 2 children " + square(1, RED) + " }\n"
        + "Group { bboxCenter 0 0 0 bboxSize 2 2 2 children Transform { translation 0 0 -1 children "
        + square(1, glow("0 1 0")) + " } }");
    // The group centered at z = 30 lies behind the eye at z = 10, so only the other group's shape
    // is counted.
    assertEquals(0x00FF00, page.pixel(100, 100));
    assertEquals(1, page.browser.frameObjectCount);
    page.close();
  }

  @Test
  void overlaysAreDrawnOverTheFrame() throws Exception {
    Page page = new Page().image("over.png", 8, (x, y) -> 0xFFFF00FF)
        .file("world.wrl", "#VRML V2.0 utf8\n" + BLUE_SKY)
        .open("<param name=\"overlay0\" value=\"over.png 10 20\">", "");
    // The 8 × 8 overlay placed at 10, 20 reaches row 27, so (12, 30) shows the sky.
    assertEquals(0xFF00FF, page.pixel(12, 22));
    assertEquals(0x0000FF, page.pixel(12, 30));
    page.close();
  }
}
