package x3d;

import java.awt.Event;

/** Receives the AWT events of the browser's drawing and the browser's own events. */
public interface EventObserver {
  /**
   * Receives one AWT event of the browser's drawing.
   */
  boolean onEvent(Event a_event);

  /** Type 5: an anchor fired; type 7: a frame was drawn. */
  boolean onEvent(int a_type, Object a_source, Object a_target);
}
