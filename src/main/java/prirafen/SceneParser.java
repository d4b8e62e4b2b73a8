/*
 * Turns VRML97 text into SceneNode objects in two passes. tokenize splits the whole text into
 * tokens, then parseNode walks them recursively, choosing the node class from the type and filling
 * known fields through parseValue while skipValue steps over the rest. parseURL wraps the
 * top-level nodes in a Group, and initializeNodes must run after it, because only then do the
 * grouping nodes and image textures gathered in madeNodes get the base url and their images. DEF
 * names stay in names for USE and getNode. A main-world parser also records the first Viewpoint,
 * NavigationInfo and Background.
 */
package prirafen;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import x3d.Node;

/**
 * Reads a VRML97 world into scene nodes. The parser of the world the browser loads keeps the DEF
 * names for getNode and binds the first Viewpoint, NavigationInfo and Background.
 */
class SceneParser {

    /**
     * Maps a DEF name to its node. A later DEF with the same name replaces the earlier one for
     * every USE that follows it.
     */
    protected Hashtable names = new Hashtable();
    protected LightNode viewpoint;
    protected LightNode navigationInfo;
    protected LightNode background;

    private prirafen3d browser;
    private boolean mainWorld;
    private String baseUrl;
    private Vector madeNodes = new Vector(); // grouping nodes and textures to initialize
    private Vector tokens = new Vector();
    /**
     * Index of the next token. next and peek throw once it runs past the end, and parseURL's catch
     * turns that into a null result.
     */
    private int position;

    SceneParser(prirafen3d a_browser, boolean a_mainWorld) {
        browser = a_browser;
        mainWorld = a_mainWorld;
    }

    // returns a Group holding the top-level nodes, or null
    SceneNode parseURL(String a_url) {
        try {
            URL l_url = browser.toURL(a_url);
            // The base url is everything up to and including the last slash. For example, a world
            // at .../models/w.wrl gives a base ending in .../models/, against which textures are
            // resolved.
            baseUrl = l_url.toString().substring(0, l_url.toString().lastIndexOf('/') + 1);
            InputStream l_in = l_url.openStream();
            ByteArrayOutputStream l_bytes = new ByteArrayOutputStream();
            byte[] l_buffer = new byte[4096];
            // Reads to the end of the stream before decoding the bytes as UTF-8, so a multibyte
            // character split across two reads stays whole.
            for (int n; (n = l_in.read(l_buffer)) > 0; ) l_bytes.write(l_buffer, 0, n);
            l_in.close();
            tokenize(l_bytes.toString("UTF-8"));

            GenericNode l_root = new GenericNode("", 2, browser);
            Vector l_nodes = new Vector();
            // Top-level nodes are read until the tokens run out. ROUTEs, NULL and unknown node
            // types come back null and are dropped.
            while (position < tokens.size()) {
                SceneNode l_node = parseNode();
                if (l_node != null) l_nodes.addElement(l_node);
            }
            l_root.group.nodeValues = toNodes(l_nodes);
            // A world without a Viewpoint still gets a default one, so prepareFrame always has one
            // to read. The background may stay null.
            if (viewpoint == null) viewpoint = new LightNode("", 5, browser);
            if (navigationInfo == null) navigationInfo = new LightNode("", 6, browser);
            return l_root;
        } catch (Exception e) {
            System.out.println("Can't read " + a_url + ": " + e);
            return null;
        }
    }

    // gives every grouping node its base url (inlines load there) and loads the textures
    void initializeNodes() {
        for (int i=0; i<madeNodes.size(); i++) {
            Object l_node = madeNodes.elementAt(i);
            if (l_node instanceof GenericNode) {
                ((GenericNode)l_node).loadInline(baseUrl);
            } else {
                // Only GenericNodes and ImageTexture LightNodes are put in madeNodes, so this cast
                // holds.
                loadTexture((LightNode)l_node);
            }
        }
    }

    private void loadTexture(LightNode a_texture) {
        // Only the first url is tried. A texture with no urls keeps texels null and is drawn
        // untextured.
        if (a_texture.urlField.stringValues.length == 0) return;
        String l_url = GenericNode.resolveURL(baseUrl, a_texture.urlField.stringValues[0]);
        try {
            Image l_image = browser.getImage(browser.toURL(l_url));
            // Grabbing the whole image (sizes -1) with forceRGB true yields int pixels in the
            // default RGB model, which the cast below relies on. grabPixels blocks until the image
            // has loaded.
            PixelGrabber l_grabber = new PixelGrabber(l_image, 0, 0, -1, -1, true);
            if (l_grabber.grabPixels() && l_grabber.getPixels() != null) {
                // filterMode comes from the applet's filter parameter, and any non-zero value asks
                // for a filtered texture.
                a_texture.texels = browser.renderer.createTexture((int[])l_grabber.getPixels(),
                    l_grabber.getWidth(), l_grabber.getHeight(), browser.filterMode != 0);
            } else {
                System.out.println("Can't load texture " + l_url);
            }
        } catch (Exception e) {
            System.out.println("Can't load texture " + l_url + ": " + e);
        }
    }

    // words, numbers, "strings (kept with their opening quote) and the brackets
    private void tokenize(String a_text) {
        int i = 0;
        int l_length = a_text.length();
        while (i < l_length) {
            char c = a_text.charAt(i);
            // A comment runs to the line end, and the newline is then skipped as whitespace.
            if (c == '#') {
                while (i < l_length && a_text.charAt(i) != '\n' && a_text.charAt(i) != '\r') i++;
            } else if (c <= ' ' || c == ',') {
                // Control characters, spaces and commas all just separate tokens, so commas in
                // lists carry no meaning.
                i++;
            } else if (c == '"') {
                // Strings keep their opening quote so that parseValue and skipValue can tell them
                // from words. A backslash takes the next character literally, so an escaped quote
                // stays inside the string.
                StringBuffer l_string = new StringBuffer("\"");
                for (i++; i < l_length && a_text.charAt(i) != '"'; i++) {
                    if (a_text.charAt(i) == '\\') i++;
                    if (i < l_length) l_string.append(a_text.charAt(i));
                }
                // Steps past the closing quote. An unterminated string simply ends at the end of
                // the text.
                i++;
                tokens.addElement(l_string.toString());
            } else if ("{}[]".indexOf(c) >= 0) {
                tokens.addElement(String.valueOf(c));
                i++;
            } else {
                // A word stops at whitespace or at any bracket, comma, quote or #. For example,
                // 1.0}# gives the tokens 1.0 and }.
                int l_start = i;
                while (i < l_length && a_text.charAt(i) > ' ' && "{}[],\"#".indexOf(a_text.charAt(i)) < 0) i++;
                tokens.addElement(a_text.substring(l_start, i));
            }
        }
    }

    private String next() {
        return (String)tokens.elementAt(position++);
    }

    private String peek() {
        return (String)tokens.elementAt(position);
    }

    // skips a { } or [ ] block with everything in it
    private void skipBlock() {
        // The first token must be an opener, so the loop ends at its matching closer. Braces and
        // square brackets count alike.
        int l_depth = 0;
        do {
            String l_token = next();
            if (l_token.equals("{") || l_token.equals("[")) l_depth++;
            if (l_token.equals("}") || l_token.equals("]")) l_depth--;
        } while (l_depth > 0);
    }

    // a node, DEF, USE or ROUTE; null for what is skipped
    private SceneNode parseNode() {
        String l_token = next();
        if (l_token.equals("ROUTE")) {
            // A ROUTE is written as ROUTE a.b TO c.d, which is three tokens after the keyword.
            position += 3; // from TO to
            return null;
        }
        // A USE of an unknown name yields null and the reference is dropped. A known name returns
        // the same node object, so the node is shared.
        if (l_token.equals("USE")) return (SceneNode)names.get(next());
        String l_name = null;
        if (l_token.equals("DEF")) {
            l_name = next();
            l_token = next();
        }
        if (l_token.equals("NULL")) return null;
        // Scans the type names from the end down. Index 0, which holds null, marks an unknown
        // type, whose whole body is skipped.
        int l_type = SceneNode.TYPE_NAMES.length - 1;
        while (l_type > 0 && !l_token.equals(SceneNode.TYPE_NAMES[l_type])) l_type--;
        if (l_type == 0) {
            skipBlock();
            return null;
        }
        next(); // {

        SceneNode l_node;
        // Transform, Group, Anchor, Billboard, Inline, LOD and Switch become GenericNodes.
        // IndexedFaceSet, IndexedLineSet and PointSet become BindableNodes, and every other type
        // becomes a LightNode.
        if (l_type <= 4 || l_type == 11 || l_type == 12 || l_type == 17) {
            l_node = new GenericNode(l_name, l_type, browser);
            madeNodes.addElement(l_node);
        } else if (l_type >= 18) {
            l_node = new BindableNode(l_name, l_type, browser);
        } else {
            l_node = new LightNode(l_name, l_type, browser);
            // Among the LightNodes, only ImageTextures need initializeNodes, to load their image.
            if (l_type == 13) madeNodes.addElement(l_node);
        }
        // The name is registered before the body is parsed, so a USE inside the node's own fields
        // already finds it.
        if (l_name != null) names.put(l_name, l_node);
        if (mainWorld) {
            // Only the first node of each of these types is recorded; later ones are parsed but
            // not bound.
            if (l_type == 5 && viewpoint == null) viewpoint = (LightNode)l_node;
            if (l_type == 6 && navigationInfo == null) navigationInfo = (LightNode)l_node;
            if (l_type == 7 && background == null) background = (LightNode)l_node;
        }

        while (!peek().equals("}")) {
            String l_fieldName = next();
            NodeField l_field = l_node.findField(l_fieldName);
            // headlight is handled separately because NavigationInfo has no NodeField for it. It
            // takes one token, and only TRUE turns it on.
            if (l_type == 6 && l_fieldName.equals("headlight")) {
                ((LightNode)l_node).headlight = next().equals("TRUE");
            } else if (l_field == null) {
                // Unknown fields are still consumed so that parsing stays in step with the tokens.
                skipValue();
            } else {
                parseValue(l_node, l_field);
            }
        }
        next(); // }
        return l_node;
    }

    private void skipValue() {
        String l_token = peek();
        if (l_token.equals("[")) {
            skipBlock();
        } else if (l_token.equals("DEF") || l_token.equals("USE") || l_token.equals("NULL")
                   || ((String)tokens.elementAt(position + 1)).equals("{")) {
            // A node value (a keyword, or a word followed by {) is parsed in full and then
            // discarded, but any DEF inside it stays in names.
            parseNode();
        } else {
            // scalars: numbers, strings, TRUE and FALSE
            while (position < tokens.size()) {
                char c = peek().charAt(0);
                if (c != '"' && c != '-' && c != '+' && c != '.' && !Character.isDigit(c)
                    && !peek().equals("TRUE") && !peek().equals("FALSE")) break;
                position++;
            }
        }
    }

    private void parseValue(SceneNode a_node, NodeField a_field) {
        switch (a_field.id) {
          // These node-list fields accept either a bracketed list or a single node without
          // brackets.
          case 1: case 25: case 42: { // MFNode
            Vector l_nodes = new Vector();
            if (peek().equals("[")) {
                next();
                while (!peek().equals("]")) {
                    SceneNode l_node = parseNode();
                    if (l_node != null) l_nodes.addElement(l_node);
                }
                next();
            } else {
                SceneNode l_node = parseNode();
                if (l_node != null) l_nodes.addElement(l_node);
            }
            a_field.nodeValues = toNodes(l_nodes);
            break;
          }
          case 16: case 17: case 23: case 24: case 31: case 33: // SFNode
            // NULL, an unknown type or an unknown USE name leaves boundNode null.
            a_field.boundNode = parseNode();
            break;
          case 13: // SFBool
            a_field.boolValue = next().equals("TRUE");
            break;
          case 15: case 20: case 29: // SFFloat
            a_field.floatValue = Float.parseFloat(next());
            break;
          case 43: // SFInt32
            a_field.intValue = Integer.parseInt(next());
            break;
          case 2: // SFString
            // Drops the opening quote that tokenize kept.
            a_field.stringValue = next().substring(1);
            break;
          case 3: case 4: { // MFString
            // A bracketed list is read whole; without brackets, exactly one value is read.
            Vector l_values = values(1);
            a_field.stringValues = new String[l_values.size()];
            for (int i=0; i<l_values.size(); i++) {
              a_field.stringValues[i] = ((String)l_values.elementAt(i)).substring(1);
            }
            break;
          }
          case 32: case 34: { // MFInt32
            Vector l_values = values(1);
            a_field.intValues = new int[l_values.size()];
            for (int i=0; i<l_values.size(); i++) {
              a_field.intValues[i] = Integer.parseInt((String)l_values.elementAt(i));
            }
            break;
          }
          default: { // vectors, rotations, colours and float lists
            // The width is the token count of one value without brackets: 3 for vectors and
            // colours, 4 for rotation, scaleOrientation and orientation, 1 for range, and 2 for
            // any field of a TextureCoordinate.
            int l_width = 3;
            if (a_field.id == 9 || a_field.id == 11 || a_field.id == 19) l_width = 4;
            if (a_field.id == 26) l_width = 1;
            if (a_node.nodeType == 15) l_width = 2;
            Vector l_values = values(l_width);
            a_field.floatValues = new float[l_values.size()];
            for (int i=0; i<l_values.size(); i++) {
              a_field.floatValues[i] = Float.parseFloat((String)l_values.elementAt(i));
            }
          }
        }
    }

    // the tokens of a [ ] list, or of one value of that many tokens
    private Vector values(int a_width) {
        // A bracketed list is read whole whatever the width. For example, point [0 0 0 1 0 0]
        // gives six tokens, while translation 1 2 3 without brackets reads exactly three.
        Vector l_values = new Vector();
        if (peek().equals("[")) {
            next();
            while (!peek().equals("]")) l_values.addElement(next());
            next();
        } else {
            for (int i=0; i<a_width; i++) l_values.addElement(next());
        }
        return l_values;
    }

    private static Node[] toNodes(Vector a_nodes) {
        // The array's runtime type is SceneNode[], so only SceneNodes can be stored in it later.
        Node[] l_nodes = new SceneNode[a_nodes.size()];
        a_nodes.copyInto(l_nodes);
        return l_nodes;
    }
}
