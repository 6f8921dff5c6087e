/*
 * Helpers shared by the stockserver tests. They build settings on free ports and write them to a
 * properties file, start the program in its own JVM, post to its /process/<name> HTTP endpoints
 * and poll conditions. TouchPoint is a Jetty WebSocket client on /ws/stockserver that queues each
 * incoming JSON message. Tests send messages tagged with its touch point code and wait for a reply
 * of a given messageType.
 */
package org.telvozo.stockserver;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/** Starts the program as its users do and talks to it over WebSocket and HTTP. */
class TestSupport {

  static int freePort() throws IOException {
    // Binding port 0 lets the OS choose a free port, which is read and then released when the
    // socket closes.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Settings for a program on a free port with its data and kidiflunch files in folder. */
  static Properties settings(Path folder) throws IOException {
    final Properties settings = new Properties();
    settings.setProperty("poshw.server.port", "" + freePort());
    settings.setProperty("stockserver.data.folder", folder.toString());
    // The kidiflunch location is the data folder, so RuptureCaisse.xml appears next to the saved
    // state.
    settings.setProperty("stockserver.kidiflunch.location.1", folder.toString());
    settings.setProperty("stockserver.organization", "ORG1");
    // A second free port; nothing listens there unless a test starts a server on it.
    settings.setProperty("stockserver.ob.server.url", "http://localhost:" + freePort());
    // Both intervals are 1, so sends and saves happen well within waitFor's 20 s.
    settings.setProperty("stockserver.ob.server.send.interval", "1");
    settings.setProperty("stockserver.save.interval", "1");
    return settings;
  }

  static Path write(Properties settings, Path folder) throws IOException {
    // Always stockserver.properties in the given folder; an existing file is overwritten.
    final Path file = folder.resolve("stockserver.properties");
    try (Writer writer = Files.newBufferedWriter(file)) {
      settings.store(writer, null);
    }
    return file;
  }

  /**
   * The response is returned whatever its status, since HttpClient does not throw on 500, so
   * callers check statusCode themselves.
   */
  static HttpResponse<String> post(int port, String process, String body) throws Exception {
    return HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/process/" + process))
            .POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  /** Starts the program in a JVM of its own, as its start command does, and waits for its port. */
  static Process startProgram(Properties settings, Path folder) throws Exception {
    final int port = Integer.parseInt(settings.getProperty("poshw.server.port"));
    // Runs Main with the same java executable and classpath as the test JVM; inheritIO puts its
    // output into the test log.
    final Process program = new ProcessBuilder(ProcessHandle.current().info().command().get(),
        "-cp", System.getProperty("java.class.path"), Main.class.getName(),
        write(settings, folder).toString()).inheritIO().start();
    // A connection attempt throws until the program listens, which counts as not holding, so this
    // waits until the port accepts.
    waitFor(() -> {
      new Socket("localhost", port).close();
      return true;
    });
    return program;
  }

  /** Waits up to 20 s for the condition; one that throws does not hold. */
  static void waitFor(Callable<Boolean> condition) throws InterruptedException {
    // Up to 200 checks 100 ms apart, about 20 s; the final assert checks the condition once more
    // and fails the test if it still does not hold.
    for (int i = 0; i < 200 && !holds(condition); i++) {
      Thread.sleep(100);
    }
    assertTrue(holds(condition));
  }

  /**
   * Exceptions count as false, e.g. a file not written yet, a refused connection or a missing JSON
   * key.
   */
  private static boolean holds(Callable<Boolean> condition) {
    try {
      return condition.call();
    } catch (Exception e) {
      return false;
    }
  }

  /** A touch point connected to the lib stockserver. */
  @WebSocket
  public static class TouchPoint {
    final String code;
    /**
     * Filled by Jetty's thread as messages arrive and drained by await on the test thread.
     */
    final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
    /**
     * Counted down once by onClose.
     */
    final CountDownLatch closed = new CountDownLatch(1);
    Session session;

    TouchPoint(String code) {
      this.code = code;
    }

    static TouchPoint connect(int port, String code) throws Exception {
      final WebSocketClient client = new WebSocketClient();
      client.start();
      final TouchPoint touchPoint = new TouchPoint(code);
      // Waits up to 10 s for the WebSocket handshake.
      touchPoint.session = client.connect(touchPoint,
          URI.create("ws://localhost:" + port + "/ws/stockserver")).get(10, TimeUnit.SECONDS);
      return touchPoint;
    }

    @OnWebSocketMessage
    public void onMessage(String message) throws Exception {
      messages.add(new JSONObject(message));
    }

    @OnWebSocketClose
    public void onClose(int status, String reason) {
      closed.countDown();
    }

    void send(String messageType, String fields) throws Exception {
      final JSONObject message = new JSONObject(fields);
      // messageType and touchPointCode are set after parsing, so they override any same keys in
      // fields.
      message.put("messageType", messageType).put("touchPointCode", code);
      session.getRemote().sendString(message.toString());
    }

    /** The next message of that type, skipping the others. */
    JSONObject await(String messageType) throws Exception {
      // Waits up to 10 s for each message and stops after 10 s with none; non-matching messages
      // are removed from the queue.
      for (JSONObject message = messages.poll(10, TimeUnit.SECONDS); message != null; message = messages
          .poll(10, TimeUnit.SECONDS)) {
        if (messageType.equals(message.optString("messageType"))) {
          return message;
        }
      }
      // fail throws, and its generic return type lets it stand as the return value.
      return fail("no " + messageType + " message");
    }

    JSONObject request(String messageType, String fields, String replyType) throws Exception {
      send(messageType, fields);
      // The reply can be a message of that type queued before this request was sent.
      return await(replyType);
    }
  }
}
