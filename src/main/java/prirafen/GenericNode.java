/*
 * Implements grouping scene nodes whose behaviour depends on the integer type passed to the
 * constructor: transforms, billboards, anchors, inlines, level-of-detail and select nodes among
 * them. The constructor creates only the NodeFields that type uses and leaves the rest null, so
 * methods branch on nodeType before touching them. computeTransform walks the tree from the top
 * down, deriving this node's world and normal matrices from the parent's, storing lights in shared
 * browser arrays and recursing into children. LOD and select nodes first swap group.nodeValues for
 * the chosen child. handleAnchor walks the tree to act on anchors whose subtree is bound to the
 * browser's touched node, and loadInline parses an inline's URL into this node's children.
 */
package prirafen;

import java.net.URL;

import x3d.Node;

class GenericNode extends SceneNode implements Renderable {
    
    /**
     * Children of this node; LOD and select nodes replace its array during computeTransform.
     */
    protected NodeField group;
    protected NodeField descriptionField;
    protected NodeField parameterField;

    protected NodeField urlField;
    protected NodeField axisField;

    protected NodeField translation;
    protected NodeField rotation;
    protected NodeField scale;
    protected NodeField scaleOrientation;
    protected NodeField center;

    protected NodeField levelChildren;
    protected NodeField levelRanges;

    protected NodeField choices;
    protected NodeField whichChoice;

    protected NodeField boundsCenter;
    protected NodeField boundsSize;

    /**
     * 12-float matrices: entries 0..8 hold a 3x3 block and 9..11 a translation, as
     * updateLocalMatrix fills them.
     */
    protected float[] localMatrix = new float[12];
    protected float[] worldMatrix = new float[12];
    /**
     * Copy of the local matrix taken before scaling, combined with the parent's; only its 3x3
     * block is used, for light directions and billboard axes.
     */
    protected float[] normalMatrix = new float[12];

    /**
     * Set by loadInline and put in front of relative anchor URLs.
     */
    private String baseUrl;
    private Object anchorTarget;
    private boolean anchorPending;
    /**
     * One-element array reused to hold the chosen LOD or select child, so switching children
     * allocates nothing.
     */
    private SceneNode[] lodSelection;
    /**
     * Taken from group.nodeValues in the constructor and used as the child list whenever
     * whichChoice is out of range.
     */
    private Node[] allChildren; // all children of a select node

    protected GenericNode(
	String a_name,
	int a_type,
	prirafen3d a_prirafenBrowser) {
        super(a_name,a_type,a_prirafenBrowser);
                
        // default field values

        float[] l_origin = new float[3];
        // In an LOD node, boundsCenter and translation both end up holding the same l_origin
        // array.
        float[] l_noBounds = {-1f, -1f, -1f};
        float[] l_yAxis = new float[3];
        l_yAxis[1] = 1.0f;
        float[] l_translation = new float[3];
        float[] l_rotation = new float[4];
        l_rotation[2] = 1.0f;
        float[] l_scale = {1.0f, 1.0f, 1.0f};
        float[] l_scaleOrientation = new float[4];
        l_scaleOrientation[2] = 1.0f;
        float[] l_center =  new float[3];

        // the following fields are available for all nodes
        group = new NodeField(this, 1);
        boundsCenter = new NodeField (this, 5);
        boundsSize = new NodeField (this, 6);

        group.nodeValues = new SceneNode[0];
        boundsCenter.floatValues = l_origin;
        boundsSize.floatValues = l_noBounds;

        // Only the fields this type reads are created; all others stay null.
        switch (a_type) {
          case 4: // billboard
            axisField = new NodeField(this,7);
            axisField.floatValues = l_yAxis;
            break;
          case 1: // transform
            translation = new NodeField(this,8);
            rotation = new NodeField(this,9);
            scale = new NodeField(this,10);
            scaleOrientation =  new NodeField(this,11);
            center =  new NodeField(this,12);
            translation.floatValues = l_translation;
            rotation.floatValues = l_rotation;
            scale.floatValues = l_scale;
            scaleOrientation.floatValues = l_scaleOrientation;
            center.floatValues = l_center;
            break;
          case 3: // anchor
            descriptionField =  new NodeField(this,2);
            parameterField =  new NodeField(this,3);
            urlField =  new NodeField(this,4);
            // Empty arrays rather than null, so the length checks in handleAnchor work before any
            // value is set.
            parameterField.stringValues = new String[0];
            descriptionField.stringValue = "";
            urlField.stringValues = new String[0];
            break;
          case 11: // inline
            urlField =  new NodeField(this,4);
            urlField.stringValues = new String[0];
            break;
          case 12: // level of detail
            levelChildren = new NodeField(this,25);
            translation = new NodeField(this,8);
            levelRanges = new NodeField(this,26);
            translation.floatValues = l_origin;
            lodSelection = new SceneNode[1];
            break;
          case 17: // select
            choices = new NodeField(this,42);
            choices.nodeValues = new SceneNode[0];
            whichChoice = new NodeField(this,43);
            // -1 selects no single child, so all children are traversed.
            whichChoice.intValue = -1;
            lodSelection = new SceneNode[1];
            allChildren = group.nodeValues;
	    break;                    
        }
    }

    protected void handleAnchor(boolean a_noAnchor) {
        // When a_noAnchor is true, this step is skipped here and at every level below, since the
        // flag is passed unchanged to the children; loadInline relies on this after parsing.
        if (!a_noAnchor && nodeType == 3) {
          anchorPending = false;
          // findBindable sets anchorPending and anchorTarget when a bound node in this subtree
          // matches browser.touchedNode.
          findBindable(group.nodeValues);
          if (anchorPending && browser.anchorsEnabled) {
            browser.fireEvent(5,anchorTarget, null);
            if (urlField.stringValues.length > 0) {
              String l_url = urlField.stringValues[0];
              if (l_url != null) {
                if (!l_url.startsWith("#")) {
                  String l_target = "_self";
                  // a parameter starting with "target" names the target frame
                  for (int q=0; q < parameterField.stringValues.length; q++) {
                    if (parameterField.stringValues[q].startsWith("target")) {
                      // substring(7) drops "target" and one separator, so "target=_blank" gives
                      // "_blank"; a later matching parameter overrides an earlier one.
                      l_target = parameterField.stringValues[q].substring(7);
                    }
                  }

                  // A javascript: URL goes to the page script, a URL containing .wrl replaces the
                  // world, and anything else opens as a document in the chosen frame.
                  if (l_url.startsWith("javascript:")) {
                    browser.callJavaScript(l_url.substring(
                        "javascript:".length()), l_target);
                  } else if (l_url.indexOf(".wrl") != -1){
                    // worlds are only loaded into the current frame
                    if (l_target.equals("_self")) {
                      browser.loadURL(resolveURL(baseUrl, l_url));
                    }
                  } else {
                    try {
                      URL l_docURL = browser.toURL(resolveURL(baseUrl, l_url));
                      browser.getAppletContext().showDocument(l_docURL,l_target);
                    } catch (Exception e) {}
                  }
                } else {
                  // "#name" binds the named node
                  l_url = l_url.substring(1);
                  try {
                     browser.bindNode(browser.getNode(l_url));
                  } catch (Exception ee) {}
                }
              }
            }
          }
        }

        // Every child is visited, including children of an anchor that has fired, so nested
        // anchors are handled as well.
        int l_limit = group.nodeValues.length;
        for (int i=0; i<l_limit; i++) {
          SceneNode l_node = (SceneNode)group.nodeValues[i];
          if (l_node != null) l_node.handleAnchor(a_noAnchor);
        }
    }

    // relative urls get the base url
    static String resolveURL(String a_baseUrl, String a_url) {
        if (a_url.indexOf(':') == -1 || a_url.indexOf(':') >= a_url.indexOf('/')) {
          return a_baseUrl + a_url;
        }
        return a_url;
    }

    protected void markChanged(NodeField a_field) {
        // The browser's sceneChanged flag is set before the field fires.
        browser.sceneChanged = true;
        a_field.fireChanged();
    }

    // searches the subtree for a node bound to the touched node
    private void findBindable(Node[] a_nodes) {

        // Descends through every GenericNode child. Other children are checked only when their
        // type is 16, by comparing the node in their bindingField with browser.touchedNode. Each
        // match overwrites the state, so the last match in traversal order wins. The description
        // always comes from the anchor that started the search.
        int l_limit = a_nodes.length;
        for (int i=0; i<l_limit; i++) {
            SceneNode l_node = (SceneNode)a_nodes[i];
            if (l_node != null) {
              if (l_node instanceof GenericNode) {
                findBindable(((GenericNode)l_node).group.nodeValues);
              } else if (l_node.nodeType == 16){
                BindableNode l_bindable = (BindableNode)((LightNode)l_node).bindingField.boundNode;
                if (l_bindable == browser.touchedNode) {
                  browser.anchorState = 2;
                  browser.anchorDescription = descriptionField.stringValue;
                  anchorPending = true;
                  anchorTarget = l_bindable;
                }
              }   
            }
        }
    }

    // computes the world and normal matrices and passes them to the children
   protected void computeTransform(float[] aw,float[] an) {

        switch (nodeType) {
          case 1:
            // updateLocalMatrix also fills normalMatrix with this node's rotation, which is then
            // combined with the parent's.
            updateLocalMatrix();
            prirafen3d.concatenateMatrix(localMatrix,aw,worldMatrix);
            prirafen3d.concatenateMatrix(normalMatrix,an,normalMatrix);
            break;
          case 2:
          case 3:
          case 11:
            // These types add no transform of their own, so they reuse the parent's matrices.
            System.arraycopy(aw,0,worldMatrix,0,12);
            System.arraycopy(an,0,normalMatrix,0,12);
            break;
          case 4:
            // computeBillboard fills localMatrix and normalMatrix from the parent's normal matrix;
            // they are then combined the same way as for a transform.
            computeBillboard(aw,an);
            prirafen3d.concatenateMatrix(localMatrix,aw,worldMatrix);
            prirafen3d.concatenateMatrix(normalMatrix,an,normalMatrix);
            break;
          case 12: {
            System.arraycopy(aw,0,worldMatrix,0,12);
            System.arraycopy(an,0,normalMatrix,0,12);
            // The selection distance is the length of the parent's translation (currentMatrix
            // entries 9..11, still the parent's here) plus this node's translation.
            float lx = browser.currentMatrix[9]+translation.floatValues[0];
            float ly = browser.currentMatrix[10]+translation.floatValues[1];
            float lz = browser.currentMatrix[11]+translation.floatValues[2];
            float ld = (float)Math.sqrt(lx*lx+ly*ly+lz*lz);
            int l_count = levelRanges.floatValues.length;
            float lo = 0.0f;
            float lj = 0.0f;
            int i;
            // pick the child of the first range the distance falls in
            for (i = 0; i < l_count; i++) {
              lj = levelRanges.floatValues[i];
              if (ld >= lo && ld < lj) {
                lodSelection[0] = (SceneNode)levelChildren.nodeValues[i];
                break;
              }
            }
            // Past the last range, or when there are no ranges, the last child is used. If neither
            // branch picks, lodSelection keeps the child from the previous pass.
            if (i == l_count && ld >= lj && levelChildren.nodeValues.length > 0) {
              lodSelection[0] = (SceneNode)levelChildren.nodeValues[levelChildren.nodeValues.length-1];
            }
            group.nodeValues = lodSelection;
            break;
          }
          case 17: {
            System.arraycopy(aw,0,worldMatrix,0,12);
            System.arraycopy(an,0,normalMatrix,0,12);
            int id = whichChoice.intValue;
            // A valid index shows that one child only; any other value falls back to allChildren.
            if (id >= 0 && id < choices.nodeValues.length) {
              lodSelection[0] = (SceneNode)choices.nodeValues[id];
              group.nodeValues = lodSelection;
            } else {
              group.nodeValues = allChildren;
            }
            break;
          }
        }
        // Set before the bounds test; children read it as their parent's matrix.
        browser.currentMatrix = worldMatrix;

        // When boundsVisible returns false, the whole subtree, lights included, is skipped.
        if (!browser.boundsVisible(boundsCenter.floatValues,boundsSize.floatValues)) {
           return;
        }

        int l_limit = group.nodeValues.length;
        // transform and collect directional lights
        for (int i=0; i<l_limit; i++) {
          SceneNode l_node = (SceneNode)group.nodeValues[i];
          // At most 10 lights are stored across one traversal; later ones are ignored.
          if (l_node != null && l_node.nodeType == 9
              && browser.lightCount < 10) {
            LightNode l_lightNode = (LightNode)l_node;
            // check if light is on
            if ( l_lightNode.onField.boolValue) {
              float l_tx = l_lightNode.directionField.floatValues[0];
              float l_ty = l_lightNode.directionField.floatValues[1];
              float l_tz = l_lightNode.directionField.floatValues[2];
              float l_d = (float)Math.sqrt(l_tx*l_tx+l_ty*l_ty+l_tz*l_tz);
              // A zero direction is left as it is rather than divided by zero.
              if (l_d != 0.0f) {
                float l_dInv = 1.0f /l_d;
                l_tx *= l_dInv;
                l_ty *= l_dInv;
                l_tz *= l_dInv;
              }
              // The unit direction is multiplied as a row vector by the 3x3 block of normalMatrix.
              float r = l_tx*normalMatrix[0]+l_ty*normalMatrix[3]+l_tz*normalMatrix[6];
              float s = l_tx*normalMatrix[1]+l_ty*normalMatrix[4]+l_tz*normalMatrix[7];
              float t = l_tx*normalMatrix[2]+l_ty*normalMatrix[5]+l_tz*normalMatrix[8];

              // Four floats per light: lightCount << 2 equals lightCount * 4, so the third light
              // (count 2) fills entries 8..11 with x, y, z and intensity; the post-increment
              // counts it.
              int x = browser.lightCount++ << 2;
              browser.lightVectors[x] =   r;
              browser.lightVectors[x+1] = s;
              browser.lightVectors[x+2] = t;
              browser.lightVectors[x+3] = l_lightNode.intensityField.floatValue;
            }
          }
        }
        // pass the matrices and the collected lights down to the children
        int l_lightCount = browser.lightCount;
        for (int i = 0; i<l_limit; i++) {
          // Reset for each child because the child's own traversal overwrites these browser
          // fields.
          browser.currentMatrix = worldMatrix;
          browser.currentNormalMatrix = normalMatrix;
          browser.lightCount = l_lightCount;

          SceneNode l_node = (SceneNode)group.nodeValues[i];
          if (l_node != null) {
            // Type 16 children go to browser.handleLightNode instead of being traversed.
            if (l_node.nodeType == 16) {
              browser.handleLightNode((LightNode)l_node);  
            } else {
              l_node.computeTransform(worldMatrix,normalMatrix);
            }
          }
        }
    }

    // rotates around the axis so that the children face the viewer
    private void computeBillboard(float[] aw, float[] an) {
       // default target vector (0,0,-1)
       float rvec_x = 0f;
       float rvec_y = 0f;
       float rvec_z = -1f;

       float axis_x = axisField.floatValues[0];
       float axis_y = axisField.floatValues[1];
       float axis_z = axisField.floatValues[2];

      // axis in the current orientation
      float nvec_x = (axis_x*an[0]+axis_y*an[3]+axis_z*an[6]);
      float nvec_y = (axis_x*an[1]+axis_y*an[4]+axis_z*an[7]);
      float nvec_z = (axis_x*an[2]+axis_y*an[5]+axis_z*an[8]);
      float nvec_len = (float)Math.sqrt(nvec_x*nvec_x+nvec_y*nvec_y+nvec_z*nvec_z);

      // With a near-zero axis, the local matrix becomes the transpose of the parent's rotation,
      // its inverse, which cancels that rotation for the children.
      if ((Math.abs(axis_x)+Math.abs(axis_y)+Math.abs(axis_z)) < 0.001f) {
        // no axis: undo the rotation completely
        prirafen3d.transposeMatrix(an,localMatrix);
        localMatrix[9] = 0f;
        localMatrix[10] = 0f;
        localMatrix[11] = 0f;
      } else {
        float l_inv = 1.0f/nvec_len;
        nvec_x = nvec_x*l_inv;
        nvec_y = nvec_y*l_inv;
        nvec_z = nvec_z*l_inv;

        axis_x = axis_x*l_inv;
        axis_y = axis_y*l_inv;
        axis_z = axis_z*l_inv;

        // project the target vector onto the plane normal to the axis
        float rdist = -(rvec_x*nvec_x+rvec_y*nvec_y+rvec_z*nvec_z);
        rvec_x = rvec_x+rdist*nvec_x;
        rvec_y = rvec_y+rdist*nvec_y;
        rvec_z = rvec_z+rdist*nvec_z;

        float rvec_len = (float)Math.sqrt(rvec_x*rvec_x+rvec_y*rvec_y+rvec_z*rvec_z);

        if (rvec_len > 0.0f) {
          rvec_len = 1.0f/rvec_len;
          rvec_x = rvec_x*rvec_len;
          rvec_y = rvec_y*rvec_len;
          rvec_z = rvec_z*rvec_len;
        }

        // viewing direction
        float view_x = -an[6];
        float view_y = -an[7];
        float view_z = -an[8];

        float view_len = (float)Math.sqrt(view_x*view_x+view_y*view_y+view_z*view_z);
        if (view_len > 0.0f) {
          view_len = 1.0f/view_len;
          view_x = view_x*view_len;
          view_y = view_y*view_len;
          view_z = view_z*view_len;
        }
        // The cross product of target and view gives the turn direction, and acos of their dot
        // product gives the angle, which is 0 when they already coincide.
        float cx =  rvec_y*view_z-rvec_z*view_y;
        float cy =  rvec_z*view_x-rvec_x*view_z;
        float cz =  rvec_x*view_y-rvec_y*view_x;
        float angle = (float)Math.acos(
           rvec_x*view_x+rvec_y*view_y+rvec_z*view_z);

        float len = (float)Math.sqrt(cx*cx+cy*cy+cz*cz);
        if (len>0.0f) {
          float l_lenInv = 1.0f/len;
          cx = cx*l_lenInv;
          cy = cy*l_lenInv;
          cz = cz*l_lenInv;
        }

        // The sign of the cross product along the turned axis picks the sign of the angle.
        if ((len > 0.0f) && (nvec_x*cx+nvec_y*cy+nvec_z*cz)>0.0f) {
          prirafen3d.rotationMatrix(axis_x,axis_y,axis_z,-angle,localMatrix);
        } else {
          prirafen3d.rotationMatrix(axis_x,axis_y,axis_z,angle,localMatrix);
        }
      }

      // The billboard's normal matrix starts as the same rotation as its local matrix.
      System.arraycopy(localMatrix,0,normalMatrix,0,12);   
    }

    /**
     * For a transform, builds localMatrix from center plus translation, the rotation, and the
     * scale applied inside the scale orientation, then removes the transformed center. Types 2, 3
     * and 4 get the unit matrix, and other types leave localMatrix untouched.
     */
    protected void updateLocalMatrix() {

        float sx, sy, sz;
        float cx, cy, cz;
        float tx, ty, tz;
        float rx, ry, rz, rw;
        float ox, oy, oz, ow; 

        switch (nodeType) {
          case 1:

          cx = center.floatValues[0]; cy = center.floatValues[1]; cz = center.floatValues[2];
          tx = translation.floatValues[0]; ty = translation.floatValues[1]; tz = translation.floatValues[2];


          rx = rotation.floatValues[0]; ry = rotation.floatValues[1];
          rz = rotation.floatValues[2]; rw = rotation.floatValues[3];
          sx = scale.floatValues[0]; sy = scale.floatValues[1]; sz = scale.floatValues[2];
          ox = scaleOrientation.floatValues[0]; oy = scaleOrientation.floatValues[1];
          oz = scaleOrientation.floatValues[2]; ow = scaleOrientation.floatValues[3];

          float[] l = localMatrix;
          // browser.tempMatrix is scratch space shared by all nodes; its contents are overwritten
          // here.
          float[] l_orientation = browser.tempMatrix;

          prirafen3d.unitMatrix(l);
          // The translation starts as center plus translation; the center is removed at the end,
          // once the 3x3 block is final.
          l[9] = cx+tx;l[10]=cy+ty;l[11]=cz+tz;    
    
          prirafen3d.rotationMatrix(rx,ry,rz,rw,l);

          // Copied before scaling, so normalMatrix holds the rotation without any scale.
          System.arraycopy(l,0,normalMatrix,0,12);

          // (0,0,1,0) is the default scale orientation, a zero rotation, so the extra products are
          // skipped for it.
          if (ox != 0.0f || oy != 0.0f || oz != 1.0f || ow != 0.0f) {
            prirafen3d.rotationMatrix(ox,oy,oz,ow,l_orientation);
            l_orientation[9] = 0f; l_orientation[10] = 0f; l_orientation[11] = 0f;
            prirafen3d.concatenateMatrix(l_orientation,l,l);
          }

          // scale
          l[0] = l[0] * sx; l[1] = l[1] * sx; l[2] = l[2] * sx;
          l[3] = l[3] * sy; l[4] = l[4] * sy; l[5] = l[5] * sy;
          l[6] = l[6] * sz; l[7] = l[7] * sz; l[8] = l[8] * sz;


          // undo the scale orientation
          if (ox != 0.0f || oy != 0.0f || oz != 1.0f || ow != 0.0f) {
            prirafen3d.transposeMatrix(l_orientation,l_orientation);
            prirafen3d.concatenateMatrix(l_orientation,l,l);
          }
          // Example: with no rotation or scale, center (1,0,0) and translation (2,0,0), entry 9
          // becomes 1 + 2 - 1 = 2, so the center only matters when rotation or scale is present.
          l[9] -= cx*l[0]+cy*l[3]+cz*l[6];
          l[10] -= cx*l[1]+cy*l[4]+cz*l[7];
          l[11] -= cx*l[2]+cy*l[5]+cz*l[8];
          break;
          case 2:
          case 3:
          case 4:
            prirafen3d.unitMatrix(localMatrix);
            break;
        }
    }

    /**
     * Records the base URL that handleAnchor uses later. For an inline with at least one URL,
     * parses the first URL with a new SceneParser, initialises the parsed nodes and runs
     * handleAnchor(true) on the result so no anchor fires during loading. The parsed root's
     * children then become this node's children. A null parse result leaves the children
     * unchanged.
     */
    protected void loadInline(String a_baseUrl) {

        baseUrl = a_baseUrl;


        if (nodeType == 11 && urlField.stringValues.length > 0) {
          String l_url = resolveURL(a_baseUrl, urlField.stringValues[0]);

          // the inline gets its own parser
          SceneParser l_parser = new SceneParser(browser, false);
          GenericNode l_node = (GenericNode)l_parser.
                                parseURL(l_url);
          if (l_node != null) {
            l_parser.initializeNodes();
            l_node.handleAnchor(true);
            group.setValueNodeArray(0,-1,l_node.group.nodeValues);
          }
          // Requested whether or not parsing produced a node.
          System.gc();
        }

    }
 
}
