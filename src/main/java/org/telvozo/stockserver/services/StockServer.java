/*
 * Keeps in-memory product stock and reservations in step with point-of-sale devices and a remote
 * server. initialize reads configuration and must run before startServer. startServer loads saved
 * state from disk or, failing that, pulls it from the remote server, then schedules a periodic
 * save and a periodic sync. Device messages enter through processMessage, whose helpers change the
 * shared DataStore under the write lock or read it under the read lock. The sync job posts changed
 * product stock as JSON and merges the reply's stock, reservations and disabled-product list back
 * into the store.
 */
package org.telvozo.stockserver.services;

import com.telvozo.poshw.AppConfig;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.telvozo.stockserver.integrations.DigiboardIntegration;
import org.telvozo.stockserver.integrations.KidiflunchIntegration;
import org.telvozo.stockserver.model.KidiDisabledProducts;
import org.telvozo.stockserver.model.ProductStock;
import org.telvozo.stockserver.model.StockEvent;
import org.telvozo.stockserver.model.StockReservation;
import org.telvozo.stockserver.services.TouchPoints.TouchPoint;
import org.telvozo.stockserver.utils.StockServerUtility;

public class StockServer {

  /**
   * Shared instance through which callers reach the one lock, state, timer and send bookkeeping.
   */
  public static final StockServer INSTANCE = new StockServer();

  private static final Logger logger = Logger.getLogger(StockServer.class.getName());

  /**
   * Path appended to obServerUrl in doServerRequest to form the POST target.
   */
  private static String OB_SERVICE_NAME = "/org.telvozo.mobile.core.service.jsonrest/org.telvozo.stockserver.service.StockInformationLoader";

  private static final String CONTENT_TYPE_JSON = "application/json";
  private static final String UTF8 = "UTF-8";

  /**
   * The write lock guards start, stop and every change to the DataStore and touch point registry;
   * the read lock guards queries and the disk save. The lock is reentrant, so a thread already
   * holding the write lock may take it again, as processWebReservations does.
   */
  private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  private State state = State.Stopped;
  private Timer timer = new Timer();
  private AppConfig appConfig = null;

  private String organization = null;
  private String obServerUrl = null;
  private String obLogin = null;
  private String obPassword = null;
  /**
   * Defaults used when a property is absent or not an integer; the two intervals are seconds and
   * become milliseconds when scheduled.
   */
  private Integer stockEventHistoryLength = 10;
  private Integer sendInterval = 120;
  private Integer saveInterval = 60;

  /**
   * Start time in milliseconds of the last accepted sync; 0 means none yet, which makes the next
   * send a full update.
   */
  private long lastSuccessfulSend = 0;

  private static DateFormat XMLDATEFORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");

  /**
   * Synchronized because SimpleDateFormat keeps internal state, and this shared formatter can be
   * used by several readers holding the read lock at once.
   */
  private static synchronized String formatDateTime(long dt) {
    return XMLDATEFORMAT.format(new Date(dt));
  }

  public enum State {
    Starting, Started, Stopping, Stopped, Failed
  }

  /**
   * Initializes the stock server
   */
  public void initialize(AppConfig appConfig) {
    // The config is kept for getIntegerProperty and for the integrations started in startServer.
    this.appConfig = appConfig;

    Persistence.INSTANCE.setDataFolder(this.appConfig.getProperty("stockserver.data.folder"));

    obServerUrl = this.appConfig.getProperty("stockserver.ob.server.url");
    obLogin = this.appConfig.getProperty("stockserver.ob.server.login");
    // The stored password is decrypted once here and then sent with every server request.
    obPassword = StockServerUtility.decrypt(this.appConfig.getProperty("stockserver.ob.server.password"));
    organization = this.appConfig.getProperty("stockserver.organization");

    stockEventHistoryLength = getIntegerProperty("stockserver.stockevent.history.length", 10);
    sendInterval = getIntegerProperty("stockserver.ob.server.send.interval", 120);
    saveInterval = getIntegerProperty("stockserver.save.interval", 60);
    // Registers the single KidiDisabledProducts entry under id "0"; processServerResponse fetches
    // it by that id, so this must run before any sync.
    KidiDisabledProducts products = new KidiDisabledProducts();
    products.setId("0");
    DataStore.INSTANCE.addData(products);

  }

  /**
   * Returns defaultValue when the property is missing or not a valid int; for example "60" gives
   * 60, while "1m" gives the default.
   */
  private Integer getIntegerProperty(String propertyName, Integer defaultValue) {
    try {
      String propertyString = appConfig.getProperty(propertyName);
      if (propertyString == null) {
        return defaultValue;
      } else {
        return Integer.parseInt(propertyString);
      }
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Starts the stock server
   */
  public void startServer() {
    // Holding the write lock for the whole start keeps device messages and timer jobs from seeing
    // a half-loaded store.
    readWriteLock.writeLock().lock();
    try {
      setState(State.Starting);

      // Disk state wins; the remote server is asked only when nothing could be loaded, and an
      // error there marks the server Failed.
      boolean stateLoaded = Persistence.INSTANCE.load();
      if (!stateLoaded) {
        getStateFromServer();
      }

      // Each job first runs one interval after start, then once per interval; with saveInterval 60
      // both the delay and the period are 60000 ms.
      timer.schedule(new ScheduledSaveJob(), saveInterval * 1000, saveInterval * 1000);
      timer.schedule(new ScheduledOBServerJob(), sendInterval * 1000, sendInterval * 1000);
      DigiboardIntegration.INSTANCE.start(appConfig);
      KidiflunchIntegration.INSTANCE.start(appConfig);

      setState(State.Started);
    } catch (Throwable t) {
      // Any error, including one from the integrations, leaves the state Failed and is logged
      // rather than passed to the caller.
      setState(State.Failed);
      logger.log(Level.SEVERE, "Cannot start server!", t);
    } finally {
      readWriteLock.writeLock().unlock();
    }
  }

  /**
   * Stops the stock server
   */
  public void stopServer() {
    // Saves before cancelling the timer so the latest changes reach disk; a cancelled
    // java.util.Timer accepts no new tasks, so this instance cannot schedule its jobs again.
    readWriteLock.writeLock().lock();
    try {
      setState(State.Stopping);
      Persistence.INSTANCE.save();
      timer.cancel();
      setState(State.Stopped);
    } catch (Throwable t) {
      setState(State.Failed);
      logger.log(Level.SEVERE, "Cannot stop server!", t);
    } finally {
      readWriteLock.writeLock().unlock();
    }
  }

  /**
   * Stores the current state to disk
   */
  public void save() {
    // The read lock lets queries run alongside the save while blocking changes, so the saved
    // snapshot is consistent; failures are only logged.
    readWriteLock.readLock().lock();
    try {
      Persistence.INSTANCE.save();
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "Cannot save the state", t);
    } finally {
      readWriteLock.readLock().unlock();
    }
  }

  /**
   * Any state other than Started, including Starting during startup, makes the calling operation
   * throw.
   */
  private void checkState() {
    if (!state.equals(State.Started)) {
      throw new RuntimeException("Server not started but has state " + state);
    }
  }

  /**
   * Handle incoming messages from PoS devices
   * 
   * @param messageType
   *          the message type, as a string
   * @param message
   *          the message details
   * @return the reply to send back to the device
   */
  public JSONObject processMessage(String messageType, JSONObject message) {
    // Every exception, including the one for an unknown type, is rethrown as a RuntimeException
    // that keeps the original message.
    try {
      if ("updateReservations".equals(messageType)) {
        handleUpdateReservations(message.getString("touchPointCode"), message);
        JSONObject response = new JSONObject();
        response.put("messageType", "confirm");
        // Echoes the request id so the device can match the confirmation to its request.
        response.put("id", message.get("id"));
        return response;
      } else if ("stockInformationUpdate".equals(messageType)) {
        updateProductStockInformation(message, message.getString("touchPointCode"));
        JSONObject response = new JSONObject();
        response.put("messageType", "confirm");
        response.put("status", "success");
        return response;
      } else if ("resetStock".equals(messageType)) {
        String touchPointCode = message.getString("touchPointCode");
        resetStockReservations(message.getBoolean("resetStocked"),
            message.getBoolean("resetReservations"), touchPointCode);
        JSONObject response = new JSONObject();
        response.put("messageType", "confirm");
        response.put("status", "success");
        return response;
      } else if ("getStock".equals(messageType)) {
        return getStock(message);
      } else if ("getReservations".equals(messageType)) {
        return getReservations(message);
      } else if ("removeReservation".equals(messageType)) {
        removeReservation(message.getString("id"), message.getString("productId"));
        JSONObject response = new JSONObject();
        response.put("messageType", "confirm");
        response.put("status", "success");
        return response;
      } else if ("getstockproducts".equals(messageType)) {
        // Optional filter: without a "product" key every product is returned, otherwise only those
        // whose search key equals it.
        final String productId = message.optString("product", null);
        JSONArray data = new JSONArray();
        readWriteLock.readLock().lock();
        try {
          for (ProductStock productStock : DataStore.INSTANCE.getAll(ProductStock.class)) {
            if (productId != null) {
              if (productId.equals(productStock.getSearchKey())) {
                final JSONObject json = productStock.toJSON();
                json.put("organization", organization);
                data.put(json);
              }
            } else {
              final JSONObject json = productStock.toJSON();
              json.put("organization", organization);
              data.put(json);
            }
          }
        } finally {
          readWriteLock.readLock().unlock();
        }
        JSONObject response = new JSONObject();
        response.put("status", "success");
        response.put("data", data);
        return response;
      } else if ("initial".equals(messageType)) {
        // Stock is sent out through StockHandling.sendAllStocks instead of a reply, so this branch
        // returns null.
        handleInitialMessage(message.getString("touchPointCode"));
        return null;
      } else if ("ping".equals(messageType)) {
        final JSONObject response = new JSONObject();
        response.put("messageType", "ping");
        return response;
      } else {
        throw new RuntimeException("Can not process requests of type " + messageType);
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }

  /**
   * Unlike most handlers, errors here go into the response as status "error" with the message
   * instead of being thrown.
   */
  private JSONObject getStock(JSONObject message) throws JSONException {
    JSONObject response = new JSONObject();
    readWriteLock.readLock().lock();
    try {
      JSONArray stocks = new JSONArray();
      final String productId = message.optString("product", null);
      for (ProductStock productStock : DataStore.INSTANCE.getAll(ProductStock.class)) {
        if (productId != null && !productId.contentEquals(productStock.getSearchKey())) {
          continue;
        }
        JSONObject stock = new JSONObject();
        stock.put("organization", organization);
        stock.put("product", productStock.getSearchKey());
        stock.put("quantity", productStock.getQuantity());
        stock.put("threshold", productStock.getThreshold());
        stock.put("reservedQuantity", productStock.getReservedQuantity());
        // lastUpdated is held as epoch milliseconds and sent as formatted text with a time zone.
        stock.put("lastUpdated", formatDateTime(productStock.getLastUpdated()));
        stocks.put(stock);
      }
      response.put("stocks", stocks);
      response.put("status", "success");
    } catch (Throwable t) {
      response.put("status", "error");
      response.put("message", t.getMessage());
    } finally {
      readWriteLock.readLock().unlock();
    }
    return response;
  }

  /**
   * Registers a new touch point or updates it
   * 
   * @param touchPointCode
   *          the code identifying the touch point
   * @param session
   *          the session instance to be used
   */
  public TouchPoint updateTouchPoint(String touchPointCode, Session session) {
    // The lookup needs only the read lock; if the code is missing, addTouchPoint takes the write
    // lock, and TouchPoints.addTouchPoint checks the map again, so two devices racing on one code
    // still end with one entry holding the last session set.
    checkState();
    TouchPoint touchPoint = null;
    readWriteLock.readLock().lock();
    try {
      touchPoint = TouchPoints.INSTANCE.getTouchPoint(touchPointCode);
    } finally {
      readWriteLock.readLock().unlock();
    }
    if (touchPoint == null) {
      touchPoint = addTouchPoint(touchPointCode, session);
    } else {
      touchPoint.setSession(session);
    }
    return touchPoint;
  }

  private TouchPoint addTouchPoint(String touchPointCode, Session session) {
    checkState();
    readWriteLock.writeLock().lock();
    try {
      return TouchPoints.INSTANCE.addTouchPoint(touchPointCode, session);
    } finally {
      readWriteLock.writeLock().unlock();
    }
  }

  /**
   * Ticket keys are ignored; each value is one ticket. Completed tickets become stock events, open
   * ones update reservations, and updated stock is broadcast once after all tickets. A JSON error
   * is logged and rethrown, and tickets handled before it stay applied.
   */
  private void handleUpdateReservations(String touchPointCode, JSONObject message) {
    checkState();
    readWriteLock.writeLock().lock();
    try {
      JSONObject ticketsJSON = message.getJSONObject("tickets");
      Iterator keys = ticketsJSON.keys();
      while (keys.hasNext()) {
        JSONObject ticket = ticketsJSON.getJSONObject((String) keys.next());
        if (ticket.optBoolean("completed", false)) {
          StockHandling.INSTANCE.processStockEvent(touchPointCode, ticket);
        } else {
          StockHandling.INSTANCE.updateStockReservations(touchPointCode, ticket);
        }
      }
      StockHandling.INSTANCE.sendUpdatedStock();
    } catch (JSONException e) {
      logger.log(Level.SEVERE, "Cannot handle message", e);
      throw new RuntimeException(e);
    } finally {
      readWriteLock.writeLock().unlock();
    }
  }

  /**
   * Resets the reservations among all or some of the touch points
   * 
   * @param resetStocked
   *          whether to reset the stock events. A stock event is an event in which a number of
   *          products have been stocked
   * @param resetReservations
   *          whether to reset reservations. Reservations are updated to zero
   * @param touchPointCode
   *          whether to reset all touch points or a given one
   */
  public void resetStockReservations(boolean resetStocked, boolean resetReservations,
      String touchPointCode) {
    checkState();
    readWriteLock.writeLock().lock();
    try {
      StockHandling.INSTANCE.resetStockReservations(resetStocked, resetReservations, touchPointCode);
    } finally {
      readWriteLock.writeLock().unlock();
    }
  }

  private void updateProductStockInformation(JSONObject message, String touchPointCode) {
    checkState();
    readWriteLock.writeLock().lock();
    try {
      // Applies the device's stock figures, then broadcasts the result, both under the write lock.
      StockHandling.INSTANCE.updateStockInformation(message, touchPointCode);
      StockHandling.INSTANCE.sendUpdatedStock();
    } finally {
      readWriteLock.writeLock().unlock();
    }
  }

  private void removeReservation(String reservationId, String productId) {
    checkState();
    readWriteLock.writeLock().lock();
    try {
      final ProductStock productStock = DataStore.INSTANCE.getData(ProductStock.class, productId);
      // An unknown product has no reservation to remove
      if (productStock != null) {
        productStock.removeReservation(reservationId);
      }
      // The broadcast happens even when the product is unknown.
      StockHandling.INSTANCE.sendUpdatedStock();
    } finally {
      readWriteLock.writeLock().unlock();
    }
  }

  private JSONObject getReservations(JSONObject message) throws JSONException {
    checkState();
    readWriteLock.readLock().lock();
    try {
      String productId = message.getString("productId");
      final ProductStock productStock = DataStore.INSTANCE.getData(ProductStock.class, productId);
      JSONObject response = new JSONObject();
      JSONArray reservationsJSON = new JSONArray();
      // An unknown product has no reservations
      if (productStock != null) {
        for (StockReservation reservation : productStock.getReservations()) {
          JSONObject reservationJSON = new JSONObject();
          reservationJSON.put("id", reservation.getId());
          // Sent as the raw stored value, unlike getStock, which formats its date.
          reservationJSON.put("lastUpdated", reservation.getLastUpdated());
          reservationJSON.put("quantity", reservation.getQuantity());
          reservationJSON.put("source", reservation.getSource());
          reservationJSON.put("touchPointCode", reservation.getTouchPointCode());
          reservationsJSON.put(reservationJSON);
        }
      }
      response.put("reservations", reservationsJSON);
      return response;
    } finally {
      readWriteLock.readLock().unlock();
    }
  }

  private void handleInitialMessage(String touchPointCode) {
    checkState();
    readWriteLock.readLock().lock();
    try {
      // The read lock suffices because sending stocks only reads the store.
      StockHandling.INSTANCE.sendAllStocks(touchPointCode);
    } finally {
      readWriteLock.readLock().unlock();
    }
  }

  /**
   * Callers hold the write lock. Server stock entries are added to the store; reservations attach
   * only to products that exist and are stocked, so a reservation for an absent product is
   * dropped.
   */
  private void processServerResponse(JSONObject response) throws JSONException {
    JSONArray stockData = response.optJSONArray("stockData");
    if (stockData != null) {
      for (int i = 0; i < stockData.length(); i++) {
        JSONObject stockInfoJSON = stockData.getJSONObject(i);
        ProductStock productStock = new ProductStock();
        productStock.fromJSON(stockInfoJSON);
        DataStore.INSTANCE.addData(productStock);
      }
    }
    JSONArray reservations = response.optJSONArray("reservations");
    if (reservations != null) {
      for (int i = 0; i < reservations.length(); i++) {
        JSONObject reservationJSON = reservations.getJSONObject(i);
        final ProductStock productStock = DataStore.INSTANCE.getData(ProductStock.class,
            reservationJSON.getString("productId"));
        if (productStock != null && productStock.isStocked()) {
          StockReservation reservation = new StockReservation();
          reservation.fromJSON(reservationJSON);
          productStock.addReservation(reservation);
          DataStore.INSTANCE.addData(reservation);
        }
      }
    }
    JSONArray webReservations = response.optJSONArray("webReservations");
    if (webReservations != null) {
      processWebReservations(webReservations);
    }
    JSONArray kidiDisabledProducts = response.optJSONArray("kidiDisabledProducts");
    if (kidiDisabledProducts != null) {
      // Relies on the entry with id "0" that initialize registers.
      DataStore.INSTANCE.getData(KidiDisabledProducts.class, "0").loadFromArray(
          kidiDisabledProducts);
    }
  }

  /**
   * Reconciles local reservations with the server's list. Trace: the server lists A and B, and B
   * already has a stock event; locally A, B and D have a source other than SOURCE_R and C has
   * SOURCE_R. A is updated unless its local copy is newer, B and D are removed by the last pass,
   * and C is kept.
   */
  private void processWebReservations(JSONArray webReservations) throws JSONException {
    readWriteLock.writeLock().lock();
    try {
      // First forget the removed reservations
      for (ProductStock ps : DataStore.INSTANCE.getAll(ProductStock.class)) {
        ps.getRemovedReservations().clear();
      }
      Set<String> webReservationIds = new HashSet<>();
      for (int i = 0; i < webReservations.length(); i++) {
        JSONObject webReservation = webReservations.getJSONObject(i);
        String reservationId = webReservation.getString("id");
        // Ids that already have a StockEvent are treated as completed and not recorded, so their
        // non-SOURCE_R reservations fall to the deletion pass below.
        if (DataStore.INSTANCE.getData(StockEvent.class, reservationId) == null) {
          webReservationIds.add(reservationId);
          StockReservation reservation = DataStore.INSTANCE.getData(StockReservation.class,
              reservationId);
          if (reservation != null) {
            // Exists, just update quantity and source as it has not been removed
            if (reservation.getProductStock() == null) {
              // A loose reservation which isn't attached to any product.
              DataStore.INSTANCE.removeData(StockReservation.class, reservationId);
            } else if (reservation.getLastUpdated() <= webReservation.getLong("updated")) {
              // The server copy wins only when it is at least as recent as the local one; the
              // product's reserved total is then recomputed.
              reservation.setQuantity(new BigDecimal(webReservation.getString("quantity")));
              reservation.setSource(webReservation.getString("source"));
              reservation.getProductStock().recomputeReservedQuantity();
            }
          } else {
            final ProductStock productStock = DataStore.INSTANCE.getData(ProductStock.class,
                webReservation.getString("productId"));
            // Create
            if (productStock != null && productStock.isStocked()) {
              reservation = new StockReservation();
              reservation.fromJSON(webReservation);
              productStock.addReservation(reservation);
              DataStore.INSTANCE.addData(reservation);
            }
          }
        }
      }
      // Delete all reservations which are not in the server info
      for (StockReservation reservation : DataStore.INSTANCE.getAll(StockReservation.class)) {
        // Reservations with source SOURCE_R always survive; any other reservation missing from the
        // server list is detached through its product, or dropped from the store directly when it
        // has none.
        if (!StockReservation.SOURCE_R.equals(reservation.getSource())
            && !webReservationIds.contains(reservation.getId())) {
          if (reservation.getProductStock() != null) {
            reservation.getProductStock().removeReservation(reservation.getId());
          } else {
            DataStore.INSTANCE.removeData(StockReservation.class, reservation.getId());
          }
        }
      }
    } finally {
      readWriteLock.writeLock().unlock();
    }
    // Runs after this method releases its own lock hold; both shown callers still hold the outer
    // write lock here.
    KidiflunchIntegration.INSTANCE.generateRuptureFiles();
    StockHandling.INSTANCE.sendUpdatedStock();
  }

  private class ScheduledSaveJob extends TimerTask {

    public void run() {
      if (getState().equals(State.Stopping) || getState().equals(State.Stopped)) {
        // Ends its own schedule once the server is Stopping or Stopped.
        cancel();
      } else {
        save();
      }
    }
  }

  private class ScheduledOBServerJob extends TimerTask {

    public void run() {
      if (getState().equals(State.Stopping) || getState().equals(State.Stopped)) {
        cancel();
      } else {
        // Sync needs both the URL and the organization; without them each run only logs and
        // returns, while saves go on.
        if ((obServerUrl == null) || (organization == null)) {
          logger
              .log(Level.SEVERE,
                  "OB Server URL or organization id not set, not sending data to the OB Server");
          return;
        }
        try {
          // Forces a send when more than one interval has passed since the last success; with
          // sendInterval 120 and the last success 130 s ago, 130000 > 120000, so even an empty
          // batch is sent. With lastSuccessfulSend 0 it is always forced.
          boolean forceSend = ((System.currentTimeMillis() - lastSuccessfulSend) > (sendInterval * 1000));
          // Taken before the data, so changes made during the request go in the next send
          final long sendStart = System.currentTimeMillis();
          JSONObject jsonData = getDataToSendToOBServer();
          if (!forceSend && (jsonData.getJSONArray("data").length() == 0)) {
            // No data changed, so not sending data to server
            logger.log(Level.INFO, "No data changed, nothing to send to OB server");
            return;
          }
          final ContentResponse response = doServerRequest(jsonData.toString());
          if (response.getStatus() != 200) {
            // A failed status leaves lastSuccessfulSend unchanged, so the same changes are picked
            // up by the next run.
            logger.log(Level.SEVERE, "Sending data to server failed with response code "
                + response.getStatus() + " and returned content " + response.getContentAsString());
          } else {
            lastSuccessfulSend = sendStart;
            // The reply must be JSON with a "response" object, otherwise the JSONException is
            // logged below.
            JSONObject jsonResponse = new JSONObject(response.getContentAsString());
            readWriteLock.writeLock().lock();
            try {
              processServerResponse(jsonResponse.getJSONObject("response"));
            } finally {
              readWriteLock.writeLock().unlock();
            }
          }
        } catch (JSONException e) {
          logger.log(Level.SEVERE, "Error when trying to create json", e);
        } catch (RuntimeException e) {
          // Caught so that the timer, which also runs the periodic save, goes on
          logger.log(Level.SEVERE, "Cannot sync with the OB server", e);
        }
      }

    }
  }

  /**
   * Takes the write lock because purging stock events changes each product. A full update sends
   * every product; otherwise only those with lastUpdated after the last accepted sync. The id is
   * the organization, a dash and the current time in milliseconds.
   */
  private JSONObject getDataToSendToOBServer() throws JSONException {
    checkState();

    boolean fullUpdate = (lastSuccessfulSend == 0);
    readWriteLock.writeLock().lock();
    try {
      JSONObject result = new JSONObject();
      result.put("FullUpdate", fullUpdate);
      result.put("organization", organization);
      result.put("id", organization + "-" + System.currentTimeMillis());
      JSONArray data = new JSONArray();
      for (ProductStock productStock : DataStore.INSTANCE.getAll(ProductStock.class)) {
        productStock.purgeStockEvents(stockEventHistoryLength);
        if (fullUpdate || productStock.getLastUpdated() > lastSuccessfulSend) {
          final JSONObject json = productStock.toJSON();
          json.put("organization", organization);
          data.put(json);
        }
      }
      result.put("data", data);
      return result;
    } finally {
      readWriteLock.writeLock().unlock();
    }
  }

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  /**
   * Called from startServer under the write lock; the body must parse as JSON with a "response"
   * object, or the exception ends startup as Failed.
   */
  private void getStateFromServer() throws JSONException {
    final JSONObject message = new JSONObject();
    message.put("command", "getState");
    message.put("organization", organization);
    message.put("id", organization + "-" + System.currentTimeMillis());
    ContentResponse response = doServerRequest(message.toString());
    final JSONObject jsonResponse = new JSONObject(response.getContentAsString());
    processServerResponse(jsonResponse.getJSONObject("response"));
  }

  /**
   * Creates, starts and stops a new HttpClient for each call, follows no redirects and times out
   * after 20 seconds. A non-200 reply is logged but still returned for the caller to judge;
   * transport errors are logged and rethrown as RuntimeException.
   */
  private ContentResponse doServerRequest(String dataToSend) {
    final SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
    final HttpClient client = new HttpClient(sslContextFactory);
    client.setFollowRedirects(false);
    ContentResponse response = null;
    String url = obServerUrl + OB_SERVICE_NAME;
    try {
      client.start();
      StringContentProvider content = new StringContentProvider(dataToSend, UTF8);
      Request request = client.POST(url).timeout(20, TimeUnit.SECONDS);
      // Login, password and organization go as request parameters, the data as a UTF-8 JSON body.
      request.param("l", obLogin).param("p", obPassword).param("organization", organization);
      request.content(content, CONTENT_TYPE_JSON);
      response = request.send();
      if (response.getStatus() != 200) {
        logger.log(Level.SEVERE, "Server request " + dataToSend
            + " to server failed with response code " + response.getStatus()
            + " and returned content " + response.getContentAsString());
      }
    } catch (Throwable e) {
      logger.log(Level.SEVERE, "Cannot send JSON to server using url " + url + " and login "
          + obLogin + " and data " + dataToSend, e);
      throw new RuntimeException(e);
    } finally {
      try {
        // Stop errors are only logged, so they do not replace the response or the original
        // exception.
        client.stop();
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Cannot stop http client", e);
      }
    }
    return response;
  }
}
