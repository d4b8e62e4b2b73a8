/*
 * An applet that loads a VRML97 world on its own thread and redraws whenever the scene is marked
 * changed, then draws once more as a still frame when changes stop. SceneParser builds the node
 * tree and holds the bound viewpoint and background. prepareFrame, handleLightNode and renderScene
 * are the frame steps: setting the view and background, projecting each Shape into frameObjects,
 * and passing faces, lines and points to the RenderTarget in an opaque and a see-through pass.
 * Pointer events pick the nearest face among those objects to drive anchors. Field changes,
 * loadURL and bindNode all wake the loop that waits on this applet.
 */
package prirafen;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.Vector;

import x3d.Browser;
import x3d.EventObserver;
import x3d.Node;

/**
  * The VRML97 browser applet: loads the world its url parameter names, draws it with the
  * software renderer whenever it changes, and serves the x3d interface.
  */
public class prirafen3d extends Applet implements Browser, Runnable {

    // state of the scene walk (GenericNode)
    boolean anchorsEnabled = false;
    /**
     * Set from other threads by field changes, loadWorld and bindNode, hence volatile. run clears
     * it before each frame.
     */
    volatile boolean sceneChanged = false;
    BindableNode touchedNode = null;
    int anchorState = 0;
    String anchorDescription = "";
    /**
     * These use the float[12] matrix layout described below. currentMatrix takes model points into
     * the view space that handleLightNode projects and boundsVisible tests.
     */
    float[] currentMatrix = new float[12];
    float[] currentNormalMatrix = new float[12];
    float[] tempMatrix = new float[12];
    int lightCount = 0;
    /**
     * Room for ten lights. lightCount says how many four-float groups handleLightNode sums.
     */
    float[] lightVectors = new float[40]; // direction x, y, z, intensity per light

    // state of the frame and of the object drawn (SoftwareRenderer)
    int rendererType;
    int viewWidth;
    int viewHeight;
    boolean halfResolution = false;
    float nearClip = 0.1f;
    float focalLength;
    boolean textured;
    boolean shaded;
    boolean opaque;
    /**
     * The OR of the clip codes of the current object's vertices; 0 means every vertex is inside
     * the view and ahead of the near plane.
     */
    int clipFlag;
    /**
     * Blend weights shifted left by 8. shadeOffset holds transparency*255 and tintOffset holds the
     * remainder; for example, transparency 0.5 gives 127<<8 and 128<<8. Both weights are 0 and 255
     * in the opaque pass.
     */
    int shadeOffset;
    int tintOffset;
    int fillColor;
    int diffuseRed, diffuseGreen, diffuseBlue;
    int addRed, addGreen, addBlue;
    int[] texels;
    /**
     * The time the status text was set, or 0 when none is shown.
     */
    long statusTime = 0;
    Image statusImage;
    int antialiasMode = 0;
    int filterMode = 0;
    int frameFaceCount, frameLineCount, framePointCount, frameObjectCount;
    SceneParser viewer; // the parser of the loaded world, holding what it binds
    float[] viewMatrix = new float[12];
    Object[] overlayImages = new Object[0];
    boolean[] overlayVisible = new boolean[0];
    int[][] overlayPositions = new int[0][];

    RenderTarget renderer;
    private GenericNode root = null;
    private String pendingURL = null;
    private Thread worker = null;
    private int[] backgroundPixels;
    /**
     * Guards frameObjects between the render loop's render call and pick on the event thread.
     */
    private Object frameLock = new Object();
    private Vector frameObjects = new Vector();
    Vector awtObservers = new Vector();
    Vector browserObservers = new Vector();

    // a Shape placed in this frame: its geometry in view space and the light of each face
    private static class FrameObject {
        /**
         * intensities is indexed by a face's first position in coordIndex and is null for lines
         * and points.
         */
        LightNode shape;
        BindableNode geometry;
        Vertex[] vertices;
        float[] intensities;
    }

    // read the applet parameters and make the renderer
    public void init() {
        // A missing parameter reads as 0.
        antialiasMode = intParameter("antialias");
        filterMode = intParameter("filter");
        halfResolution = "on".equalsIgnoreCase(getParameter("halfres"));

        Vector l_images = new Vector();
        Vector l_positions = new Vector();
        MediaTracker l_tracker = new MediaTracker(this);
        String s;
        // Overlays are read as overlay0, overlay1 and so on, up to the first missing one. Each
        // value is an image name followed by x and y.
        for (int i=0; (s = getParameter("overlay" + i)) != null; i++) {
            StringTokenizer l_words = new StringTokenizer(s);
            Image l_image = getImage(getDocumentBase(), l_words.nextToken());
            l_tracker.addImage(l_image, i);
            l_images.addElement(l_image);
            l_positions.addElement(new int[] {Integer.parseInt(l_words.nextToken()),
                                                      Integer.parseInt(l_words.nextToken())});
        }
        // Waits for every overlay image. An interrupt just goes on with whatever has loaded.
        try { l_tracker.waitForAll(); } catch (InterruptedException e) {}
        overlayImages = l_images.toArray();
        overlayVisible = new boolean[overlayImages.length];
        Arrays.fill(overlayVisible, true);
        overlayPositions = new int[l_positions.size()][];
        l_positions.copyInto(overlayPositions);

        // The applet's size at init fixes the view size and the background buffer.
        viewWidth = getSize().width;
        viewHeight = getSize().height;
        backgroundPixels = new int[viewWidth * viewHeight];
        renderer = new SoftwareRenderer();
        renderer.initialize(this, viewWidth, viewHeight, null);
        setLayout(new BorderLayout());
        add(renderer.getComponent(), BorderLayout.CENTER);
    }

    private int intParameter(String a_name) {
        String s = getParameter(a_name);
        return s == null ? 0 : Integer.parseInt(s.trim());
    }

    public void start() {
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    public void stop() {
        // Clearing worker makes run's loop condition fail, and the notify wakes run if it is
        // waiting.
        worker = null;
        synchronized (this) { notifyAll(); }
    }

    // loads the world, then draws while the scene changes and once more when it comes to rest
    public void run() {
        // The world loads on this thread before the first paint. A restarted thread keeps a root
        // that is already loaded.
        if (root == null && getParameter("url") != null) loadWorld(getParameter("url"));
        // the first paint starts the production of the renderer's frame image
        Component l_component = renderer.getComponent();
        Graphics l_graphics = l_component.getGraphics();
        if (l_graphics != null) l_component.paint(l_graphics);

        boolean l_still = false;
        while (worker == Thread.currentThread()) {
            if (pendingURL != null) {
                String l_url = pendingURL;
                pendingURL = null;
                loadWorld(l_url);
            }
            // Draws while sceneChanged is set, then exactly once more with l_still true. For
            // example, after a load, frame 1 draws moving, frame 2 draws still, and the thread
            // then waits.
            if (root != null && (sceneChanged || !l_still)) {
                l_still = !sceneChanged;
                // Cleared before rendering, so a change made during the frame sets it again and
                // brings another frame.
                sceneChanged = false;
                synchronized (frameLock) {
                    renderer.render(root, l_still);
                }
                // Browser observers hear about each drawn frame.
                fireEvent(7, this, null);
            } else {
                synchronized (this) {
                    try {
                        // The condition is checked again under the lock, so a notify between the
                        // test above and wait is not lost.
                        if (!sceneChanged && pendingURL == null && worker == Thread.currentThread()) wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * If parsing fails, the old world stays. viewer and root change together, and only after
     * inlines and textures are set up.
     */
    private void loadWorld(String a_url) {
        SceneParser l_parser = new SceneParser(this, true);
        GenericNode l_root = (GenericNode)l_parser.parseURL(a_url);
        if (l_root != null) {
            l_parser.initializeNodes();
            viewer = l_parser;
            root = l_root;
            sceneChanged = true;
        }
    }

    // ---- x3d.Browser

    public Object getProperty(String a_name) {
        if (a_name.equals("Version")) return "prirafen3d 1.0";
        if (a_name.equals("BoundViewpoint")) return viewer == null ? null : viewer.viewpoint;
        return null;
    }

    public Node getNode(String a_name) {
        // Only DEF names from the main world are found, and an unknown name throws.
        Node l_node = viewer == null ? null : (Node)viewer.names.get(a_name);
        if (l_node == null) throw new IllegalArgumentException("No node named " + a_name);
        return l_node;
    }

    public Node[] getWorld() {
        return root == null ? null : root.group.nodeValues;
    }

    public void addAWTObserver(EventObserver a_observer) {
        awtObservers.addElement(a_observer);
    }

    public void removeAWTObserver(EventObserver a_observer) {
        awtObservers.removeElement(a_observer);
    }

    public void addBrowserObserver(EventObserver a_observer) {
        browserObservers.addElement(a_observer);
    }

    public void removeBrowserObserver(EventObserver a_observer) {
        browserObservers.removeElement(a_observer);
    }

    void fireEvent(int a_type, Object a_source, Object a_target) {
        // Works on a copy, so observers may add or remove themselves while an event is delivered.
        Object[] l_observers = browserObservers.toArray();
        for (int i=0; i<l_observers.length; i++) {
            ((EventObserver)l_observers[i]).onEvent(a_type, a_source, a_target);
        }
    }

    // the old-style events of the renderer's component come here
    public boolean handleEvent(Event a_event) {
        Object[] l_observers = awtObservers.toArray();
        for (int i=0; i<l_observers.length; i++) {
            ((EventObserver)l_observers[i]).onEvent(a_event);
        }
        // A move updates the touched anchor and the status text; only a press lets an anchor act.
        if (a_event.id == Event.MOUSE_MOVE || a_event.id == Event.MOUSE_DOWN) {
            pick(a_event.x, a_event.y, a_event.id == Event.MOUSE_DOWN);
        }
        // Always reports the event as handled.
        return true;
    }

    // finds the nearest face under the pointer and shows or follows its anchor
    private void pick(int a_x, int a_y, boolean a_click) {
        if (root == null) return;
        synchronized (frameLock) {
            touchedNode = null;
            float l_nearest = 0f;
            for (int i=0; i<frameObjects.size(); i++) {
                FrameObject l_object = (FrameObject)frameObjects.elementAt(i);
                // Only IndexedFaceSets can be picked.
                if (l_object.geometry.nodeType != 18) continue;
                int[] ci = l_object.geometry.coordIndexField.intValues;
                Vertex[] v = l_object.vertices;
                for (int s = 0, e; s < ci.length; s = e + 1) {
                    e = faceEnd(ci, s);
                    for (int k = s + 1; k < e - 1; k++) {
                        Vertex a = v[ci[s]], b = v[ci[k]], c = v[ci[k+1]];
                        // Skips triangles with a vertex not ahead of the near plane, whose
                        // projection is not usable.
                        if (((a.clipCode | b.clipCode | c.clipCode) & 0x10) != 0) continue;
                        // d is twice the signed screen area of the triangle. p and q are the
                        // barycentric weights of b and c at the pointer, so the pointer is inside
                        // when both are non-negative and p+q is at most 1.
                        float d = (b.screenX-a.screenX)*(c.screenY-a.screenY) - (c.screenX-a.screenX)*(b.screenY-a.screenY);
                        if (d == 0f) continue;
                        float p = ((a_x-a.screenX)*(c.screenY-a.screenY) - (c.screenX-a.screenX)*(a_y-a.screenY)) / d;
                        float q = ((b.screenX-a.screenX)*(a_y-a.screenY) - (a_x-a.screenX)*(b.screenY-a.screenY)) / d;
                        // r interpolates recipZ, which grows as depth shrinks, so the largest r is
                        // the nearest hit; for example, recipZ 50 beats 20.
                        float r = a.recipZ + p*(b.recipZ-a.recipZ) + q*(c.recipZ-a.recipZ);
                        if (p >= 0f && q >= 0f && p + q <= 1f && r > l_nearest) {
                            l_nearest = r;
                            touchedNode = l_object.geometry;
                        }
                    }
                }
            }
        }
        // Anchors may act only during this walk and only on a click. A final anchorState of 2
        // shows anchorDescription.
        anchorState = 0;
        anchorsEnabled = a_click;
        root.handleAnchor(false);
        anchorsEnabled = false;
        setStatusLine(anchorState == 2 ? anchorDescription : null);
    }

    // shows the text in the status line at the bottom left of the frame, or takes it away
    private void setStatusLine(String a_text) {
        if (a_text == null) {
            // Nothing is shown, so no repaint is needed.
            if (statusTime == 0) return;
            statusTime = 0;
        } else {
            // The image is the text width plus 4 pixels each side and 18 high; filling across
            // viewWidth covers all of it.
            Image l_image = createImage(getFontMetrics(getFont()).stringWidth(a_text) + 8, 18);
            Graphics g = l_image.getGraphics();
            g.setColor(Color.black);
            g.fillRect(0, 0, viewWidth, 18);
            g.setColor(Color.white);
            g.drawString(a_text, 4, 13);
            statusImage = l_image;
            statusTime = System.currentTimeMillis();
        }
        renderer.getComponent().repaint();
    }

    // ---- what the anchors call

    void callJavaScript(String a_code, String a_target) {
        try {
            // The script runs by asking the applet context to show a javascript: URL in the target
            // frame.
            getAppletContext().showDocument(new URL("javascript:" + a_code), a_target);
        } catch (MalformedURLException e) {
            System.out.println("Can't call " + a_code + ": " + e);
        }
    }

    // replaces the world, in the render thread
    void loadURL(String a_url) {
        // Only records the url and wakes run, which does the loading. A second call before then
        // replaces the first.
        pendingURL = a_url;
        synchronized (this) { notifyAll(); }
    }

    URL toURL(String a_url) throws MalformedURLException {
        return new URL(getDocumentBase(), a_url);
    }

    void bindNode(Node a_node) {
        // Only Viewpoints are bound; other node types are ignored.
        if (((SceneNode)a_node).nodeType == 5) {
            viewer.viewpoint = (LightNode)a_node;
            sceneChanged = true;
            synchronized (this) { notifyAll(); }
        }
    }

    // false when the box (size -1: none) lies wholly behind the viewer
    boolean boundsVisible(float[] a_center, float[] a_size) {
        // A negative x size means no bounds were given, so the node is always drawn.
        if (a_size[0] < 0f) return true;
        float[] m = currentMatrix;
        // z is the depth of the box centre in view space, where the view looks down -z.
        float z = a_center[0]*m[2] + a_center[1]*m[5] + a_center[2]*m[8] + m[11];
        float l_scale = 0f;
        // The largest squared length of the three basis rows bounds how far the matrix can stretch
        // the box.
        for (int i=0; i<9; i+=3) {
            l_scale = Math.max(l_scale, m[i]*m[i] + m[i+1]*m[i+1] + m[i+2]*m[i+2]);
        }
        // The radius of the box's scaled bounding sphere; for example, size 2,2,1 at unit scale
        // gives 0.5*3 = 1.5.
        float l_radius = 0.5f * (float)Math.sqrt(l_scale * (a_size[0]*a_size[0]
                                        + a_size[1]*a_size[1] + a_size[2]*a_size[2]));
        // The box counts as visible when the sphere's nearest part lies ahead of the viewer. For
        // example, a centre z of 1 with radius 1.5 gives -0.5, so it is still drawn.
        return z - l_radius < 0f;
    }

    // ---- the frame

    // view matrix from the bound viewpoint, focal length, background and an empty frame list
    void prepareFrame() {
        LightNode l_view = viewer.viewpoint;
        float[] p = l_view.positionField.floatValues;
        float[] o = l_view.orientationField.floatValues;
        // The rotation by the negated angle undoes the viewpoint's rotation, and the translation
        // then moves the viewpoint's position to the origin.
        rotationMatrix(o[0], o[1], o[2], -o[3], viewMatrix);
        for (int i=0; i<3; i++) {
            viewMatrix[9+i] = -(p[0]*viewMatrix[i] + p[1]*viewMatrix[3+i] + p[2]*viewMatrix[6+i]);
        }
        // The focal length in pixels maps half the field of view onto half the smaller side. For
        // example, a 400x300 view at the default pi/4 gives 150/tan(pi/8), about 362.
        focalLength = Math.min(viewWidth, viewHeight) / 2f
                    / (float)Math.tan(l_view.fieldOfViewField.floatValue / 2f);
        int l_sky = 0;
        if (viewer.background != null && viewer.background.skyColorField.floatValues.length >= 3) {
            l_sky = toColor(viewer.background.skyColorField.floatValues);
        }
        Arrays.fill(backgroundPixels, l_sky);
        renderer.setBackground(backgroundPixels);
        // Drops the previous frame's objects, which pick has used until now.
        frameObjects.removeAllElements();
    }

    // transforms, lights and projects the shape's geometry and keeps it for this frame
    void handleLightNode(LightNode a_shape) {
        // Skips shapes whose geometry is missing or is not a face, line or point set, and geometry
        // without coordinates.
        if (!(a_shape.bindingField.boundNode instanceof BindableNode)) return;
        BindableNode l_geometry = (BindableNode)a_shape.bindingField.boundNode;
        LightNode l_coord = (LightNode)l_geometry.coordField.boundNode;
        if (l_coord == null) return;
        float[] p = l_coord.pointField.floatValues;
        float[] m = currentMatrix;
        // Three floats make a point, and a trailing partial point is ignored.
        Vertex[] v = new Vertex[p.length / 3];
        for (int i=0, k=0; i<v.length; i++, k+=3) {
            Vertex x = v[i] = new Vertex();
            x.x = p[k]*m[0] + p[k+1]*m[3] + p[k+2]*m[6] + m[9];
            x.y = p[k]*m[1] + p[k+1]*m[4] + p[k+2]*m[7] + m[10];
            x.z = p[k]*m[2] + p[k+1]*m[5] + p[k+2]*m[8] + m[11];
            // The perspective scale is focal length over depth ahead. For example, focal 362 at z
            // -10 gives w 36.2, so x 1 lands 36.2 pixels right of centre.
            float w = focalLength / -x.z;
            x.screenX = x.x * w + viewWidth / 2;
            // Screen y grows downward, hence the negated y.
            x.screenY = -x.y * w + viewHeight / 2;
            x.recipZ = w;
            // Bits 1, 2, 4 and 8 flag points left, right, above and below the view; 0x10 flags a
            // point not ahead of the near plane.
            x.clipCode = (x.screenX < 0f ? 1 : 0) | (x.screenX > viewWidth ? 2 : 0)
                    | (x.screenY < 0f ? 4 : 0) | (x.screenY > viewHeight ? 8 : 0)
                    | (x.z > -nearClip ? 0x10 : 0);
        }
        FrameObject l_object = new FrameObject();
        l_object.shape = a_shape;
        l_object.geometry = l_geometry;
        l_object.vertices = v;
        if (l_geometry.nodeType == 18) {
            // the light of each face, kept at its first index, from its normal turned to the viewer
            int[] ci = l_geometry.coordIndexField.intValues;
            // Sized like coordIndex so that each face's light can sit at its start index.
            l_object.intensities = new float[ci.length];
            for (int s = 0, e; s < ci.length; s = e + 1) {
                e = faceEnd(ci, s);
                // Faces with fewer than three indices keep intensity 0.
                if (e - s < 3) continue;
                Vertex a = v[ci[s]], b = v[ci[s+1]], c = v[ci[s+2]];
                float nx = (b.y-a.y)*(c.z-a.z) - (b.z-a.z)*(c.y-a.y);
                float ny = (b.z-a.z)*(c.x-a.x) - (b.x-a.x)*(c.z-a.z);
                float nz = (b.x-a.x)*(c.y-a.y) - (b.y-a.y)*(c.x-a.x);
                float l_length = (float)Math.sqrt(nx*nx + ny*ny + nz*nz);
                // The viewer is at the origin, so a positive dot with the vertex position means
                // the normal points away; the negated length flips it toward the viewer.
                if (nx*a.x + ny*a.y + nz*a.z > 0f) l_length = -l_length;
                // A face whose first three points are collinear keeps intensity 0.
                if (l_length == 0f) continue;
                float l_sum = 0f;
                for (int k=0; k<lightCount*4; k+=4) {
                    // The cosine between the unit normal and the reversed light direction. Lights
                    // from behind add nothing, and the sum is capped at 1.
                    float d = -(nx*lightVectors[k] + ny*lightVectors[k+1] + nz*lightVectors[k+2]) / l_length;
                    if (d > 0f) l_sum += d * lightVectors[k+3];
                }
                l_object.intensities[s] = Math.min(l_sum, 1f);
            }
        }
        frameObjects.addElement(l_object);
    }

    // draws the opaque objects (true) or the see-through ones (false)
    void renderScene(boolean a_opaque) {
        for (int i=0; i<frameObjects.size(); i++) {
            FrameObject l_object = (FrameObject)frameObjects.elementAt(i);
            LightNode l_appearance = (LightNode)l_object.shape.appearanceField.boundNode;
            LightNode l_material = null;
            LightNode l_texture = null;
            if (l_appearance != null) {
                l_material = (LightNode)l_appearance.materialField.boundNode;
                l_texture = (LightNode)l_appearance.textureField.boundNode;
            }
            float l_transparency = l_material == null ? 0f : l_material.transparencyField.floatValue;
            // The opaque pass takes transparency of 0 or less and the other pass the rest; a shape
            // without a material counts as opaque.
            if ((l_transparency <= 0f) != a_opaque) continue;

            BindableNode l_geometry = l_object.geometry;
            boolean l_faces = l_geometry.nodeType == 18;
            opaque = a_opaque;
            int l_weight = opaque ? 0 : (int)(l_transparency * 255);
            shadeOffset = l_weight << 8;
            tintOffset = (255 - l_weight) << 8;
            // Lighting and texture apply only to face sets.
            shaded = l_faces && l_material != null;
            // Texturing also needs a loaded image and a texCoord node.
            textured = l_faces && l_texture != null && l_texture.texels != null
                    && l_geometry.texCoordField.boundNode != null;
            texels = textured ? l_texture.texels : null;
            // Without a material, the emissive colour is white and the diffuse colour black.
            fillColor = l_material == null ? 0xFFFFFF : toColor(l_material.emissiveColorField.floatValues);
            addRed = fillColor >> 16 & 0xFF;
            addGreen = fillColor >> 8 & 0xFF;
            addBlue = fillColor & 0xFF;
            int l_diffuse = l_material == null ? 0 : toColor(l_material.diffuseColorField.floatValues);
            diffuseRed = l_diffuse >> 16 & 0xFF;
            diffuseGreen = l_diffuse >> 8 & 0xFF;
            diffuseBlue = l_diffuse & 0xFF;
            Vertex[] v = l_object.vertices;
            clipFlag = 0;
            for (int k=0; k<v.length; k++) clipFlag |= v[k].clipCode;
            // The renderer reads the values set above, so they must all be in place first.
            renderer.setupObject();
            frameObjectCount++;

            if (l_geometry.nodeType == 20) {
                for (int k=0; k<v.length; k++) {
                    // Points not ahead of the near plane are dropped.
                    if (v[k].z < -nearClip) {
                        renderer.drawPoint(v[k].screenX, v[k].screenY, v[k].recipZ);
                        framePointCount++;
                    }
                }
                continue;
            }
            int[] ci = l_geometry.coordIndexField.intValues;
            int[] ti = null;
            float[] tp = null;
            if (textured) {
                // An empty texCoordIndex means the texture coordinates follow coordIndex.
                ti = l_geometry.texCoordIndexField.intValues.length > 0
                    ? l_geometry.texCoordIndexField.intValues : ci;
                tp = ((LightNode)l_geometry.texCoordField.boundNode).pointField.floatValues;
            }
            for (int s = 0, e; s < ci.length; s = e + 1) {
                e = faceEnd(ci, s);
                if (!l_faces) {
                    for (int k = s; k < e - 1; k++) {
                        // Each line gets copies of its end vertices, which carry only position,
                        // projection and clip code.
                        renderer.drawLine(copyVertex(v[ci[k]]), copyVertex(v[ci[k+1]]));
                        frameLineCount++;
                    }
                    continue;
                }
                for (int k = s; k < e; k++) {
                    // Vertices are shared between faces, so each face writes its own flat light
                    // and texture coordinates just before it is drawn.
                    v[ci[k]].intensity = l_object.intensities[s];
                    if (textured) {
                        // VRML's t runs up the image, v runs down its rows
                        v[ci[k]].u = tp[ti[k]*2];
                        v[ci[k]].v = 1f - tp[ti[k]*2+1];
                    }
                }
                // A polygon is drawn as a fan from its first vertex; for example, a quad gives
                // triangles (0,1,2) and (0,2,3).
                for (int k = s + 1; k < e - 1; k++) {
                    renderer.drawFace(v[ci[s]], v[ci[k]], v[ci[k+1]]);
                    frameFaceCount++;
                }
            }
        }
    }

    // the end of the face or polyline starting at a_start: its -1 or the end of the list
    private static int faceEnd(int[] a_index, int a_start) {
        // For [0,1,2,-1,2,3,4], start 0 gives 3, and start 4 gives 7, the list length.
        int e = a_start;
        while (e < a_index.length && a_index[e] >= 0) e++;
        return e;
    }

    private static Vertex copyVertex(Vertex a) {
        Vertex b = new Vertex();
        b.x = a.x; b.y = a.y; b.z = a.z;
        b.screenX = a.screenX; b.screenY = a.screenY; b.recipZ = a.recipZ;
        b.clipCode = a.clipCode;
        return b;
    }

    private static int toColor(float[] a_rgb) {
        int l_color = 0;
        for (int i=0; i<3; i++) {
            // Each channel scales 0..1 to 0..255 with clamping and is packed as 0xRRGGBB; for
            // example, 0.8 gives 204.
            l_color = l_color << 8 | Math.max(0, Math.min(255, (int)(a_rgb[i] * 255)));
        }
        return l_color;
    }

    // ---- matrices: float[12], a 3x3 part applied to row vectors and a translation in [9..11]

    // the rotation about the axis, into m[0..8]
    public static void rotationMatrix(float x, float y, float z, float angle, float[] m) {
        // A zero-length axis becomes the identity rotation about z.
        float l = (float)Math.sqrt(x*x + y*y + z*z);
        if (l == 0f) {
            z = 1f; l = 1f; angle = 0f;
        }
        x /= l; y /= l; z /= l;
        float c = (float)Math.cos(angle);
        float s = (float)Math.sin(angle);
        float t = 1f - c;
        // Rodrigues' rotation arranged for row vectors. Only the 3x3 part is set, and m[9..11] is
        // left as it was.
        m[0] = c + x*x*t;   m[1] = x*y*t + z*s; m[2] = x*z*t - y*s;
        m[3] = x*y*t - z*s; m[4] = c + y*y*t;   m[5] = y*z*t + x*s;
        m[6] = x*z*t + y*s; m[7] = y*z*t - x*s; m[8] = c + z*z*t;
    }

    // b = the transpose of a's 3x3 part; a and b may be the same
    public static void transposeMatrix(float[] a, float[] b) {
        float t;
        // The temporary t lets a and b be the same array.
        b[0] = a[0]; b[4] = a[4]; b[8] = a[8];
        t = a[1]; b[1] = a[3]; b[3] = t;
        t = a[2]; b[2] = a[6]; b[6] = t;
        t = a[5]; b[5] = a[7]; b[7] = t;
    }

    // c = a then b; c may be a or b
    public static void concatenateMatrix(float[] a, float[] b, float[] c) {
        // Results go into a temporary so that c can be a or b. The translation row (i 9) adds b's
        // translation, so a point is mapped by a and then by b.
        float[] r = new float[12];
        for (int i=0; i<12; i+=3) {
            for (int j=0; j<3; j++) {
                r[i+j] = a[i]*b[j] + a[i+1]*b[3+j] + a[i+2]*b[6+j] + (i == 9 ? b[9+j] : 0f);
            }
        }
        System.arraycopy(r, 0, c, 0, 12);
    }

    static void unitMatrix(float[] m) {
        // The identity: ones on the diagonal and zero translation.
        Arrays.fill(m, 0f);
        m[0] = 1f; m[4] = 1f; m[8] = 1f;
    }
}
