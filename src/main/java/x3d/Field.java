package x3d;

/** A field of a node; a count of -1 means to the end. */
public interface Field {
  /** getValueFloatArray(0, -1) returns the field's own array. */
  float[] getValueFloatArray(int a_start, int a_count);

  /** Copies the values into the field and redraws the scene. */
  void setValueFloatArray(int a_start, int a_count, float[] a_values);
}
