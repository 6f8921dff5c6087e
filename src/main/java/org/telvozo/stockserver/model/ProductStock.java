/*
 * Keeps one product's stock: an absolute quantity, reservations whose quantities add up to
 * reservedQuantity, a history of stock events and the ids of removed reservations. Available stock
 * is quantity minus reservedQuantity, and isStockZero treats anything below one as empty. Methods
 * that change stock mark the product through setStockUpdated, which also refreshes lastUpdated.
 * When a change moves the product across the empty boundary they signal KidiflunchIntegration, so
 * the next rupture file includes or drops it. toJSON and fromJSON carry the whole state, and
 * fromJSON also registers nested reservations and events in the data store.
 */
package org.telvozo.stockserver.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.telvozo.stockserver.integrations.KidiflunchIntegration;
import org.telvozo.stockserver.services.DataStore;

public class ProductStock extends DataObject {
  private String name = "";
  private String searchKey = "";
  private String description = "";
  /**
   * Only stored and reported; nothing here compares stock against it.
   */
  private BigDecimal threshold = BigDecimal.ZERO;
  private BigDecimal quantity = BigDecimal.ZERO;
  private BigDecimal reservedQuantity = BigDecimal.ZERO;
  private List<StockReservation> reservations = new ArrayList<>();
  private List<StockEvent> stockEvents = new ArrayList<>();
  /**
   * Ids removed through removeReservation, kept so they travel in the JSON.
   */
  private Set<String> removedReservations = new HashSet<>();
  /**
   * Starts true and is set by stock changes; nothing in this class clears it.
   */
  private boolean stockUpdated = true;
  private boolean stocked = false;
  private long lastUpdated = System.currentTimeMillis();

  private static final Logger logger = Logger.getLogger(ProductStock.class.getName());

  /**
   * Cutoff is now minus days in ms: 7 days gives 604,800,000 ms back, and an event exactly at the
   * cutoff stays. 24L makes the product a long.
   */
  public void purgeStockEvents(Integer pNbrOfdays) {
    logger.log(Level.INFO, "Purging stock events");
    long currentTime = System.currentTimeMillis();
    long maxTime = currentTime - pNbrOfdays * 24L * 3600 * 1000;
    // Iterates a copy so removing from stockEvents does not disturb the loop.
    List<StockEvent> currentData = new ArrayList<>(stockEvents);
    for (StockEvent event : currentData) {
      if (event.getLastUpdated() < maxTime) {
        logger.log(Level.INFO, "Purging stock event " + event.getId());
        stockEvents.remove(event);
      }
    }
  }

  /**
   * Quantity 3 with 2.5 reserved leaves 0.5, which counts as empty, as does any negative result.
   */
  public boolean isStockZero() {
    return getQuantity().subtract(reservedQuantity).compareTo(BigDecimal.ONE) < 0;
  }

  // just add
  public void addReservation(StockReservation pReservation) {
    // Only a move from available to empty is signalled here.
    boolean stockWasZero = isStockZero();
    pReservation.setProductStock(this);
    reservations.add(pReservation);
    recomputeReservedQuantity();
    setStockUpdated(true);
    if (!stockWasZero && isStockZero()) {
      KidiflunchIntegration.INSTANCE.signalStockChange();
    }
  }

  // reduce stock
  public void consumeStock(StockEvent pStockEvent) {
    stockEvents.add(pStockEvent);
    boolean stockWasZero = isStockZero();

    // The event quantity is subtracted as a delta, whereas setQuantity sets an absolute level.
    quantity = quantity.subtract(pStockEvent.getQuantity());
    setStockUpdated(true);
    if (!stockWasZero && isStockZero()) {
      KidiflunchIntegration.INSTANCE.signalStockChange();
    }

  }

  /**
   * Stores the sum only if it differs and reports whether it did; BigDecimal.equals compares
   * scale, so 2.0 against 2 counts as a change.
   */
  public boolean recomputeReservedQuantity() {
    BigDecimal newQuantity = BigDecimal.ZERO;
    for (StockReservation resa : reservations) {
      newQuantity = newQuantity.add(resa.getQuantity());
    }

    if (!reservedQuantity.equals(newQuantity)) {
      setStockUpdated(true);
      reservedQuantity = newQuantity;
      return true;
    }
    return false;
  }

  /**
   * Matches are collected first so the list is not modified while iterated; each is also deleted
   * from the data store.
   */
  public void removeLocalReservations() {
    List<StockReservation> toRemove = new ArrayList<>();
    for (StockReservation resa : reservations) {
      if (StockReservation.SOURCE_R.equals(resa.getSource())) {
        toRemove.add(resa);
      }
    }
    reservations.removeAll(toRemove);
    for (StockReservation resa : toRemove) {
      DataStore.INSTANCE.removeData(StockReservation.class, resa.getId());
    }
    recomputeReservedQuantity();
  }

  /**
   * If several reservations share the id, the last one is removed; an unknown id changes nothing.
   */
  public void removeReservation(String pReservationId) {
    StockReservation delete = null;
    for (StockReservation resa : reservations) {
      if (pReservationId.equals(resa.getId())) {
        delete = resa;
      }
    }
    if (delete != null) {
      removedReservations.add(pReservationId);

      setStockUpdated(true);
      // Taken before removal; only a move from empty to available is signalled.
      boolean stockWasZero = isStockZero();
      reservations.remove(delete);
      DataStore.INSTANCE.removeData(StockReservation.class, pReservationId);
      recomputeReservedQuantity();
      if (stockWasZero && !isStockZero()) {
        KidiflunchIntegration.INSTANCE.signalStockChange();
      }
    }
  }

  public void setStockInformationInJson(JSONObject pArrayOfStockInformations) {
    try {
      final JSONObject stockInfo = new JSONObject();

      stockInfo.put("reservedQuantity", reservedQuantity);
      stockInfo.put("quantity", quantity);
      // Not clamped: quantity 5 with 7 reserved reports -2. On a JSONException the entry is left
      // out.
      stockInfo.put("availableStock", quantity.subtract(reservedQuantity));
      stockInfo.put("threshold", threshold);
      stockInfo.put("stocked", stocked);
      stockInfo.put("searchkey", searchKey);

      pArrayOfStockInformations.put(getId(), stockInfo);
    } catch (JSONException e) {
      logger.log(Level.SEVERE, "Cannot create JSON for product " + getId(), e);
    }
  }

  @Override
  public JSONObject toJSON() {
    JSONObject result = new JSONObject();
    try {
      result.put("id", getId());
      result.put("productId", getId());
      result.put("name", getName());
      result.put("searchKey", getSearchKey());
      result.put("description", getDescription());
      result.put("threshold", threshold);
      result.put("quantity", quantity);
      result.put("reservedQuantity", reservedQuantity);
      result.put("lastUpdated", lastUpdated);
      result.put("reservations", DataObject.collectionToJSON(this.reservations));
      result.put("stockEvents", DataObject.collectionToJSON(this.stockEvents));
      result.put("removedReservations", DataObject.collectionToJSON(this.removedReservations));
      result.put("stocked", stocked);

    } catch (JSONException e) {
      logger.log(Level.SEVERE, "Cannot create JSON for product " + getId(), e);
    }
    return result;
  }

  @Override
  public void fromJSON(JSONObject pJSON) {
    try {

      // id and name are required; a missing one is logged and rethrown as a RuntimeException. A
      // non-numeric quantity, reservedQuantity or threshold throws NumberFormatException, which is
      // not caught here.
      setId(pJSON.getString("id"));

      // Built from the number as written, so 0.1 stays 0.1 and not its binary expansion.
      quantity = new BigDecimal(pJSON.optString("quantity", "0"));
      reservedQuantity = new BigDecimal(pJSON.optString("reservedQuantity", "0"));
      lastUpdated = pJSON.optLong("lastUpdated", System.currentTimeMillis());

      name = pJSON.getString("name");
      description = pJSON.optString("description", "");
      searchKey = pJSON.optString("searchKey");
      threshold = new BigDecimal(pJSON.optString("threshold", "0"));
      // Defaults to true when absent, unlike a new ProductStock, which starts false.
      stocked = pJSON.optBoolean("stocked", true);

      // removedReservations is replaced. Reservations and stock events are appended to the current
      // lists and registered in the data store, and reservedQuantity is taken from the JSON rather
      // than recomputed.
      removedReservations.clear();

      final JSONArray removedResAr = pJSON.optJSONArray("removedReservations");
      if (removedResAr != null) {
        for (int i = 0; i < removedResAr.length(); ++i) {
          removedReservations.add(removedResAr.getString(i));
        }
      }

      final JSONArray resAr = pJSON.optJSONArray("reservations");
      if (resAr != null) {
        // TODO reconcile with existing reservations
        for (int i = 0; i < resAr.length(); ++i) {
          // Each reservation, like each event below, is linked back to this product and registered
          // in the data store.
          final StockReservation sr = new StockReservation();
          sr.fromJSON(resAr.getJSONObject(i));
          reservations.add(sr);
          sr.setProductStock(this);
          DataStore.INSTANCE.addData(sr);
        }
      }

      final JSONArray eventAr = pJSON.optJSONArray("stockEvents");
      if (eventAr != null) {
        for (int i = 0; i < eventAr.length(); ++i) {
          final StockEvent se = new StockEvent();
          se.fromJSON(eventAr.getJSONObject(i));
          stockEvents.add(se);
          se.setProductStock(this);
          DataStore.INSTANCE.addData(se);
        }
      }

    } catch (JSONException e) {
      logger.log(Level.SEVERE, "Cannot create object from JSON " + pJSON, e);
      throw new RuntimeException("Can not load from json " + pJSON, e);
    }

  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @param name
   *          the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return the searchKey
   */
  public String getSearchKey() {
    return searchKey;
  }

  /**
   * @param searchKey
   *          the searchKey to set
   */
  public void setSearchKey(String searchKey) {
    this.searchKey = searchKey;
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
  public void setQuantity(BigDecimal quantity, String touchPoint) {
    // A differing value records an "S" event holding the new absolute level, with an id of touch
    // point plus current millis; equals is scale-sensitive, so 5 to 5.0 also records one.
    if (!this.quantity.equals(quantity)) {
      final StockEvent stockEvent = new StockEvent();
      stockEvent.setId(touchPoint + System.currentTimeMillis());
      stockEvent.setProductId(getId());
      stockEvent.setProductStock(this);
      stockEvent.setEventType("S");
      stockEvent.setTouchPointCode(touchPoint);
      stockEvent.setQuantity(quantity);
      stockEvent.setLastUpdated(System.currentTimeMillis());
      setLastUpdated(System.currentTimeMillis());
      stockEvents.add(stockEvent);
    }

    // Signals both ways: with nothing reserved, 0 to 5 and 5 to 0 signal, 5 to 3 does not.
    final boolean stockWasZero = isStockZero();
    this.quantity = quantity;
    if (stockWasZero && !isStockZero()) {
      KidiflunchIntegration.INSTANCE.signalStockChange();
    } else if (!stockWasZero && isStockZero()) {
      KidiflunchIntegration.INSTANCE.signalStockChange();
    }
    setStockUpdated(true);
  }

  /**
   * @return the threshold
   */
  public BigDecimal getThreshold() {
    return threshold;
  }

  /**
   * @param threshold
   *          the threshold to set
   */
  public void setThreshold(BigDecimal threshold) {
    if (!this.threshold.equals(threshold)) {
      setStockUpdated(true);
    }
    this.threshold = threshold;
  }

  /**
   * @return the description
   */
  public String getDescription() {
    return description;
  }

  /**
   * @param description
   *          the description to set
   */
  public void setDescription(String description) {
    this.description = description;
  }

  /**
   * @return the stocked
   */
  public boolean isStocked() {
    return stocked;
  }

  /**
   * @param stocked
   *          the stocked to set
   */
  public void setStocked(boolean stocked) {
    // The rupture file lists only stocked products at zero stock, so toggling stocked changes it
    // only when stock is zero; isStockZero ignores stocked, so checking before the assignment is
    // fine.
    if (this.stocked != stocked) {
      setStockUpdated(true);
      if (isStockZero()) {
        KidiflunchIntegration.INSTANCE.signalStockChange();
      }
    }
    this.stocked = stocked;
  }

  /**
   * @return the reservations
   */
  public List<StockReservation> getReservations() {
    return reservations;
  }

  /**
   * reservedQuantity keeps its old value until recomputeReservedQuantity runs.
   */
  public void setReservations(List<StockReservation> pResa) {
    reservations = pResa;
  }

  /**
   * @return the reservedQuantity
   */
  public BigDecimal getReservedQuantity() {
    return reservedQuantity;
  }

  /**
   * Sets the total directly, with no update mark or zero-crossing signal.
   */
  public void setReservedQuantity(BigDecimal pReservedQuantity) {
    reservedQuantity = pReservedQuantity;
  }

  public boolean isStockUpdated() {
    return stockUpdated;
  }

  /**
   * lastUpdated is refreshed on every call, even with false.
   */
  public void setStockUpdated(boolean stockUpdated) {
    lastUpdated = System.currentTimeMillis();
    this.stockUpdated = stockUpdated;
  }

  public long getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(long lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public Set<String> getRemovedReservations() {
    return removedReservations;
  }

}
