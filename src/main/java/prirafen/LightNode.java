/*
 * Holds the fields of the scene's leaf nodes and gives each its VRML default. The constructor
 * makes only the fields of the node type it is given, so for every other type those references
 * stay null. Each NodeField registers itself with this node, which lets the parser find it by name
 * and overwrite the default. The browser reads these fields directly: prepareFrame reads the
 * viewpoint and background, handleLightNode reads a shape's geometry, and renderScene reads its
 * appearance, material and texture.
 */
package prirafen;

/** The leaf nodes: lights, shapes, bindable views and what a shape's appearance holds. */
class LightNode extends SceneNode {

    protected NodeField onField;
    protected NodeField directionField;
    protected NodeField intensityField;

    protected NodeField bindingField;
    protected NodeField appearanceField;

    protected NodeField positionField;
    protected NodeField orientationField;
    protected NodeField fieldOfViewField;

    /**
     * Only the parser sets this, from a NavigationInfo's headlight value. NavigationInfo gets no
     * NodeField here, so findField never finds headlight on it.
     */
    protected boolean headlight = true;
    protected NodeField skyColorField;

    protected NodeField materialField;
    protected NodeField textureField;

    protected NodeField diffuseColorField;
    protected NodeField emissiveColorField;
    protected NodeField transparencyField;

    protected NodeField urlField;
    /**
     * Set by the parser's loadTexture through the renderer's createTexture; renderScene textures a
     * face only when this is non-null.
     */
    protected int[] texels; // the loaded texture, null until it loads

    protected NodeField pointField;

    protected LightNode(String a_name, int a_type, prirafen3d a_prirafenBrowser) {
        super(a_name,a_type,a_prirafenBrowser);

        switch (a_type) {
          case 9: // directional light
            onField = new NodeField(this,13);
            directionField = new NodeField(this,14);
            intensityField = new NodeField(this,15);
            // Defaults: an enabled light shining down -z at full intensity.
            onField.boolValue = true;
            directionField.floatValues = new float[] {0f, 0f, -1f};
            intensityField.floatValue = 1.0f;
            break;
          case 16: // shape
            bindingField = new NodeField(this,16);
            appearanceField = new NodeField(this,17);
            break;
          case 5: // viewpoint
            positionField = new NodeField(this,18);
            orientationField = new NodeField(this,19);
            fieldOfViewField = new NodeField(this,20);
            // The default view sits ten units up +z with no rotation (axis z, angle 0). Its field
            // of view is about pi/4 radians, which prepareFrame turns into the focal length.
            positionField.floatValues = new float[] {0f, 0f, 10f};
            orientationField.floatValues = new float[] {0f, 0f, 1f, 0f};
            fieldOfViewField.floatValue = 0.785398f;
            break;
          case 7: // background
            skyColorField = new NodeField(this,22);
            // Three zeros give a black sky and meet prepareFrame's need for at least three values.
            skyColorField.floatValues = new float[3];
            break;
          case 8: // appearance
            materialField = new NodeField(this,23);
            textureField = new NodeField(this,24);
            break;
          case 10: // material
            diffuseColorField = new NodeField(this,27);
            emissiveColorField = new NodeField(this,28);
            transparencyField = new NodeField(this,29);
            // Grey diffuse and black emissive colour by default. Transparency stays 0, so
            // renderScene draws the shape in the opaque pass.
            diffuseColorField.floatValues = new float[] {0.8f, 0.8f, 0.8f};
            emissiveColorField.floatValues = new float[3];
            break;
          case 13: // image texture
            urlField = new NodeField(this,4);
            break;
          case 14: // coordinate
          case 15: // texture coordinate
            pointField = new NodeField(this,30);
            break;
        }
    }
}
