/*
 * Pushes each product's available stock to the URL in the configuration key
 * stockserver.digiboard.url. start reads the URL, launches one sender thread and queues every
 * product's current stock. After that, callers enqueue updates through sendStockUpdate on the
 * shared deque, and the thread sends each one as a GET request carrying the product code and
 * quantity. Until start finds a URL, sendStockUpdate drops every update.
 */
package org.telvozo.stockserver.integrations;

import com.telvozo.poshw.AppConfig;

import java.math.BigDecimal;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.telvozo.stockserver.model.ProductStock;
import org.telvozo.stockserver.services.DataStore;

/**
 * Send stock information to the digiboard
 *
 */
public class DigiboardIntegration {

  private static final Logger logger = Logger.getLogger(DigiboardIntegration.class.getName());

  public static final DigiboardIntegration INSTANCE = new DigiboardIntegration();

  /**
   * Half of this, 1000, is the queue size above which a new update first evicts the pending update
   * for the same product.
   */
  private static final int MAX_QUEUE_SIZE = 2000;

  private static final long SLEEP_TIME = 1000 * 30L;

  /**
   * Unbounded, so put never waits for space; the cap above only triggers that eviction.
   */
  private final BlockingDeque<StockUpdate> queue = new LinkedBlockingDeque<>();

  private boolean integrationRunning = false;

  private String digiboardUrl = null;

  private DigiboardIntegration() {
  }

  public void start(AppConfig properties) {
    digiboardUrl = properties.getProperty("stockserver.digiboard.url");
    integrationRunning = digiboardUrl != null;
    new Thread(new DigiboardSender(queue, digiboardUrl)).start();
    logger.log(Level.INFO, "Digiboard Sending Thread started");
    for (ProductStock productStock : DataStore.INSTANCE.getAll(ProductStock.class)) {
      sendStockUpdate(productStock);
    }
  }

  public synchronized void sendStockUpdate(ProductStock productStock) {
    if (!integrationRunning) {
      return;
    }
    // Quantity minus reserved, clamped at zero and forced to zero when not stocked; e.g. quantity
    // 5 with 7 reserved gives -2, sent as 0, while 5 with 2 reserved on a stocked product gives 3.
    BigDecimal availableStock = productStock.getQuantity()
      .subtract(productStock.getReservedQuantity());
    if (availableStock.compareTo(BigDecimal.ZERO) == -1) {
      availableStock = BigDecimal.ZERO;
    } else if (!productStock.isStocked()) {
      availableStock = BigDecimal.ZERO;
    }
    StockUpdate stockUpdate = new StockUpdate(productStock.getSearchKey(), availableStock);
    // Equality compares only the product key, so this removes the oldest queued update for that
    // product and the new one goes to the tail.
    if (queue.size() > (MAX_QUEUE_SIZE / 2.0)) {
      queue.remove(stockUpdate);
    }
    try {
      queue.put(stockUpdate);
    } catch (InterruptedException e) {
      logger.log(Level.SEVERE, "System error when storing stock update in kidiflunch queue");
    }

  }

  private static class DigiboardSender implements Runnable {
    private BlockingDeque<StockUpdate> queue;
    private String digiboardUrl;

    public DigiboardSender(BlockingDeque<StockUpdate> queue, String digiboardUrl) {
      this.queue = queue;
      this.digiboardUrl = digiboardUrl;
    }

    private final String padding = "00000";

    /**
     * "42" becomes "000" + "42" = "00042"; keys of five or more characters come back unchanged.
     */
    private String padLeft(String pProduct) {
      if (pProduct.length() > padding.length()) {
        return pProduct;
      }
      return padding.substring(pProduct.length()) + pProduct;
    }

    @Override
    public void run() {
      while (true) {
        try {
          final StockUpdate su = queue.take();

          // Instantiate and configure the SslContextFactory
          SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();

          // Instantiate HttpClient with the SslContextFactory
          HttpClient httpClient = new HttpClient(sslContextFactory);
          httpClient.setFollowRedirects(false);

          try {

            httpClient.start();

            // intValue drops any fraction, so 3.7 is sent as "00003".
            final ContentResponse response = httpClient.newRequest(digiboardUrl).method(HttpMethod.GET)
                .timeout(10, TimeUnit.SECONDS)
                .param("code", padLeft(su.product))
                .param("quantite", padLeft("" + su.availableStock.intValue()))
                .send();
            // Any status other than 200 is a failure: the update goes back to the head so it is
            // retried before newer ones, after a 30 second pause.
            if (response.getStatus() != 200) {
              logger.log(Level.SEVERE,
                  "Sending data to digiboard failed with response code " + response.getStatus());
              // replace in queue
              queue.addFirst(su);
              Thread.sleep(SLEEP_TIME);
            }
          } catch (Throwable t) {
            logger.log(Level.SEVERE,
                "Sending data to digiboard failed with exception " + t.getMessage());
            // replace in queue
            queue.addFirst(su);
            Thread.sleep(SLEEP_TIME);
          } finally {
            try {
              // A new client is built for each update and stopped here whether or not the send
              // worked.
              httpClient.stop();
            } catch (Exception e) {
              logger.log(Level.SEVERE, "Cannot stop http client", e);
            }
          }
        } catch (Throwable t) {
          // Also catches interruption of take or sleep, so the loop keeps running.
          logger.log(Level.SEVERE, "Error when calling digiboard " + t.getMessage());
        }
      }
    }
  }

  /**
   * Product key and stock for one send; equals and hashCode use only the key, which lets the deque
   * find an older update for the same product.
   */
  private static class StockUpdate {
    public String product = null;
    public BigDecimal availableStock = null;

    private StockUpdate(String pProduct, BigDecimal pStock) {
      product = pProduct;
      availableStock = pStock;
    }

    @Override
    public int hashCode() {
      return product.hashCode();
    }

    @Override
    public boolean equals(Object b) {
      if (! (b instanceof StockUpdate)) {
        return false;
      }
      return product.equals(((StockUpdate)b).product);
    }

  }
}
