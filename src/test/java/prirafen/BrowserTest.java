package prirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BrowserTest {
  @Test
  void pageShowsLitFaceInItsMaterialColourOverTheBackground() throws Exception {
    Page page = Page.world("Background { skyColor 0 0 1 }\n"
        + "Shape { appearance Appearance { material Material { diffuseColor 1 0 0 } }\n"
        + "  geometry IndexedFaceSet { coord Coordinate { point [ -1 -1 0, 1 -1 0, 1 1 0, -1 1 0 ] }"
        + " coordIndex [ 0 1 2 3 ] } }");
    assertEquals(0xFF0000, page.pixel(100, 100));
    assertEquals(0x0000FF, page.pixel(5, 5));
    page.close();
  }
}
