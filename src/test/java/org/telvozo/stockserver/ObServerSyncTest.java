/*
 * Starts the program in this JVM through Main, next to an ObServer given ob-data.json from a temp
 * folder, and checks the first load and the later syncs in both directions. The setup must reach
 * Started before any test runs. It captures System.out into printed and points the digiboard URL
 * at a path under the OB server URL. Tests change the OB side only by rewriting ob-data.json with
 * writeData, then poll with TestSupport.waitFor, because syncs run on the short interval that
 * TestSupport.settings sets. The last two tests start separate program processes with their own
 * folders and ports.
 */
package org.telvozo.stockserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telvozo.observer.ObServer;
import org.telvozo.stockserver.TestSupport.TouchPoint;
import org.telvozo.stockserver.services.StockServer;

/** The program's first start and syncs, against the OB server replacement and digiboard stand-in. */
class ObServerSyncTest {

  /**
   * Collects everything written to System.out after setup and is never reset, so it accumulates
   * output from every test; the digiboard test searches it for the padded code and quantity line.
   */
  static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  /**
   * Shared temp folder holding the settings file, ob-data.json, the saved state and
   * RuptureCaisse.xml.
   */
  static Path folder;
  static Properties settings;
  /**
   * The program's HTTP and WebSocket port, read back from the settings because
   * TestSupport.settings picks a free one.
   */
  static int port;

  @BeforeAll
  static void start() throws Exception {
    folder = Files.createTempDirectory("stockserver");
    // ob-data.json has to exist before ObServer.start and before Main's first sync; empty arrays
    // mean no web reservations and no disabled products at start.
    writeData("[]", "[]");
    settings = TestSupport.settings(folder);
    // Credentials the program uses toward the OB server; the wrong-password test changes only the
    // password value and expects the server to fail, so this pair must be one the ObServer
    // accepts.
    settings.setProperty("stockserver.ob.server.login", "stock");
    settings.setProperty("stockserver.ob.server.password", "kSukZLpnpEQHRSmOdObjvA==");
    // Sends digiboard requests to a /digiboard path on the same OB server, so no separate board
    // server is started here.
    settings.setProperty("stockserver.digiboard.url",
        settings.getProperty("stockserver.ob.server.url") + "/digiboard");
    port = Integer.parseInt(settings.getProperty("poshw.server.port"));
    // Redirected before anything starts so printed sees all program output; autoflush makes each
    // line visible to polling without an explicit flush.
    System.setOut(new PrintStream(printed, true));
    final Path settingsFile = TestSupport.write(settings, folder);
    // ObServer is started before Main so the first start can load products from it; both read the
    // same settings file.
    ObServer.start(settingsFile.toString(), folder.resolve("ob-data.json").toString());
    // Runs in this JVM so StockServer.INSTANCE below is the running program's own singleton.
    Main.main(new String[] { settingsFile.toString() });
    assertEquals(StockServer.State.Started, StockServer.INSTANCE.getState());
  }

  /**
   * Rewrites the whole file each time; login, password and the two products stay fixed and only
   * the web reservations and disabled products vary, e.g. writeData("[]", "[]") restores the
   * initial data.
   */
  static void writeData(String webReservations, String disabledProducts) throws Exception {
    Files.writeString(folder.resolve("ob-data.json"), "{\"login\":\"stock\","
        + "\"password\":\"stock-secret\",\"reservations\":[],\"products\":["
        + "{\"id\":\"P1\",\"name\":\"Croissant\",\"searchKey\":\"42\",\"quantity\":20},"
        + "{\"id\":\"P2\",\"name\":\"Baguette\",\"searchKey\":\"1234\",\"quantity\":2}],"
        + "\"webReservations\":" + webReservations + ",\"kidiDisabledProducts\":"
        + disabledProducts + "}");
  }

  /**
   * Asks the program over HTTP for one product's reservations; a reply without a reservations
   * array throws, which waitFor counts as not holding.
   */
  static JSONArray reservations(String productId) throws Exception {
    return new JSONObject(TestSupport.post(port, "stockserver",
        "{\"messageType\":\"getReservations\",\"productId\":\"" + productId + "\"}").body())
        .getJSONArray("reservations");
  }

  @Test
  void firstStartLoadsTheProductsOfTheObServer() throws Exception {
    // Search key 1234 is P2, whose OB quantity is 2; no saved state was written, so this quantity
    // can only come from the OB server.
    final JSONArray stocks = new JSONObject(TestSupport.post(port, "getStock",
        "{\"product\":\"1234\"}").body()).getJSONArray("stocks");
    assertEquals(2, stocks.getJSONObject(0).getInt("quantity"));
  }

  @Test
  void syncSendsChangesAndAppliesWebReservationsAndDisabledProducts() throws Exception {
    // The WebSocket touch point is needed to observe the incremental stock updates pushed after
    // syncs.
    final TouchPoint touchPoint = TouchPoint.connect(port, "TP-SYNC");
    touchPoint.request("stockInformationUpdate", "{\"productId\":\"P1\",\"quantity\":15}",
        "confirm");
    final HttpRequest getState = HttpRequest.newBuilder(URI.create(settings.getProperty(
        "stockserver.ob.server.url") + "/org.telvozo.mobile.core.service.jsonrest/"
        + "org.telvozo.stockserver.service.StockInformationLoader"
        + "?l=stock&p=stock-secret&organization=ORG1"))
        .POST(HttpRequest.BodyPublishers.ofString("{\"command\":\"getState\"}")).build();
    // Polls until the local change of P1 to 15 shows up on the OB side, proving that a send
    // carried it.
    TestSupport.waitFor(() -> HttpClient.newHttpClient().send(getState,
        HttpResponse.BodyHandlers.ofString()).body().contains("\"quantity\":15"));

    // Web reservation W1 takes 2 units of P2 with updated 0, and search key 77 is listed as
    // disabled.
    writeData("[{\"id\":\"W1\",\"orderId\":\"WEB-1\",\"productId\":\"P2\",\"quantity\":2,"
        + "\"source\":\"W\",\"updated\":0}]", "[\"77\"]");
    // The next sync must push an INCREMENTAL stock update naming W1 to connected touch points.
    TestSupport.waitFor(() -> touchPoint.messages.stream().anyMatch(
        message -> "INCREMENTAL".equals(message.optString("updateMode"))
            && message.toString().contains("\"W1\"")));
    assertEquals(2, reservations("P2").getJSONObject(0).getInt("quantity"));
    // P2 now has 2 in stock and 2 reserved, so 0 available; it is listed as 01234 next to the
    // disabled 00077, both padded to five digits.
    TestSupport.waitFor(() -> {
      final String rupture = Files.readString(folder.resolve("RuptureCaisse.xml"));
      return rupture.contains("\"01234\"") && rupture.contains("\"00077\"");
    });

    // Same W1 with quantity 1, source E and an update time a minute ahead, so it is newer than the
    // stored one and replaces it; the disabled list is emptied.
    writeData("[{\"id\":\"W1\",\"orderId\":\"WEB-1\",\"productId\":\"P2\",\"quantity\":1,"
        + "\"source\":\"E\",\"updated\":" + (System.currentTimeMillis() + 60000) + "}]", "[]");
    TestSupport.waitFor(() -> reservations("P2").getJSONObject(0).getInt("quantity") == 1);
    assertEquals("E", reservations("P2").getJSONObject(0).getString("source"));

    // An empty web list removes W1 and drops 77 from the rupture file.
    writeData("[]", "[]");
    TestSupport.waitFor(() -> reservations("P2").length() == 0);
    TestSupport.waitFor(() -> !Files.readString(folder.resolve("RuptureCaisse.xml"))
        .contains("00077"));
  }

  @Test
  void webReservationsSkipOlderUpdatesAndConsumedLinesAndLeaveLocalReservations()
      throws Exception {
    // Local reservations from TP-WEB over HTTP: ticket R is open with line R-L1, ticket C is
    // completed with line C-L1, both on P1.
    TestSupport.post(port, "stockserver", "{\"messageType\":\"updateReservations\","
        + "\"touchPointCode\":\"TP-WEB\",\"id\":\"M1\",\"tickets\":{"
        + "\"R\":{\"id\":\"R\",\"lastUpdated\":1,\"lines\":"
        + "[{\"id\":\"R-L1\",\"productId\":\"P1\",\"quantity\":1}]},"
        + "\"C\":{\"id\":\"C\",\"lastUpdated\":1,\"completed\":true,\"lines\":"
        + "[{\"id\":\"C-L1\",\"productId\":\"P1\",\"quantity\":1}]}}}");
    // W2 is new, while a web line reusing the id C-L1 of the completed ticket's line must not be
    // added.
    writeData("[{\"id\":\"W2\",\"orderId\":\"WEB-2\",\"productId\":\"P1\",\"quantity\":2,"
        + "\"source\":\"W\",\"updated\":0},{\"id\":\"C-L1\",\"orderId\":\"C\","
        + "\"productId\":\"P1\",\"quantity\":5,\"source\":\"W\",\"updated\":0}]", "[]");
    TestSupport.waitFor(() -> reservations("P1").toString().contains("\"W2\""));
    // Two means R-L1 and W2; the C-L1 web line was skipped.
    assertEquals(2, reservations("P1").length());

    // W2 now says quantity 3 but with updated 1, which the test expects to be ignored as older
    // than what the program keeps for W2; W3 is new.
    writeData("[{\"id\":\"W2\",\"orderId\":\"WEB-2\",\"productId\":\"P1\",\"quantity\":3,"
        + "\"source\":\"W\",\"updated\":1},{\"id\":\"W3\",\"orderId\":\"WEB-3\","
        + "\"productId\":\"P1\",\"quantity\":1,\"source\":\"W\",\"updated\":0}]", "[]");
    TestSupport.waitFor(() -> reservations("P1").toString().contains("\"W3\""));
    // R-L1, W2 still at 2, and W3.
    assertEquals(3, reservations("P1").length());
    assertFalse(reservations("P1").toString().contains("\"quantity\":3"));

    writeData("[]", "[]");
    // The empty web list removes W2 and W3, but R-L1 stays because it came from a touch point, not
    // from the web.
    TestSupport.waitFor(() -> reservations("P1").length() == 1);
    assertEquals("R-L1", reservations("P1").getJSONObject(0).getString("id"));
  }

  @Test
  void digiboardReceivesTheAvailableStockOfAChangedProduct() throws Exception {
    // Creates product P-DIGI with search key 7 and 3 units, which should trigger a digiboard
    // update.
    TestSupport.post(port, "stockserver", "{\"messageType\":\"stockInformationUpdate\","
        + "\"touchPointCode\":\"TP-DIGI\",\"productId\":\"P-DIGI\",\"searchKey\":\"7\","
        + "\"quantity\":3,\"stocked\":true}");
    // The request reaching the /digiboard path must show up in printed with code and quantity
    // padded to five digits: 7 becomes 00007 and 3 becomes 00003.
    TestSupport.waitFor(() -> printed.toString().contains("digiboard code=00007 quantite=00003"));
  }

  @Test
  void aWrongPasswordLeavesTheServerFailed() throws Exception {
    final Path otherFolder = Files.createTempDirectory("stockserver");
    // A separate folder and port, but the same OB server URL, so only the password differs from
    // the shared setup.
    final Properties wrong = TestSupport.settings(otherFolder);
    wrong.setProperty("stockserver.ob.server.url", settings.getProperty(
        "stockserver.ob.server.url"));
    wrong.setProperty("stockserver.ob.server.login", "stock");
    wrong.setProperty("stockserver.ob.server.password", "/JEJeih4fa6AREqLaBufsW==");
    // Its own JVM is needed because StockServer.INSTANCE in this one is already Started.
    final Process program = TestSupport.startProgram(wrong, otherFolder);
    try {
      // The port still answers while the server is Failed, and requests get status 500 naming the
      // state.
      final HttpResponse<String> refused = TestSupport.post(Integer.parseInt(wrong
          .getProperty("poshw.server.port")), "stockserver",
          "{\"messageType\":\"getReservations\",\"productId\":\"P1\"}");
      assertEquals(500, refused.statusCode());
      assertTrue(refused.body().contains("state Failed"));
    } finally {
      // In finally, so a failed assertion does not leave the process running.
      program.destroy();
    }
  }

  @Test
  void aChangeMadeWhileASendIsInFlightGoesInTheNextSend() throws Exception {
    final Path otherFolder = Files.createTempDirectory("stockserver");
    // A saved state with P1 lets the program start without loading products from an OB server.
    Files.writeString(otherFolder.resolve("stock-server.json"), "{\"productStocks\":[{\"id\":"
        + "\"P1\",\"name\":\"P1\"}],\"kidiFlunchProducts\":{\"id\":\"0\",\"products\":[]}}");
    final Properties other = TestSupport.settings(otherFolder);
    // Request bodies in arrival order; CopyOnWriteArrayList because the server's handler thread
    // adds while the test thread reads.
    final List<String> sent = new CopyOnWriteArrayList<>();
    // Listens on the port of the settings' OB URL so it receives the program's sends in place of
    // an ObServer.
    final HttpServer obServer = HttpServer.create(new InetSocketAddress("localhost", URI.create(
        other.getProperty("stockserver.ob.server.url")).getPort()), 0);
    obServer.createContext("/", exchange -> {
      // Only during the first send, before replying to it, posts a local change, so the change is
      // made while that send is still waiting for its answer.
      if (sent.isEmpty()) {
        try {
          TestSupport.post(Integer.parseInt(other.getProperty("poshw.server.port")), "stockserver",
              "{\"messageType\":\"stockInformationUpdate\",\"touchPointCode\":\"TP\","
                  + "\"productId\":\"IN-FLIGHT\",\"quantity\":1}");
        } catch (Exception e) {
          // Wrapped because the handler may only throw IOException.
          throw new RuntimeException(e);
        }
      }
      sent.add(new String(exchange.getRequestBody().readAllBytes()));
      // Minimal successful answer so the program treats the send as done.
      final byte[] reply = "{\"response\":{}}".getBytes();
      exchange.sendResponseHeaders(200, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    obServer.start();
    final Process program = TestSupport.startProgram(other, otherFolder);
    try {
      // skip(1) excludes the first body: the IN-FLIGHT change must arrive in a later send.
      TestSupport.waitFor(() -> sent.stream().skip(1).anyMatch(body -> body.contains("IN-FLIGHT")));
    } finally {
      program.destroy();
      obServer.stop(0);
    }
  }
}
