/*
 * Starts the program in this JVM with Main, from a saved stock-server.json holding P1 (search key
 * 42) and P2 (search key 1234) at 10 units each, with nothing listening at the OB URL. It then
 * drives the touch point messages over WebSocket and HTTP. All tests share the one running program
 * and its data, so each uses its own touch point code and mostly its own products or tickets. The
 * two tests with Order Integer.MAX_VALUE run after all the others, which keep the default order:
 * resetStock zeroes quantities, and the last test starts a second program in its own process.
 */
package org.telvozo.stockserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.telvozo.stockserver.TestSupport.TouchPoint;
import org.telvozo.stockserver.services.StockServer;

/** The program started from a saved state, as Main starts it, with no OB server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StockServerJobsTest {

  /**
   * Same shape as the file Persistence writes: a productStocks array plus the kidiFlunchProducts
   * record with id 0.
   */
  static final String SAVED_STATE = "{\"productStocks\":["
      + "{\"id\":\"P1\",\"name\":\"Croissant\",\"searchKey\":\"42\",\"quantity\":10,\"stocked\":true},"
      + "{\"id\":\"P2\",\"name\":\"Baguette\",\"searchKey\":\"1234\",\"quantity\":10,\"stocked\":true}],"
      + "\"kidiFlunchProducts\":{\"id\":\"0\",\"products\":[]}}";

  static Path folder;
  static int port;

  @BeforeAll
  static void start() throws Exception {
    folder = Files.createTempDirectory("stockserver");
    // Written before Main starts, so startup loads this state instead of needing an OB server.
    Files.writeString(folder.resolve("stock-server.json"), SAVED_STATE);
    final Properties settings = TestSupport.settings(folder);
    port = Integer.parseInt(settings.getProperty("poshw.server.port"));
    Main.main(new String[] { TestSupport.write(settings, folder).toString() });
    assertEquals(StockServer.State.Started, StockServer.INSTANCE.getState());
  }

  /**
   * The getStock reply carries no messageType, so waiting for "" returns the first queued message
   * whose messageType is missing or empty.
   */
  static JSONObject stock(TouchPoint touchPoint, String searchKey) throws Exception {
    return touchPoint.request("getStock", "{\"product\":\"" + searchKey + "\"}", "")
        .getJSONArray("stocks").getJSONObject(0);
  }

  @Test
  void initialGivesFullStockUpdate() throws Exception {
    final TouchPoint touchPoint = TouchPoint.connect(port, "TP-INITIAL");
    // initial answers with a FULL stockUpdate, here showing P1 at the saved quantity of 10.
    final JSONObject update = touchPoint.request("initial", "{}", "stockUpdate");
    assertEquals("FULL", update.getString("updateMode"));
    assertEquals(10, update.getJSONObject("stocks").getJSONObject("P1").getInt("quantity"));
  }

  @Test
  void pingAnswersPing() throws Exception {
    // Passes when a ping comes back within 10 s; await fails otherwise.
    TouchPoint.connect(port, "TP-PING").request("ping", "{}", "ping");
  }

  @Test
  void disconnectClosesTheSession() throws Exception {
    final TouchPoint touchPoint = TouchPoint.connect(port, "TP-DISCONNECT");
    // A bare Disconnect string, not a JSON message.
    touchPoint.session.getRemote().sendString("Disconnect");
    // onClose counts the latch down when the server closes the session.
    assertTrue(touchPoint.closed.await(10, TimeUnit.SECONDS));
  }

  @Test
  void stockInformationUpdateConfirmsAndUpdatesOtherTouchPoints() throws Exception {
    final TouchPoint sender = TouchPoint.connect(port, "TP-SENDER");
    final TouchPoint other = TouchPoint.connect(port, "TP-OTHER");
    // A ping round trip first, so the server has seen TP-OTHER's code before the update is sent.
    other.request("ping", "{}", "ping");
    sender.request("stockInformationUpdate", "{\"productId\":\"NEW\",\"name\":\"Tart\","
        + "\"searchKey\":\"55\",\"quantity\":7,\"threshold\":1,\"stocked\":true}", "confirm");
    final JSONObject update = other.await("stockUpdate");
    assertEquals("INCREMENTAL", update.getString("updateMode"));
    assertEquals(7, update.getJSONObject("stocks").getJSONObject("NEW").getInt("quantity"));
    // The update names the search key in lower case as searchkey.
    assertEquals("55", update.getJSONObject("stocks").getJSONObject("NEW").getString("searchkey"));
  }

  @Test
  void updateReservationsReservesCancelsAndConsumes() throws Exception {
    final TouchPoint touchPoint = TouchPoint.connect(port, "TP-TICKETS");
    // Two open tickets on P2 reserve 2 + 3 = 5 units.
    final JSONObject confirm = touchPoint.request("updateReservations", "{\"id\":\"M1\","
        + "\"tickets\":{\"T1\":{\"id\":\"T1\",\"lastUpdated\":1,\"lines\":"
        + "[{\"id\":\"T1-L1\",\"productId\":\"P2\",\"quantity\":2}]},"
        + "\"T2\":{\"id\":\"T2\",\"lastUpdated\":1,\"lines\":"
        + "[{\"id\":\"T2-L1\",\"productId\":\"P2\",\"quantity\":3}]}}}", "confirm");
    assertEquals("M1", confirm.getString("id"));
    assertEquals(5, stock(touchPoint, "1234").getInt("reservedQuantity"));

    // In M2, T2 loses its lines, which cancels 3, and T1 is completed, which consumes 2: reserved
    // falls to 0 and quantity to 10 - 2 = 8.
    touchPoint.request("updateReservations", "{\"id\":\"M2\",\"tickets\":{"
        + "\"T2\":{\"id\":\"T2\",\"lastUpdated\":2,\"lines\":[]},"
        + "\"T1\":{\"id\":\"T1\",\"lastUpdated\":2,\"completed\":true,\"lines\":"
        + "[{\"id\":\"T1-L1\",\"productId\":\"P2\",\"quantity\":2}]}}}", "confirm");
    final JSONObject stock = stock(touchPoint, "1234");
    assertEquals(0, stock.getInt("reservedQuantity"));
    assertEquals(8, stock.getInt("quantity"));
  }

  @Test
  void getReservationsListsTheReservationsOfAProduct() throws Exception {
    final TouchPoint touchPoint = TouchPoint.connect(port, "TP-LIST");
    // T3 reserves 4 units of P1 from TP-LIST.
    touchPoint.request("updateReservations", "{\"id\":\"M3\",\"tickets\":{\"T3\":{\"id\":\"T3\","
        + "\"lastUpdated\":1,\"lines\":[{\"id\":\"T3-L1\",\"productId\":\"P1\",\"quantity\":4}]}}}",
        "confirm");
    final JSONArray reservations = touchPoint.request("getReservations",
        "{\"productId\":\"P1\"}", "").getJSONArray("reservations");
    assertEquals(1, reservations.length());
    assertEquals("T3-L1", reservations.getJSONObject(0).getString("id"));
    assertEquals(4, reservations.getJSONObject(0).getInt("quantity"));
    // Source R marks reservations made by touch points, as opposed to the W and E web sources in
    // the sync test.
    assertEquals("R", reservations.getJSONObject(0).getString("source"));
    assertEquals("TP-LIST", reservations.getJSONObject(0).getString("touchPointCode"));
  }

  @Test
  void removeReservationConfirmsAndFreesTheStock() throws Exception {
    final TouchPoint touchPoint = TouchPoint.connect(port, "TP-REMOVE");
    // Uses its own product so the other tests' counts are not disturbed.
    touchPoint.request("stockInformationUpdate", "{\"productId\":\"P-REMOVE\","
        + "\"quantity\":5,\"stocked\":true}", "confirm");
    touchPoint.request("updateReservations", "{\"id\":\"M4\",\"tickets\":{\"T4\":{\"id\":\"T4\","
        + "\"lastUpdated\":1,\"lines\":[{\"id\":\"T4-L1\",\"productId\":\"P-REMOVE\","
        + "\"quantity\":1}]}}}", "confirm");
    // The stockUpdate must arrive before the confirm, because await drops messages of other types;
    // a confirm arriving first would be lost and await("confirm") would fail.
    final JSONObject update = touchPoint.request("removeReservation",
        "{\"id\":\"T4-L1\",\"productId\":\"P-REMOVE\"}", "stockUpdate");
    touchPoint.await("confirm");
    assertEquals(0, update.getJSONObject("stocks").getJSONObject("P-REMOVE").getInt(
        "reservedQuantity"));
    assertEquals(0, touchPoint.request("getReservations", "{\"productId\":\"P-REMOVE\"}", "")
        .getJSONArray("reservations").length());
  }

  @Test
  void getStockAnswersTheSearchedProduct() throws Exception {
    final JSONArray stocks = TouchPoint.connect(port, "TP-STOCK")
        .request("getStock", "{\"product\":\"42\"}", "").getJSONArray("stocks");
    // One entry whose product field is the search key, with the organization taken from the
    // settings.
    assertEquals(1, stocks.length());
    assertEquals("42", stocks.getJSONObject(0).getString("product"));
    assertEquals("ORG1", stocks.getJSONObject(0).getString("organization"));
  }

  @Test
  void getstockproductsAnswersTheSearchedProduct() throws Exception {
    // The lowercase getstockproducts message answers with a data array of product records.
    final JSONArray data = TouchPoint.connect(port, "TP-PRODUCTS")
        .request("getstockproducts", "{\"product\":\"42\"}", "").getJSONArray("data");
    assertEquals(1, data.length());
    assertEquals("Croissant", data.getJSONObject(0).getString("name"));
  }

  @Test
  void processServicesAnswerOverHttp() throws Exception {
    // The same services are reachable as /process/<name> over HTTP, either directly by name or
    // through stockserver with a messageType.
    final HttpResponse<String> stock = TestSupport.post(port, "getStock", "{\"product\":\"42\"}");
    assertEquals(200, stock.statusCode());
    assertEquals(1, new JSONObject(stock.body()).getJSONArray("stocks").length());
    final HttpResponse<String> products = TestSupport.post(port, "stockserver",
        "{\"messageType\":\"getstockproducts\",\"product\":\"1234\"}");
    assertEquals("Baguette", new JSONObject(products.body()).getJSONArray("data")
        .getJSONObject(0).getString("name"));
    // A body with no messageType is answered with 500, and the error text names the stockserver
    // process.
    final HttpResponse<String> unknown = TestSupport.post(port, "stockserver", "{}");
    assertEquals(500, unknown.statusCode());
    assertTrue(unknown.body().contains("stockserver"));
  }

  @Test
  void stateIsSavedPeriodicallyWithBackups() throws Exception {
    // later than the first sync, which fails for want of an OB server
    Thread.sleep(1500);
    // A new product whose name marks the next periodic save.
    TouchPoint.connect(port, "TP-SAVE").request("stockInformationUpdate",
        "{\"productId\":\"SAVED\",\"quantity\":3}", "confirm");
    // The main file gains SAVED while backup 1 holds an earlier save that still lists P1.
    TestSupport.waitFor(() -> Files.readString(folder.resolve("stock-server.json")).contains(
        "SAVED") && Files.readString(folder.resolve("stock-server-bak-1.json")).contains("P1"));
  }

  @Test
  @Order(Integer.MAX_VALUE)
  void resetStockZeroesQuantitiesAndDropsReservations() throws Exception {
    final TouchPoint touchPoint = TouchPoint.connect(port, "TP-RESET");
    // A reservation is made first so the reset has one to drop.
    touchPoint.request("updateReservations", "{\"id\":\"M5\",\"tickets\":{\"T5\":{\"id\":\"T5\","
        + "\"lastUpdated\":1,\"lines\":[{\"id\":\"T5-L1\",\"productId\":\"P1\",\"quantity\":1}]}}}",
        "confirm");
    // resetStocked false with resetReservations true: every quantity is set to 0 and reservations
    // are removed.
    touchPoint.request("resetStock", "{\"resetStocked\":false,\"resetReservations\":true}",
        "confirm");
    final JSONObject stock = stock(touchPoint, "42");
    assertEquals(0, stock.getInt("quantity"));
    assertEquals(0, stock.getInt("reservedQuantity"));
  }

  @Test
  @Order(Integer.MAX_VALUE)
  void stoppingSavesTheState() throws Exception {
    final Path otherFolder = Files.createTempDirectory("stockserver");
    Files.writeString(otherFolder.resolve("stock-server.json"), SAVED_STATE);
    final Properties settings = TestSupport.settings(otherFolder);
    // A one-hour save interval keeps any periodic save from happening, so the files below can only
    // come from the save on stop.
    settings.setProperty("stockserver.save.interval", "3600");
    final Process program = TestSupport.startProgram(settings, otherFolder);
    // destroy ends the process normally, which lets the stop save run; waitFor allows it up to 30
    // s.
    program.destroy();
    assertTrue(program.waitFor(30, TimeUnit.SECONDS));
    // Backup 1 holding P1 shows the stop save rotated the loaded file into the backup before
    // writing the main file.
    assertTrue(Files.readString(otherFolder.resolve("stock-server-bak-1.json")).contains("P1"));
    assertTrue(Files.readString(otherFolder.resolve("stock-server.json")).contains("P1"));
  }
}
