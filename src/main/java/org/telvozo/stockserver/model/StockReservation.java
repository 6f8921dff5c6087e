package org.telvozo.stockserver.model;

import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.telvozo.stockserver.integrations.KidiflunchIntegration;
import org.telvozo.stockserver.services.DataStore;

/**
 * Contains the information about a stock reservation for a {@link ProductStock} instance. It is
 * linked to an order and order line. It updates the quantity reserved in the {@link ProductStock}
 * directly when changes.
 * 
 * A {@link StockReservation} has to be directly removed from the {@link DataStore} when it is not
 * used anymore. This can be done using the {@link #remove()} method.
 */
public class StockReservation extends DataObject {
  public static final String SOURCE_W = "W";
  public static final String SOURCE_R = "R";

  private String orderId;
  private String productId;
  private ProductStock productStock;
  private BigDecimal quantity;
  private String source;
  private String touchPointCode;
  private long lastUpdated;

  private static final Logger logger = Logger.getLogger(StockReservation.class.getName());

  /**
   * Removes the {@link StockReservation} instance from the {@link DataStore} and also from the
   * {@link ProductStock} instance.
   */
  @Override
  public void remove() {
    // The reservation may not be linked to a stock yet, for example right after fromJSON. It is
    // still dropped from the DataStore either way.
    if (productStock != null) {
      productStock.removeReservation(getId());
    }
    DataStore.INSTANCE.removeData(this.getClass(), getId());
  }

  @Override
  public JSONObject toJSON() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("id", getId());
      // The reservation id is the order line id, so both keys carry the same value.
      jsonObject.put("orderLineId", getId());
      jsonObject.put("orderId", orderId);
      jsonObject.put("productId", productId);
      jsonObject.put("lastUpdated", lastUpdated);
      jsonObject.put("quantity", quantity);
      jsonObject.put("source", source);
      jsonObject.put("touchPointCode", touchPointCode);

    } catch (JSONException e) {
      logger.log(Level.SEVERE, "Cannot create JSON.", e);
    }
    return jsonObject;
  }

  @Override
  public void fromJSON(JSONObject jsonObject) {
    try {
      setId(jsonObject.getString("id"));
      setOrderId(jsonObject.getString("orderId"));
      setProductId(jsonObject.getString("productId"));
      // A missing timestamp defaults to the load time, so a stored order message with an older
      // lastUpdated is skipped by updateStockReservations.
      setLastUpdated(jsonObject.optLong("lastUpdated", System.currentTimeMillis()));
      // Built from the number as written, so 0.1 stays 0.1 and not its binary expansion.
      setQuantity(new BigDecimal(jsonObject.getString("quantity")));
      setSource(jsonObject.optString("source"));
      setTouchPointCode(jsonObject.optString("touchPointCode"));
    } catch (JSONException e) {
      logger.log(Level.SEVERE, "Cannot create object from JSON " + jsonObject, e);
      // Rethrown after logging so a partly filled reservation is not used as if it had loaded.
      throw new RuntimeException("Can not load from json " + jsonObject, e);
    }
  }

  public String getOrderId() {
    return orderId;
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  public String getProductId() {
    return productId;
  }

  public void setProductId(String productId) {
    this.productId = productId;
  }

  public ProductStock getProductStock() {
    return productStock;
  }

  public void setProductStock(ProductStock productStock) {
    this.productStock = productStock;
  }

  public BigDecimal getQuantity() {
    return quantity;
  }

  /**
   * Sets the new quantity of the stock reservation. Updates the {@link ProductStock} to get the
   * latest quantity reserved.
   * 
   * @param quantity
   */
  public void setQuantity(BigDecimal quantity) {
    // Recompute only when linked to a stock and the value really changes. BigDecimal.equals also
    // compares scale, so 1 and 1.0 count as a change.
    if (productStock != null && (this.quantity == null || !this.quantity.equals(quantity))) {
      productStock.setStockUpdated(true);
      // Read before assigning, so a move across zero can be detected after the recompute.
      final boolean productStockWasZero = productStock.isStockZero();
      this.quantity = quantity;
      productStock.recomputeReservedQuantity();
      // Signal only when stock crosses zero, in either direction. A change from 5 to 3 or from 0
      // to 0 sends nothing.
      if (productStockWasZero && !productStock.isStockZero()) {
        KidiflunchIntegration.INSTANCE.signalStockChange();
      } else if (!productStockWasZero && productStock.isStockZero()) {
        KidiflunchIntegration.INSTANCE.signalStockChange();
      }
      // Stamped with the current time. updateStockReservations overwrites this with the order
      // timestamp right after.
      setLastUpdated(System.currentTimeMillis());
    } else {
      // Unlinked or unchanged: just store the value, with no recompute and no signal.
      this.quantity = quantity;
    }
  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getTouchPointCode() {
    return touchPointCode;
  }

  public void setTouchPointCode(String touchPointCode) {
    this.touchPointCode = touchPointCode;
  }

  public long getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(long lastUpdated) {
    this.lastUpdated = lastUpdated;
  }
}
