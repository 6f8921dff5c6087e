/*
 * A Jetty websocket endpoint that routes JSON text messages to the shared StockServer and sends
 * any reply back to the touch point that sent the message. Before a message is processed, its
 * session is registered with StockServer under the touch point code the message names. The reply
 * is sent to whatever TouchPoints holds for that code. Connect, close, error and binary events are
 * only logged.
 */
package org.telvozo.stockserver.wslib;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.telvozo.stockserver.services.StockServer;
import org.telvozo.stockserver.services.TouchPoints;

@WebSocket
public class StockWSLibrary {

  private static final Logger logger = Logger.getLogger(StockWSLibrary.class.getName());

    @OnWebSocketConnect
    public void onConnect(Session session) {
      logger.fine(() -> "onConnect " + session.getUpgradeRequest().getParameterMap());
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
      logger.fine(() -> "onClose " + statusCode);
    }

    @OnWebSocketError
    public void onError(Throwable cause) {
      logger.warning(() -> "onerror " + cause.getMessage());
    }

    @OnWebSocketMessage
    public void onMessageText(Session session, String msg) {
      logger.fine(() -> "onMessageText " + msg);
      // The literal text "Disconnect" closes the session and is never parsed as JSON.
      if ("Disconnect".equals(msg)) {
        session.close();
      } else {
        try {
          JSONObject oMsg = new JSONObject(msg);
          // Both messageType and touchPointCode are required. getString throws if either is
          // missing, which lands in the catch below.
          String messageType = oMsg.getString("messageType");
          String touchPointCode = oMsg.getString("touchPointCode");
          StockServer.INSTANCE.updateTouchPoint(touchPointCode, session);
          // A null response means nothing is sent back.
          JSONObject response = StockServer.INSTANCE.processMessage(messageType, oMsg);
          if(response != null) {
            // respond back with the same touchpoint
            TouchPoints.INSTANCE.getTouchPoint(touchPointCode).sendMessage(response.toString());
          }
        } catch (Exception e) {
          // Failures are logged with the raw message text, then rethrown unchecked.
          logger.log(Level.SEVERE, "Cannot handle message "+msg, e);
          throw new RuntimeException(e);
        }
      }
    }

    @OnWebSocketMessage
    public void onMessageBinary(Session session, byte[] payload, int offset, int length) {
      // Only the frame slice from offset up to offset+length is logged. For example, offset 2 and
      // length 3 logs bytes 2 to 4.
      logger.fine(() -> "onMessageBinary " + Arrays.toString(Arrays.copyOfRange(payload, offset, offset+length)));
    }

}
