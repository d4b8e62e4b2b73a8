package prirafen;

import java.util.Vector;

import x3d.Node;

/** A node of the scene graph; keeps the fields made for it so that they can be found by name. */
class SceneNode implements Node {

    // VRML type names by node type
    static final String[] TYPE_NAMES = {null, "Transform", "Group", "Anchor", "Billboard",
        "Viewpoint", "NavigationInfo", "Background", "Appearance", "DirectionalLight",
        "Material", "Inline", "LOD", "ImageTexture", "Coordinate", "TextureCoordinate",
        "Shape", "Switch", "IndexedFaceSet", "IndexedLineSet", "PointSet"};

    protected int nodeType;
    protected prirafen3d browser;
    private String name;
    private Vector fields = new Vector();

    protected SceneNode(String a_name, int a_type, prirafen3d a_prirafenBrowser) {
        // A null name becomes empty, so getName never returns null.
        name = a_name == null ? "" : a_name;
        nodeType = a_type;
        browser = a_prirafenBrowser;
    }

    void addField(NodeField a_field) {
        fields.addElement(a_field);
    }

    // the field of that VRML name, or null
    NodeField findField(String a_name) {
        // the LOD keeps its center in field 8
        if (nodeType == 12 && a_name.equals("center")) a_name = "translation";
        for (int i=0; i<fields.size(); i++) {
            NodeField l_field = (NodeField)fields.elementAt(i);
            if (a_name.equals(NodeField.FIELD_NAMES[l_field.id])) return l_field;
        }
        return null;
    }

    /**
     * Unlike findField, throws for a name the node does not have.
     */
    public NodeField getField(String a_name) {
        NodeField l_field = findField(a_name);
        if (l_field == null) {
            throw new IllegalArgumentException(getType() + " has no field " + a_name);
        }
        return l_field;
    }

    public String getType() {
        return TYPE_NAMES[nodeType];
    }

    public String getName() {
        return name;
    }

    /**
     * The base node does nothing in these scene-walk hooks.
     */
    protected void computeTransform(float[] aw, float[] an) {
    }

    protected void handleAnchor(boolean a_noAnchor) {
    }

    /**
     * The flag is set before the loop is woken, so the woken loop sees it and does not wait again.
     */
    protected void markChanged(NodeField a_field) {
        browser.sceneChanged = true;
        a_field.fireChanged();
    }
}
