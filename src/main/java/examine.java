/*
 * Drives a trackball-style examine control for an X3D scene that lives in another applet on the
 * same page. A worker thread started in start() loops every 30 ms: it finds a browser among the
 * page's applets, then connects to a root Transform and the bound viewpoint, and afterwards
 * reapplies the pending drag while a button or arrow key is held. Input events from the browser
 * build up drag distances in dragDx and dragDy. applyDrag turns these into a rotation of the root
 * node or, with Ctrl or twist mode, moves the viewpoint along its line to the root. The worker
 * thread and the event callbacks share all of these fields.
 */
import prirafen.prirafen3d;

import java.applet.Applet;
import java.awt.Event;
import java.util.Enumeration;

import x3d.Browser;
import x3d.EventObserver;
import x3d.Field;
import x3d.Node;

public class examine extends Applet implements Runnable, EventObserver {
  private Browser browser = null;
  private prirafen3d prirafenBrowser = null;
  private Thread worker;
  private Node rootNode = null;
  private Field translationField = null;  
  private Field rotationField = null;
  /**
   * Root translation read at connect time; updateViewpoint measures offset from it and the zoom
   * distance limits are checked against it.
   */
  private float[] rootTranslation = new float[3];
  private float[] rootRotation = new float[4];
  private Node  viewpoint = null;
  private Field positionField = null;
  private Field orientationField = null;
  private float[] viewpointPosition = new float[3];
  private float[] viewpointOrientation = new float[3];
  private float[] newPosition = new float[3];
  /**
   * Root translation minus viewpoint position, taken in updateViewpoint; zoom moves the viewpoint
   * along this vector.
   */
  private float[] offset = new float[3];
  private boolean running = false;
  private int lastX = 0;
  private int lastY = 0;
  /**
   * Drag built up since the last press, in pixels; positive dragDx means the pointer moved left,
   * positive dragDy means it moved down; both return to zero on button or key release.
   */
  private int dragDx = 0;
  private int dragDy = 0;
  /**
   * Deltas behind the current dragMatrix, so computeDragMatrix runs only when the built-up drag
   * changes.
   */
  private int prevDx = 0;
  private int prevDy = 0;
  private float[] rotMatrix = new float[12]; // world model rotation matrix
  private float[] viewMatrix = new float[12]; //viewpoint matrix
  /**
   * Transpose of viewMatrix, which is its inverse because viewMatrix is a pure rotation.
   */
  private float[] inverseView = new float[12]; // inverse view
  private float[] dragMatrix = new float[12]; // drag rotation matrix

  // intermediate matrix products
  private float[] rotationInView = new float[12];
  private float[] draggedInView = new float[12];
  private float[] draggedRotation = new float[12];

  /**
   * When on, vertical drag always zooms, as holding Ctrl does otherwise.
   */
  private boolean twistMode = false;
  private boolean ctrlDown = false;
  private boolean dragging = false;
  private float zoomScale = 1.0f;
  private float turnSpeed = 1.0f;
  private float minDistance = 4.0f;
  private float maxDistance = 10.0f;
  /**
   * A larger radius gives a smaller turn per pixel of drag; see computeDragMatrix.
   */
  private float trackballRadius = 100.0f;

  // read applet parameters
  public void init() {
    if (getParameter("turnspeed")!=null) {
      turnSpeed = Float.parseFloat(getParameter("turnspeed"));
      // turnspeed 10 gives a radius of 1/10*1000 = 100, the default; turnspeed 20 halves it to 50,
      // so the same drag turns further.
      trackballRadius = 1.0f / turnSpeed * 1000.0f;
    }

    if (getParameter("zoomspeed")!=null) {
      // Percent to fraction: zoomspeed 5 makes each pixel of vertical drag move the viewpoint by
      // 0.05 of its offset to the root.
      zoomScale = Float.parseFloat(getParameter("zoomspeed")) / 100.0f;
    }

    if (getParameter("minDistance")!=null) {
      minDistance = Float.parseFloat(getParameter("minDistance"));
    }

    if (getParameter("maxDistance")!=null) {
      maxDistance = Float.parseFloat(getParameter("maxDistance"));
    }

    String s = getParameter("twistmode");
    if (s != null && s.toLowerCase().equals("on")) { twistMode = true; }
  }

  // start the timer thread
  public void start() {
    // Guard so repeated start calls never create a second worker.
    if (worker==null) {
      worker = new Thread(this);
      worker.setPriority(Thread.MAX_PRIORITY);
      worker.start();
    }
  }

  // stop the applet
  public void stop() {
    if (worker!=null) {
      // Clearing worker ends the run loop, which tests it on each pass; running is reset so the
      // scene is reconnected after a restart.
      worker.stop();
      worker=null;
      running = false;
    }
  }

  public void destroy() {
    if (browser != null) {
      browser.removeAWTObserver(this);
      browser.removeBrowserObserver(this);
    }
    browser = null;
    super.destroy();
  }

  // connect to the first applet on the page that is an X3D browser
  public synchronized boolean connectX3d() {
    try {
      // The first applet that casts to Browser is taken; applets that fail the cast throw and are
      // skipped by the inner catch.
      Enumeration e = this.getAppletContext().getApplets();
      if (e != null) {
        while (e.hasMoreElements()==true) {
          try {
            Browser b =(Browser) e.nextElement();
            System.out.println("Got browser: " + 
               b.getProperty("Version"));
            browser = b;
            prirafenBrowser = (prirafen3d)b;
            return true;
          } catch (Exception ee) {continue;}
        } 
 
      } else { return false; }
    } catch (Exception e) { 
      browser = null;
    }
    return false;
  }

  // connect to scene and initialize 
  private boolean connectScene() {

    if (browser != null) {

      // get the scene graph root node
      try {
        // first try the browser's name lookup
        rootNode = browser.getNode("ROOT"); 
      } catch (Exception e1) {
        // then parse the world array
        Node[] world =  browser.getWorld(); 
        if (world == null) {
          return false;
        } else {
          for (int i=0 ; i<world.length; i++) {
            if (world[i].getType().equals("Transform")) {
              rootNode = world[i]; 
              break;
            }
          }
          if (rootNode == null) { 
            System.out.println("Can't connect to root node.");
            stop(); 
          }
        }
      }

      // get root node's rotation and translation fields
      try {
        translationField = rootNode.getField("translation");
        rotationField = rootNode.getField("rotation");
        rootTranslation = translationField.getValueFloatArray(0,-1);
        rootRotation = rotationField.getValueFloatArray(0,-1);
      } catch (Exception e2) {
        return false;
      }
      System.out.println("got nodes.");
 
      // get initial viewpoint and its fields
      if (!updateViewpoint()) {
        return false;
      }

      // register for AWT and browser events
      browser.addAWTObserver(this);
      browser.addBrowserObserver(this);

      return true; 
    }
    return false;
  }

  private boolean updateViewpoint() {
    try {
      viewpoint = (Node)browser.getProperty("BoundViewpoint"); 
      positionField = viewpoint.getField("position");
      orientationField = viewpoint.getField("orientation");
      viewpointPosition = positionField.getValueFloatArray(0,-1);

      for (int i=0;i<3;i++) {
        offset[i] = rootTranslation[i] - viewpointPosition[i];
      }

      viewpointOrientation = orientationField.getValueFloatArray(0,-1);
      // The angle is negated to build viewMatrix, and its transpose becomes inverseView; applyDrag
      // places the drag rotation between these two.
      prirafen3d.rotationMatrix(viewpointOrientation[0],
                               viewpointOrientation[1],
                               viewpointOrientation[2],
                               -viewpointOrientation[3],viewMatrix);
      prirafen3d.transposeMatrix(viewMatrix, inverseView);
    } catch (Exception e) {
      return false;
    } 
    return true;
  }

  // compute the drag matrix
  private void computeDragMatrix(int dx, int dy, float[] m) {

      // Worked example: with radius 100 and a drag of 100 pixels, length2 = 141.4 and costheta =
      // sintheta = 0.707, a 45-degree turn. Entries 0..8 form a rotation by that angle about an
      // axis in the xy plane at right angles to (dx, dy); entries 9..11 are not written.
      float length1 = (float)Math.sqrt(dx*dx + dy*dy);
      float length2 = (float)Math.sqrt(trackballRadius*trackballRadius + length1*length1);
                  
      float costheta = trackballRadius/length2;
      float sintheta = length1/length2;

      m[0] = costheta + (dy/length1)*(dy/length1)*(1-costheta);
      m[1] = -1*(dx/length1)*(dy/length1)*(1-costheta); 
      m[2] = (dx/length1)*sintheta;
      m[3] = -1*(dx/length1)*(dy/length1)*(1-costheta); 
      m[4] = costheta + (dx/length1)*(dx/length1)*(1-costheta);
      m[5] = (dy/length1)*sintheta;
      m[6] = -1*(dx/length1)*sintheta;
      m[7] = -1*(dy/length1)*sintheta;
      m[8] = costheta;
  }

  // apply the drag matrix
  private void applyDrag() {
    float zoomOffset = 0.0f;
    Browser b = browser;

    // do nothing if not running
    if (running == false || b == null) {
      return;
    }

    // if viewpoint changed we will have to recompute matrix
    if (!viewpoint.getName().equals(
        ((Node)b.getProperty("BoundViewpoint")).getName())) {
        updateViewpoint();
    }

    // do/while(false) lets each stage leave early with break.
    do {

      if (dragDx == 0 && dragDy == 0) {
        break;
      }

      // move the viewpoint towards or away from the root node
      if (ctrlDown || twistMode) { 
        zoomOffset =  dragDy*zoomScale;
        // Example: with zoomScale 0.05 and dragDy 10, zoomOffset is 0.5, so the new position is
        // the stored position minus half the offset; a viewpoint 6 units from the root moves to 9.
        newPosition[0] = viewpointPosition[0] - zoomOffset*offset[0];
        newPosition[1] = viewpointPosition[1] - zoomOffset*offset[1];
        newPosition[2] = viewpointPosition[2] - zoomOffset*offset[2];


        float len = (float)Math.sqrt(
          (rootTranslation[0]-newPosition[0])*(rootTranslation[0]-newPosition[0]) + 
          (rootTranslation[1]-newPosition[1])*(rootTranslation[1]-newPosition[1]) +  
          (rootTranslation[2]-newPosition[2])*(rootTranslation[2]-newPosition[2]));


        // Moves that would land outside the open range (minDistance, maxDistance) are dropped, not
        // clamped.
        if (len > minDistance && len < maxDistance) {
          positionField.setValueFloatArray(0,-1,newPosition);
        }
        // The zoom uses up the vertical delta, so only a horizontal delta can go on to rotate.
        dragDy = 0;

      }

      if (dragDx == 0 && dragDy == 0) {
        break;
      }

      // Read again on every pass so the drag builds on the root's current rotation.
      rootRotation = rotationField.getValueFloatArray(0,-1);
      prirafen3d.rotationMatrix(rootRotation[0],rootRotation[1],rootRotation[2],
                                   rootRotation[3],rotMatrix);

      // if dx dy has changed recompute dragmatrix
      if ((prevDx != dragDx) || (prevDy != dragDy)) {
        computeDragMatrix(dragDx,dragDy,dragMatrix);
      }
      prevDx = dragDx; prevDy = dragDy;

      // combine the root node's rotation with the view and the drag matrix
      prirafen3d.concatenateMatrix(rotMatrix,viewMatrix,rotationInView);
      prirafen3d.concatenateMatrix(rotationInView, dragMatrix,draggedInView);

      // use inverse view
      prirafen3d.concatenateMatrix(draggedInView, inverseView, draggedRotation);

      // convert the matrix back to axis and angle
      float tr = (draggedRotation[0] + draggedRotation[4] + draggedRotation[8] - 1.0f)/2.0f;
      float angle = (float)Math.acos(Math.max(-1.0f, Math.min(1.0f, tr)));

      float an = 2.0f*(float)Math.sin(angle);
      // When sin(angle) is zero the axis cannot be recovered, so the field is left as it is.
      // Example: a 90-degree result with entry 1 = 1 and entry 3 = -1 gives the axis (0,0,1) and
      // the angle pi/2.
      if (an != 0.0f) {
        rootRotation[0] = (draggedRotation[5]-draggedRotation[7])/an;
        rootRotation[1] = (draggedRotation[6]-draggedRotation[2])/an;
        rootRotation[2] = (draggedRotation[1]-draggedRotation[3])/an;
        rootRotation[3] = angle;

        rotationField.setValueFloatArray(0,-1,rootRotation);
      }

    } while (false);
  }

  public boolean onEvent(Event event) {
    switch(event.id) {
    case Event.MOUSE_DOWN:
      dragging = true;
      lastX = event.x; 
      lastY = event.y;
      break;

    case Event.MOUSE_DRAG:

      // Deltas add up across drag events until release; x is taken as lastX minus event.x, so a
      // drag to the left gives a positive dragDx.
      dragDx = dragDx + lastX - event.x;
      dragDy = dragDy + event.y - lastY;
      lastX = event.x; 
      lastY = event.y;

      applyDrag();

      break;

    case Event.KEY_ACTION:
      // Arrow keys set a fixed delta of 10 and mark dragging, so the worker keeps applying it
      // every 30 ms until the key is released.
      dragging = true;
      switch(event.key) {
      case Event.UP:
        dragDy = -10;
        break;
      case Event.DOWN:
        dragDy = 10;
        break;
      case Event.LEFT:
        dragDx = 10;
        break;
      case Event.RIGHT:
        dragDx = -10;
        break;
      }
      applyDrag();
      break;

    case Event.KEY_ACTION_RELEASE:
      dragging = false;
      dragDx = 0; dragDy = 0;
      break;

    case Event.MOUSE_UP:
      dragDx = 0; dragDy = 0;
      dragging = false;
      break;
    }
    // Read after the switch, so the applyDrag calls above still see the Ctrl state from the
    // previous event.
    ctrlDown = event.controlDown();
    return false;
  }

  // a browser event has happened
  public boolean onEvent(int eventtype, Object source, Object target) { 
    // Only types 5 and 7 are acted on: 5 drops the browser so that run reconnects, and 7 reapplies
    // a held drag.
    switch (eventtype) {
      case 5: 
        running = false;
        browser = null;
        break;
      case 7:
        if (dragging == true) { applyDrag(); }
        break;
     }
     return false; 
  }  

  // the timer thread
  public void run() {
    while(worker!=null) {
      if (browser == null) {
        connectX3d();
      }
 
      try { Thread.sleep(30); }
       catch(InterruptedException e) {
         System.out.println(e.toString());
         stop();
       }

      // connectScene is retried on each pass until it succeeds.
      if (running == false && browser != null) {
        running = connectScene();
      } 
      if (dragging == true) { applyDrag(); }
    }
  }

}
