/*
 * Stores one field of a scene node in whichever member its id's type uses: a node list, a bound
 * node, floats, an int, a bool or strings. Every field registers itself with its owner on
 * construction. The setters send each change through the owner's markChanged, which flags the
 * scene as changed and wakes the render loop through fireChanged.
 */
package prirafen;

import x3d.Node;

/** A field of a scene node; which of the values it uses depends on its id. */
class NodeField implements x3d.Field {

    // VRML field names by field id
    static final String[] FIELD_NAMES = {null, "children", "description", "parameter", "url",
        "bboxCenter", "bboxSize", "axisOfRotation", "translation", "rotation", "scale",
        "scaleOrientation", "center", "on", "direction", "intensity", "geometry", "appearance",
        "position", "orientation", "fieldOfView", "headlight", "skyColor", "material", "texture",
        "level", "range", "diffuseColor", "emissiveColor", "transparency", "point", "coord",
        "coordIndex", "texCoord", "texCoordIndex", null, null, null, null, null, null, null,
        "choice", "whichChoice"};

    SceneNode owner;
    int id;

    Node[] nodeValues = new Node[0];
    Node boundNode;
    float[] floatValues = new float[0];
    float floatValue;
    int intValue;
    boolean boolValue;
    String stringValue;
    String[] stringValues = new String[0];
    int[] intValues = new int[0];

    NodeField(SceneNode a_owner, int a_id) {
        owner = a_owner;
        id = a_id;
        a_owner.addField(this);
    }

    /**
     * A start of 0 with a count of -1 returns the stored array itself rather than a copy. Any
     * other count of -1 means up to the end, so start 3 on six floats copies 3.
     */
    public float[] getValueFloatArray(int a_start, int a_count) {
        if (a_start == 0 && a_count == -1) {
            return floatValues;
        }
        if (a_count == -1) a_count = floatValues.length - a_start;
        float[] l_values = new float[a_count];
        System.arraycopy(floatValues, a_start, l_values, 0, a_count);
        return l_values;
    }

    public void setValueFloatArray(int a_start, int a_count, float[] a_values) {
        switch (id) {
          // Single-value fields (intensity, fieldOfView, transparency) take the first element, and
          // whichChoice takes it truncated to an int.
          case 15: case 20: case 29: // SFFloat
            floatValue = a_values[0];
            break;
          case 43: // SFInt32
            intValue = (int)a_values[0];
            break;
          default:
            // A count of -1 copies as many values as fit from a_start, so the stored array never
            // grows here. For example, 5 values at start 2 into 6 floats copy 4.
            if (a_count == -1) a_count = Math.min(a_values.length, floatValues.length - a_start);
            System.arraycopy(a_values, 0, floatValues, a_start, a_count);
        }
        owner.markChanged(this);
    }

    void setValueNodeArray(int a_start, int a_count, Node[] a_values) {
        // A count of -1 replaces everything from a_start on: the list is cut at a_start and the
        // new nodes are appended. For example, start 1 with 2 nodes on a 4-node list leaves 3
        // nodes.
        if (a_count == -1) {
            Node[] l_nodes = new Node[a_start + a_values.length];
            System.arraycopy(nodeValues, 0, l_nodes, 0, a_start);
            nodeValues = l_nodes;
            a_count = a_values.length;
        }
        System.arraycopy(a_values, 0, nodeValues, a_start, a_count);
        owner.markChanged(this);
    }

    // wakes the browser's render loop
    void fireChanged() {
        // notifyAll needs the browser's lock, and the browser is the monitor that run waits on.
        synchronized (owner.browser) {
            owner.browser.notifyAll();
        }
    }
}
