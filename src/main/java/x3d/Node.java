package x3d;

/** A node of the scene graph. */
public interface Node {
  /** The field of that VRML name; throws when the node has none. */
  Field getField(String a_name);

  /** The VRML type name, such as "Transform". */
  String getType();

  /** The DEF name, "" when the node has none. */
  String getName();
}
