package x3d;

/** The browser as a client applet sees it. */
public interface Browser {
  /** "Version" gives a version string, "BoundViewpoint" the bound Viewpoint node. */
  Object getProperty(String a_name);

  /** The node of that DEF name; throws when there is none. */
  Node getNode(String a_name);

  /** The top-level nodes of the world, null while none is loaded. */
  Node[] getWorld();

  /**
   * Observers added here get the AWT events of the browser's drawing.
   */
  void addAWTObserver(EventObserver a_observer);

  void removeAWTObserver(EventObserver a_observer);

  /**
   * Observers added here get the browser's own events.
   */
  void addBrowserObserver(EventObserver a_observer);

  void removeBrowserObserver(EventObserver a_observer);
}
