package prirafen;

import java.awt.Component;
import java.awt.Image;

/** What the browser draws through. */
interface RenderTarget {
  void initialize(prirafen3d a_scene, int a_width, int a_height, Image a_image);

  Component getComponent();

  void setBackground(int[] a_pixels);

  /**
   * a_filtered follows the filter applet parameter; the result is kept as the texture node's
   * texels.
   */
  int[] createTexture(int[] a_pixels, int a_width, int a_height, boolean a_filtered);

  /**
   * a_still is true for the one extra frame drawn after the scene stops changing.
   */
  void render(GenericNode a_root, boolean a_still);

  /** Takes the per-object state from the browser before an object's faces are drawn. */
  void setupObject();

  void drawFace(Vertex a_first, Vertex a_second, Vertex a_third);

  void drawLine(Vertex a_first, Vertex a_second);

  void drawPoint(float a_x, float a_y, float a_recipZ);
}
