/*
 * Checks a square with a red diffuse Material: its centre shows pure red, and a corner outside it
 * shows the blue sky colour.
 */
package prirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BrowserTest {
  @Test
  void pageShowsLitFaceInItsMaterialColourOverTheBackground() throws Exception {
    Page page = Page.world("Background { skyColor 0 0 1 }\n"
        + Page.square(1, "material Material { diffuseColor 1 0 0 }"));
    assertEquals(0xFF0000, page.pixel(100, 100));
    assertEquals(0x0000FF, page.pixel(5, 5));
    page.close();
  }
}
