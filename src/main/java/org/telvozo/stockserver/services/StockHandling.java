/*
 * Applies order and stock messages to the ProductStock, StockReservation and StockEvent objects
 * held in the in-memory DataStore, and pushes stock state to touch points. processStockEvent first
 * clears an order's reservations by passing updateStockReservations an empty-line copy of the
 * order, then records a consumption event per stocked line. updateStockReservations reconciles an
 * order's reservations with its lines, skipping messages older than what is stored.
 * sendUpdatedStock sends only products whose updated flag is set, which reservation quantity
 * changes set, and clears those flags; sendAllStocks sends a full snapshot to one point of sale.
 */
package org.telvozo.stockserver.services;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.telvozo.stockserver.integrations.DigiboardIntegration;
import org.telvozo.stockserver.integrations.KidiflunchIntegration;
import org.telvozo.stockserver.model.ProductStock;
import org.telvozo.stockserver.model.StockEvent;
import org.telvozo.stockserver.model.StockReservation;

/**
 * All the logic applied to Stocks and Stock Reservations.
 */
public class StockHandling {

  private static final Logger logger = Logger.getLogger(StockHandling.class.getName());

  public static final StockHandling INSTANCE = new StockHandling();

  /**
   * Updates the stock {@link DataStore} with the received order information. Consumes the
   * corresponding quantities of the {@link ProductStock} instances.
   * 
   * @param stockEventMsg
   */
  public void processStockEvent(String touchPointCode, JSONObject stockEventMsg) {
    try {
      // Same id and timestamp as the event but no lines, so updateStockReservations removes every
      // reservation of this order. If a stored reservation of the order has a later lastUpdated,
      // for example 2000 against an event at 1500, the cancel is skipped and the reservations
      // stay.
      JSONObject orderCancelledJSON = new JSONObject();
      final String orderId = stockEventMsg.getString("id");
      final long eventTimestamp = stockEventMsg.getLong("lastUpdated");
      orderCancelledJSON.put("id", orderId);
      orderCancelledJSON.put("lines", new JSONArray());
      orderCancelledJSON.put("lastUpdated", eventTimestamp);

      updateStockReservations(touchPointCode, orderCancelledJSON);

      // Add a new stock event to the datastore
      final JSONArray linesJSON = stockEventMsg.getJSONArray("lines");
      for (int i = 0; i < linesJSON.length(); i++) {
        final JSONObject orderLineJSONObject = linesJSON.getJSONObject(i);
        final String productId = orderLineJSONObject.getString("productId");
        ProductStock productStock = DataStore.INSTANCE.getData(ProductStock.class, productId);
        // Lines for unknown or unstocked products are ignored without any log.
        if (productStock != null && productStock.isStocked()) {
          StockEvent stockEvent = new StockEvent();
          // The event takes the order line id as its own id.
          stockEvent.setId(orderLineJSONObject.getString("id"));
          stockEvent.setOrderId(orderId);
          stockEvent.setProductId(orderLineJSONObject.getString("productId"));
          stockEvent.setProductStock(productStock);
          stockEvent.setEventType("C");
          stockEvent.setTouchPointCode(touchPointCode);
          stockEvent.setQuantity(new BigDecimal(orderLineJSONObject.getString("quantity")));
          stockEvent.setLastUpdated(eventTimestamp);

          // Stock is consumed before the event is stored, so the event reaches the DataStore only
          // if consumeStock returns normally.
          productStock.consumeStock(stockEvent);

          DataStore.INSTANCE.addData(stockEvent);
        }
      }
    } catch (JSONException e) {
      // A missing field stops the loop; lines already processed keep their events and consumed
      // stock.
      logger.log(Level.SEVERE, "Cannot create JSON", e);
    }
  }

  /**
   * Updates the stock information contained in the received JSON message into the
   * {@link ProductStock} instances.
   * 
   * @param stockUpdateMsg
   * @param origin
   */
  public void updateStockInformation(JSONObject stockUpdateMsg, String origin) {
    try {
      String productId = stockUpdateMsg.getString("productId");
      ProductStock stock = DataStore.INSTANCE.getData(ProductStock.class, productId);
      // An unknown product id creates a product, stored before any quantity in the message is
      // applied.
      if (stock == null) {
        // New product
        stock = new ProductStock();
        stock.setId(productId);
        stock.setName(stockUpdateMsg.optString("name"));
        stock.setSearchKey(stockUpdateMsg.optString("searchKey"));
        DataStore.INSTANCE.addData(stock);
      }
      // Each of quantity, threshold and stocked is applied only when present, so partial messages
      // leave the other fields as they are.
      if (stockUpdateMsg.has("quantity")) {
        stock.setQuantity(new BigDecimal(stockUpdateMsg.getString("quantity")), origin);
      }
      if (stockUpdateMsg.has("threshold")) {
        stock.setThreshold(new BigDecimal(stockUpdateMsg.getString("threshold")));
      }
      if (stockUpdateMsg.has("stocked")) {
        stock.setStocked(stockUpdateMsg.getBoolean("stocked"));
        // Unstocking runs after any quantity in the same message, so
        // {"quantity":"5","stocked":false} ends with quantity 0 and threshold 0.
        if (!stock.isStocked()) {
          stock.setQuantity(BigDecimal.ZERO, origin);
          stock.setThreshold(BigDecimal.ZERO);
        }
      }
    } catch (JSONException e) {
      // Errors are only logged; a product created above stays in the DataStore.
      logger.log(Level.SEVERE, "Cannot create JSON", e);
    }
  }

  /**
   * Removes all the stock information.
   * 
   * @param unstock
   *          marks the product stock as not stocked
   * @param removeReservations
   *          removes all stock reservations
   */
  public void resetStockReservations(boolean unstock, boolean removeReservations, String origin) {
    // Every product is zeroed, stocked or not.
    for (ProductStock stock : DataStore.INSTANCE.getAll(ProductStock.class)) {
      stock.setThreshold(BigDecimal.ZERO);
      stock.setQuantity(BigDecimal.ZERO, origin);
      if (unstock) {
        stock.setStocked(false);
      }
      if (removeReservations) {
        stock.removeLocalReservations();
      }
    }
    // Only products flagged as updated are broadcast.
    sendUpdatedStock();
  }

  /**
   * Updates the stock reservations with the information contained in the order update message.
   * Updates the stocks reserved quantities directly in the {@link ProductStock} instances.
   * 
   * @param orderUpdateMsg
   */
  public void updateStockReservations(String touchPointCode, JSONObject orderUpdateMsg) {
    try {
      // The order is a cancel if it has no lines
      final String orderId = orderUpdateMsg.getString("id");
      final JSONArray linesJSON = orderUpdateMsg.getJSONArray("lines");
      final long orderLastUpdated = orderUpdateMsg.getLong("lastUpdated");

      // The scan stops at the first stored reservation of this order, whether it is newer or not,
      // so only that one reservation's timestamp is compared; an equal timestamp is processed.
      boolean newerOrderFound = false;
      for (StockReservation stockReservation : DataStore.INSTANCE.getAll(StockReservation.class)) {
        if (orderId.equals(stockReservation.getOrderId())) {
          if (stockReservation.getLastUpdated() > orderLastUpdated) {
            newerOrderFound = true;
            break;
          }
          break;
        }
      }
      if (newerOrderFound) {
        // Skip this older order message
        return;
      }

      // Keyed by line id; if a message repeats a line id, the later line wins.
      final Map<String, TemporaryLine> newLines = new HashMap<String, TemporaryLine>();

      for (int i = 0; i < linesJSON.length(); i++) {
        final JSONObject orderLine = linesJSON.getJSONObject(i);
        final TemporaryLine temporaryLine = new TemporaryLine();
        temporaryLine.lineId = orderLine.getString("id");
        temporaryLine.productId = orderLine.getString("productId");
        temporaryLine.quantity = new BigDecimal(orderLine.getString("quantity"));
        newLines.put(temporaryLine.lineId, temporaryLine);
      }

      // First step, update lines to the new quantity or remove them when they do not exist anymore
      // in the new order.
      for (StockReservation existingStockReservation : DataStore.INSTANCE
          .getAll(StockReservation.class)) {
        // getAll returns a new list, so remove() inside this loop does not disturb the iteration;
        // reservations of other orders are left alone.
        if (!orderId.equals(existingStockReservation.getOrderId())) {
          continue;
        }
        // Reservation ids are order line ids. Matched lines leave the map, so the second step only
        // creates lines that are new to the order.
        TemporaryLine newLine = newLines.get(existingStockReservation.getId());
        if (newLine != null) {
          newLines.remove(existingStockReservation.getId());
          // Line exists, only update it
          existingStockReservation.setQuantity(newLine.quantity);
          // Replaces the wall-clock time setQuantity stores on a change, keeping the staleness
          // check on message timestamps.
          existingStockReservation.setLastUpdated(orderLastUpdated);
        } else {
          // Line has been removed in the new order, remove it
          existingStockReservation.remove();
        }
      }
      // Second step, create stock reservation from the new lines
      for (TemporaryLine newLine : newLines.values()) {
        ProductStock productStock = DataStore.INSTANCE.getData(ProductStock.class,
            newLine.productId);
        // Lines for unknown or unstocked products get no reservation.
        if (productStock != null && productStock.isStocked()) {
          StockReservation stockReservation = new StockReservation();
          stockReservation.setId(newLine.lineId);
          stockReservation.setOrderId(orderId);
          stockReservation.setProductId(newLine.productId);
          // Must come before setQuantity; without a product stock, setQuantity only stores the
          // value and neither flags the stock nor recomputes its reserved total.
          stockReservation.setProductStock(productStock);
          stockReservation.setQuantity(newLine.quantity);
          stockReservation.setLastUpdated(orderLastUpdated);
          // Always SOURCE_R, the default in TemporaryLine.
          stockReservation.setSource(newLine.source);
          stockReservation.setTouchPointCode(touchPointCode);

          productStock.addReservation(stockReservation);

          DataStore.INSTANCE.addData(stockReservation);
        }
      }
    } catch (JSONException e) {
      // Unlike the other handlers, JSON errors are rethrown; reservations changed before the
      // failure stay changed.
      throw new RuntimeException(e.getMessage() + ". Cannot create JSON", e);
    }
  }

  /**
   * One parsed order line; no code here changes source from its default.
   */
  private static class TemporaryLine {
    String lineId;
    String productId;
    BigDecimal quantity;
    String source = StockReservation.SOURCE_R;
  }

  /**
   * Send incremental stock update message to all the currently active touch points.
   */
  public void sendUpdatedStock() {
    final List<String> productIds = new ArrayList<String>();
    boolean updates = false;
    for (ProductStock stock : DataStore.INSTANCE.getAll(ProductStock.class)) {
      if (stock.isStockUpdated()) {
        updates = true;
        // Flags are cleared while collecting, so the next call sends only later changes.
        stock.setStockUpdated(false);
        productIds.add(stock.getId());
      }
    }
    // With no flagged products nothing is sent and rupture files are not generated.
    if (!updates) {
      return;
    }
    KidiflunchIntegration.INSTANCE.generateRuptureFiles();

    final JSONObject stocksJSON = new JSONObject();
    for (String productId : productIds) {
      final ProductStock stock = DataStore.INSTANCE.getData(ProductStock.class, productId);
      // Each stock adds its own entry to the shared stocks object.
      stock.setStockInformationInJson(stocksJSON);

      DigiboardIntegration.INSTANCE.sendStockUpdate(stock);
    }
    final JSONObject updatedStockJSONMsg = new JSONObject();
    try {
      updatedStockJSONMsg.put("messageType", "stockUpdate");
      updatedStockJSONMsg.put("updateMode", "INCREMENTAL");
      updatedStockJSONMsg.put("stocks", stocksJSON);
      // Even an incremental message carries every reservation in the DataStore.
      updatedStockJSONMsg.put("reservations", getReservations());
    } catch (JSONException e) {
      // On failure the message is still sent with whatever fields were already put.
      logger.log(Level.SEVERE, "Cannot create JSON", e);
    }
    final String message = updatedStockJSONMsg.toString();
    // The same text goes to every touch point.
    for (TouchPoints.TouchPoint touchPoint : TouchPoints.INSTANCE.getTouchPoints()) {
      touchPoint.sendMessage(message);
    }
  }

  /**
   * Sends the updated stock information to a single Point Of Sale
   * 
   * @param posId
   */
  public void sendAllStocks(String posId) {
    final JSONObject stocksJSON = new JSONObject();
    // Every product is sent whatever its updated flag, and the flags are not cleared.
    for (ProductStock stock : DataStore.INSTANCE.getAll(ProductStock.class)) {
      stock.setStockInformationInJson(stocksJSON);
    }
    try {
      final JSONObject updatedStockJSONMsg = new JSONObject();
      updatedStockJSONMsg.put("messageType", "stockUpdate");
      updatedStockJSONMsg.put("updateMode", "FULL");
      updatedStockJSONMsg.put("stocks", stocksJSON);
      updatedStockJSONMsg.put("reservations", getReservations());

      final String message = updatedStockJSONMsg.toString();
      TouchPoints.INSTANCE.getTouchPoint(posId).sendMessage(message);
    } catch (JSONException e) {
      logger.log(Level.SEVERE, "Cannot create JSON", e);
    }
  }

  /**
   * Serializes all reservations, across every order and touch point.
   */
  private JSONArray getReservations() {
    final JSONArray reservationsJSON = new JSONArray();
    for (StockReservation reservation : DataStore.INSTANCE.getAll(StockReservation.class)) {
      reservationsJSON.put(reservation.toJSON());
    }
    return reservationsJSON;
  }
}
