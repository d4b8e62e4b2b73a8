package prirafen;

/** The geometry that a Shape binds, and what picking finds under the pointer. */
class BindableNode extends SceneNode {

    protected NodeField coordField;
    protected NodeField coordIndexField;
    protected NodeField texCoordField;
    protected NodeField texCoordIndexField;

    /**
     * Every geometry gets coord; only types 18 and 19 get index fields, so a PointSet's
     * coordIndexField stays null.
     */
    protected BindableNode(String a_name, int a_type, prirafen3d a_prirafenBrowser) {
        super(a_name,a_type,a_prirafenBrowser);

        coordField = new NodeField(this,31);
        switch (a_type) {
          case 18: // indexed face set
            texCoordField = new NodeField(this,33);
            texCoordIndexField = new NodeField(this,34);
          // Falls through on purpose: a face set needs coordIndex as well as its texture fields.
          case 19: // indexed line set
            coordIndexField = new NodeField(this,32);
            break;
        }
    }
}
