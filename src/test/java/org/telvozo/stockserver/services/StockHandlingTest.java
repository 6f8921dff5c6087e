/*
 * Exercises the StockHandling singleton against products kept in the DataStore singleton. The
 * helpers build a ProductStock for organization "TP" and store it, build order messages as JSON,
 * and pass them to updateStockReservations, processStockEvent, updateStockInformation or
 * resetStockReservations. Each test then checks reserved quantity, stock quantity and threshold,
 * and whether reservations and stock events are stored under their line ids. Both singletons keep
 * their state across tests, and each test uses its own product and order ids.
 */
package org.telvozo.stockserver.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.telvozo.stockserver.model.ProductStock;
import org.telvozo.stockserver.model.StockEvent;
import org.telvozo.stockserver.model.StockReservation;

class StockHandlingTest {

  /**
   * The assertions read the object returned here, so they expect StockHandling to change the same
   * ProductStock instance that is held in the DataStore.
   */
  static ProductStock product(String id, int quantity, boolean stocked) {
    final ProductStock product = new ProductStock();
    product.setId(id);
    product.setStocked(stocked);
    // The quantity is set for organization "TP", the same organization every StockHandling call in
    // this class uses.
    product.setQuantity(BigDecimal.valueOf(quantity), "TP");
    DataStore.INSTANCE.addData(product);
    return product;
  }

  /** An order message; each line is "lineId:productId:quantity". */
  static JSONObject order(String id, long lastUpdated, String... lines) throws Exception {
    final JSONArray linesJSON = new JSONArray();
    for (String line : lines) {
      // Splitting on ":" means that ids and product ids must not contain a colon; "O1-L1:A:2"
      // gives line id O1-L1, product A and quantity 2.0.
      final String[] fields = line.split(":");
      linesJSON.put(new JSONObject().put("id", fields[0]).put("productId", fields[1])
          .put("quantity", Double.parseDouble(fields[2])));
    }
    // lastUpdated is the value that later messages for the same order are compared against, and an
    // order built with no lines gets an empty "lines" array.
    return new JSONObject().put("id", id).put("lastUpdated", lastUpdated).put("lines", linesJSON);
  }

  static void reserve(JSONObject order) {
    // updateStockReservations takes the organization first, while updateStockInformation below
    // takes the message first.
    StockHandling.INSTANCE.updateStockReservations("TP", order);
  }

  static void update(String message) throws Exception {
    StockHandling.INSTANCE.updateStockInformation(new JSONObject(message), "TP");
  }

  static StockReservation reservation(String id) {
    return DataStore.INSTANCE.getData(StockReservation.class, id);
  }

  @Test
  void aNewLineReservesAndAChangedQuantityUpdatesIt() throws Exception {
    final ProductStock product = product("A", 10, true);
    reserve(order("O1", 1, "O1-L1:A:2"));
    assertEquals(2, product.getReservedQuantity().intValue());
    // The same line id with a newer lastUpdated replaces the reserved 2 with 5 instead of adding
    // up to 7, and it still leaves one reservation.
    reserve(order("O1", 2, "O1-L1:A:5"));
    assertEquals(5, product.getReservedQuantity().intValue());
    assertEquals(1, product.getReservations().size());
  }

  @Test
  void aLineGoneFromTheOrderIsRemovedAndAnOrderWithNoLinesCancels() throws Exception {
    final ProductStock product = product("B", 10, true);
    reserve(order("O2", 1, "O2-L1:B:1", "O2-L2:B:2"));
    // O2-L1 is missing from this newer message, so its reservation goes and the total reserved
    // drops from 1+2=3 to 2.
    reserve(order("O2", 2, "O2-L2:B:2"));
    assertEquals(2, product.getReservedQuantity().intValue());
    assertNull(reservation("O2-L1"));
    // An order with an empty lines array removes the order's remaining reservations.
    reserve(order("O2", 3));
    assertEquals(0, product.getReservedQuantity().intValue());
    assertNull(reservation("O2-L2"));
  }

  @Test
  void aMessageOlderThanTheStoredReservationIsSkipped() throws Exception {
    final ProductStock product = product("C", 10, true);
    reserve(order("O3", 10, "O3-L1:C:4"));
    // Its lastUpdated of 5 is below the stored 10, so the reserved quantity stays at 4 and does
    // not become 1.
    reserve(order("O3", 5, "O3-L1:C:1"));
    assertEquals(4, product.getReservedQuantity().intValue());
  }

  @Test
  void linesForUnknownOrUnstockedProductsAreIgnored() throws Exception {
    final ProductStock product = product("D", 10, false);
    // Product D is stored with stocked false and UNKNOWN is not in the DataStore, so neither line
    // may create a reservation.
    reserve(order("O4", 1, "O4-L1:D:1", "O4-L2:UNKNOWN:1"));
    assertEquals(0, product.getReservedQuantity().intValue());
    assertNull(reservation("O4-L1"));
    assertNull(reservation("O4-L2"));
  }

  @Test
  void aCompletedTicketCancelsTheOrdersReservationsAndConsumesTheStock() throws Exception {
    final ProductStock product = product("E", 10, true);
    reserve(order("O5", 1, "O5-L1:E:3"));
    // The event carries the same line as the reservation, so the reserved 3 is released and the
    // stock goes from 10 to 10-3=7, and a StockEvent is stored under id O5-L1.
    StockHandling.INSTANCE.processStockEvent("TP", order("O5", 2, "O5-L1:E:3"));
    assertEquals(0, product.getReservedQuantity().intValue());
    assertEquals(7, product.getQuantity().intValue());
    assertNotNull(DataStore.INSTANCE.getData(StockEvent.class, "O5-L1"));
  }

  @Test
  void unknownOrUnstockedProductsAreNeitherConsumedNorRecorded() throws Exception {
    final ProductStock product = product("F", 10, false);
    // F is unstocked and NONE is not stored, so the quantity stays 10 and no event is recorded for
    // either line.
    StockHandling.INSTANCE.processStockEvent("TP", order("O6", 1, "O6-L1:F:3", "O6-L2:NONE:1"));
    assertEquals(10, product.getQuantity().intValue());
    assertNull(DataStore.INSTANCE.getData(StockEvent.class, "O6-L1"));
    assertNull(DataStore.INSTANCE.getData(StockEvent.class, "O6-L2"));
  }

  @Test
  void aNewProductTakesNameAndSearchKeyOnlyWhenCreated() throws Exception {
    update("{\"productId\":\"G\",\"name\":\"Tart\",\"searchKey\":\"55\",\"quantity\":4}");
    // This message has no quantity, so the quantity 4 from the first message stays, and its name
    // and searchKey do not replace the ones set when G was created.
    update("{\"productId\":\"G\",\"name\":\"Other\",\"searchKey\":\"66\"}");
    final ProductStock product = DataStore.INSTANCE.getData(ProductStock.class, "G");
    assertEquals("Tart", product.getName());
    assertEquals("55", product.getSearchKey());
    assertEquals(4, product.getQuantity().intValue());
  }

  @Test
  void unstockingZeroesQuantityAndThreshold() throws Exception {
    update("{\"productId\":\"H\",\"quantity\":5,\"threshold\":2,\"stocked\":true}");
    // The quantity 9 sent together with stocked false still ends at zero, and the threshold of 2
    // is zeroed even though this message does not mention it.
    update("{\"productId\":\"H\",\"quantity\":9,\"stocked\":false}");
    final ProductStock product = DataStore.INSTANCE.getData(ProductStock.class, "H");
    assertEquals(0, product.getQuantity().signum());
    assertEquals(0, product.getThreshold().signum());
  }

  @Test
  void resetStockReservationsRemovesOnlyReservationsOfSourceR() throws Exception {
    final ProductStock product = product("I", 10, true);
    // A non-zero threshold makes it visible when the reset zeroes it.
    product.setThreshold(BigDecimal.ONE);
    reserve(order("O7", 1, "O7-L1:I:1"));
    // This reservation with source "W" is added directly to the product and the store, so reserve
    // is not used and the product holds 1+2=3 reserved.
    final StockReservation web = new StockReservation();
    web.fromJSON(new JSONObject(
        "{\"id\":\"W7\",\"orderId\":\"WEB\",\"productId\":\"I\",\"quantity\":2,\"source\":\"W\"}"));
    product.addReservation(web);
    DataStore.INSTANCE.addData(web);

    // With both flags false, quantity and threshold are zeroed but the product stays stocked and
    // both reservations are kept.
    StockHandling.INSTANCE.resetStockReservations(false, false, "TP");
    assertEquals(0, product.getQuantity().signum());
    assertEquals(0, product.getThreshold().signum());
    assertTrue(product.isStocked());
    assertEquals(3, product.getReservedQuantity().intValue());

    // With both flags true, the product becomes unstocked and the reservation from the order
    // message is removed, which leaves only W7's 2 reserved.
    StockHandling.INSTANCE.resetStockReservations(true, true, "TP");
    assertFalse(product.isStocked());
    assertEquals(2, product.getReservedQuantity().intValue());
    assertNull(reservation("O7-L1"));
    assertNotNull(reservation("W7"));
  }
}
