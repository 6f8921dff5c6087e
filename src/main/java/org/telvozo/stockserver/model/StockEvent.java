package org.telvozo.stockserver.model;

import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.telvozo.stockserver.services.DataStore;

/**
 * Stock movement linked to a ProductStock. Its id also serves as a reservation id when it is
 * removed.
 */
public class StockEvent extends DataObject {

  /**
   * Stock event containing an order id, an order line id and a quantity.
   */
  private String orderId;
  private String productId;
  private String touchPointCode;
  private String eventType = "C"; // C -> consume, S => set to stock quantity
  private ProductStock productStock;
  private BigDecimal quantity;

  /**
   * Milliseconds since the epoch; purgeStockEvents drops events older than its cutoff.
   */
  private long lastUpdated;
  private static final Logger logger = Logger.getLogger(StockEvent.class.getName());

  @Override
  public void remove() {
    // Also asks the owning product to drop a reservation with the same id. Without an owner, only
    // the store entry is removed.
    if (productStock != null) {
      productStock.removeReservation(getId());
    }
    DataStore.INSTANCE.removeData(this.getClass(), getId());
  }

  @Override
  public JSONObject toJSON() {
    JSONObject result = new JSONObject();
    try {
      result.put("id", getId());
      // orderLineId is always written equal to id.
      result.put("orderLineId", getId());
      result.put("orderId", orderId);
      result.put("productId", productId);
      result.put("lastUpdated", lastUpdated);
      result.put("quantity", quantity);
      result.put("eventType", eventType);
      result.put("touchPointCode", touchPointCode);
    } catch (JSONException e) {
      logger.log(Level.SEVERE, "Cannot create JSON.", e);
    }
    return result;
  }

  @Override
  public void fromJSON(JSONObject pJSON) {
    try {
      setId(pJSON.getString("id"));
      // id, productId and quantity are required; a missing one ends in a RuntimeException.
      // orderId is absent from "S" events, lastUpdated defaults to now and eventType to "C".
      setOrderId(pJSON.optString("orderId", null));
      setProductId(pJSON.getString("productId"));
      setLastUpdated(pJSON.optLong("lastUpdated", System.currentTimeMillis()));
      // Built from the number as written, so 0.1 stays 0.1 and not its binary expansion.
      setQuantity(new BigDecimal(pJSON.getString("quantity")));
      setEventType(pJSON.optString("eventType", "C"));
      setTouchPointCode(pJSON.optString("touchPointCode"));
    } catch (JSONException e) {
      logger.log(Level.SEVERE, "Cannot create object from JSON " + pJSON, e);
      throw new RuntimeException("Can not load from json " + pJSON, e);
    }

  }

  /**
   * @return the orderId
   */
  public String getOrderId() {
    return orderId;
  }

  /**
   * @param orderId
   *          the orderId to set
   */
  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  /**
   * @return the productId
   */
  public String getProductId() {
    return productId;
  }

  /**
   * @param productId
   *          the productId to set
   */
  public void setProductId(String productId) {
    this.productId = productId;
  }

  public ProductStock getProductStock() {
    return productStock;
  }

  public void setProductStock(ProductStock productStock) {
    this.productStock = productStock;
  }

  /**
   * @return the quantity
   */
  public BigDecimal getQuantity() {
    return quantity;
  }

  /**
   * @param quantity
   *          the quantity to set
   */
  public void setQuantity(BigDecimal quantity) {
    // Marks the owning product updated on a first or changed quantity. Before an owner is
    // attached, as during fromJSON, nothing is marked.
    if (productStock != null && ((this.quantity == null) || !this.quantity.equals(quantity))) {
      productStock.setStockUpdated(true);
    }
    this.quantity = quantity;
  }

  /**
   * @return the lastUpdated
   */
  public long getLastUpdated() {
    return lastUpdated;
  }

  /**
   * @param lastUpdated
   *          the lastUpdated to set
   */
  public void setLastUpdated(long lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public String getEventType() {
    return eventType;
  }

  public void setEventType(String eventType) {
    this.eventType = eventType;
  }

  public String getTouchPointCode() {
    return touchPointCode;
  }

  public void setTouchPointCode(String touchPointCode) {
    this.touchPointCode = touchPointCode;
  }

}
