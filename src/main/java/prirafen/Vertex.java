package prirafen;

/** A point in view space with its projection, texture coordinates and light. */
class Vertex {
  public float x, y, z;
  public float u, v;
  /**
   * recipZ is focalLength / -z, so a larger value is nearer.
   */
  public float screenX, screenY, recipZ;
  public float uOverZ, vOverZ;
  public float intensity;
  public int clipCode;
}
