package org.telvozo.stockserver.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.websocket.api.BatchMode;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;

/**
 * Manages the list of connected point of sale devices
 * 
 */
public class TouchPoints {

  private static final Logger logger = Logger.getLogger(TouchPoints.class.getName());
  public static final TouchPoints INSTANCE = new TouchPoints();

  private Map<String, TouchPoint> touchPoints = new HashMap<String, TouchPoint>();

  /**
   * Holds information about a touch point terminal
   */
  public static class TouchPoint {
    private Session session;
    private String touchPointCode;

    public Session getSession() {
      return session;
    }

    public void setSession(Session session) {
      this.session = session;
    }

    public String getTouchPointCode() {
      return touchPointCode;
    }

    public void setTouchPointCode(String touchPointCode) {
      this.touchPointCode = touchPointCode;
    }

    /**
     * Sends a message to the touch point
     * 
     * @param str
     *          the message to be sent, it is sometimes another serialized JSON object
     */
    public synchronized void sendMessage(String str) {
      if (session == null) {
        return;
      }
      if (!session.isOpen() || session.getRemote() == null) {
        session = null;
        return;
      }
      try {
        final RemoteEndpoint remote = session.getRemote();
        if (remote != null) {
          remote.sendString(str);
          if (remote.getBatchMode() != BatchMode.OFF) {
            // When in batch mode, the message should immediately be send over the line to the
            // client
            remote.flush();
          }
        }
      } catch (Throwable e) {
        logger.log(Level.SEVERE, "Cannot send msg to " + touchPointCode, e);
      }
    }
  }

  /**
   * Returns the touch points
   * 
   * @return a list containing all the touch points
   */
  public synchronized List<TouchPoint> getTouchPoints() {
    return new ArrayList<TouchPoint>(touchPoints.values());
  }

  /**
   * Returns a touch point by its code, <code>null</code> if the touch point was not found
   * 
   * @param touchPointCode
   *          the touch point's code
   * @return the touch point
   */
  public synchronized TouchPoint getTouchPoint(String touchPointCode) {
    return touchPoints.get(touchPointCode);
  }

  /**
   * Add a new touch point to the list of currently connected touch points
   * 
   * @param touchPointCode
   *          the touch point's code
   * @param session
   *          the session to be used to send messages
   * @return the added touch point
   */
  public synchronized TouchPoint addTouchPoint(String touchPointCode, Session session) {
    TouchPoint touchPoint = touchPoints.get(touchPointCode);
    if (touchPoint == null) {
      touchPoint = new TouchPoint();
      touchPoint.setTouchPointCode(touchPointCode);
      touchPoints.put(touchPointCode, touchPoint);
    }
    touchPoint.setSession(session);
    return touchPoint;
  }
}
