/*
 * Checks the query DigiboardIntegration sends for one product's stock. A local HttpServer on a
 * free port acts as the board, queues each request's query string, and the test compares them in
 * sending order.
 */
package org.telvozo.stockserver.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.telvozo.poshw.AppConfig;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.telvozo.stockserver.model.ProductStock;

class DigiboardIntegrationTest {

  /**
   * Builds a ProductStock without DataStore, with quantity set for touch point TP and a reserved
   * amount, then sends it.
   */
  static void send(String searchKey, int quantity, int reserved, boolean stocked) {
    final ProductStock product = new ProductStock();
    product.setSearchKey(searchKey);
    product.setStocked(stocked);
    product.setQuantity(BigDecimal.valueOf(quantity), "TP");
    product.setReservedQuantity(BigDecimal.valueOf(reserved));
    DigiboardIntegration.INSTANCE.sendStockUpdate(product);
  }

  @Test
  void availableStockIsClampedAtZeroZeroWhenUnstockedAndPaddedToFive() throws Exception {
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    final HttpServer board = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    board.createContext("/board", exchange -> {
      received.add(exchange.getRequestURI().getQuery());
      // -1 means a reply with no body.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    board.start();
    final Properties settings = new Properties();
    settings.setProperty("stockserver.digiboard.url",
        "http://localhost:" + board.getAddress().getPort() + "/board");
    // The only setting given is the board URL.
    DigiboardIntegration.INSTANCE.start(new AppConfig(settings));

    send("42", 5, 2, true);
    send("7", 5, 7, true);
    send("123456", 5, 0, false);
    // 5 - 2 = 3 available, with both the search key and the quantity padded to five digits.
    assertEquals("code=00042&quantite=00003", received.poll(10, TimeUnit.SECONDS));
    // 5 - 7 = -2 is clamped to 00000.
    assertEquals("code=00007&quantite=00000", received.poll(10, TimeUnit.SECONDS));
    // An unstocked product reports 00000 whatever its quantity, and a six-digit search key is sent
    // unpadded.
    assertEquals("code=123456&quantite=00000", received.poll(10, TimeUnit.SECONDS));
  }
}
