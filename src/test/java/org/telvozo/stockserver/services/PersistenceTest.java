/*
 * Tests Persistence saving and loading the DataStore contents as stock-server.json with two
 * rotating backups, in a new temp folder for each test set through setDataFolder. StockServer is
 * initialized once with empty settings. DataStore is a shared singleton, so products added by
 * earlier tests stay in it and in later saves. Loading falls back from the main file to backup 1
 * and then backup 2, and reports false for a file holding only empty arrays.
 */
package org.telvozo.stockserver.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.poshw.AppConfig;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telvozo.stockserver.model.KidiDisabledProducts;
import org.telvozo.stockserver.model.ProductStock;
import org.telvozo.stockserver.model.StockEvent;

class PersistenceTest {

  @BeforeAll
  static void initialize() {
    StockServer.INSTANCE.initialize(new AppConfig(new Properties()));
  }

  static Path folder() throws Exception {
    final Path folder = Files.createTempDirectory("persistence");
    // Later save and load calls use this folder until the next call.
    Persistence.INSTANCE.setDataFolder(folder.toString());
    return folder;
  }

  static String product(String id) {
    return "{\"id\":\"" + id + "\",\"name\":\"" + id + "\"}";
  }

  static String state(String productId) {
    return "{\"productStocks\":[" + product(productId) + "],"
        + "\"kidiFlunchProducts\":{\"id\":\"0\",\"products\":[]}}";
  }

  /**
   * -1 when the file has no SAVED product.
   */
  static int savedQuantity(Path file) throws Exception {
    final JSONArray products = new JSONObject(Files.readString(file)).getJSONArray("productStocks");
    for (int i = 0; i < products.length(); i++) {
      if ("SAVED".equals(products.getJSONObject(i).getString("id"))) {
        return products.getJSONObject(i).getInt("quantity");
      }
    }
    return -1;
  }

  @Test
  void saveRotatesTheFileIntoTwoBackups() throws Exception {
    final Path folder = folder();
    final ProductStock product = new ProductStock();
    product.setId("SAVED");
    DataStore.INSTANCE.addData(product);
    // Saves with quantities 1, 2 and 3 in turn; each save shifts the main file into backup 1 and
    // backup 1 into backup 2, leaving 3, 2 and 1.
    for (int quantity = 1; quantity <= 3; quantity++) {
      product.setQuantity(BigDecimal.valueOf(quantity), "TP");
      assertTrue(Persistence.INSTANCE.save());
    }
    assertEquals(3, savedQuantity(folder.resolve("stock-server.json")));
    assertEquals(2, savedQuantity(folder.resolve("stock-server-bak-1.json")));
    assertEquals(1, savedQuantity(folder.resolve("stock-server-bak-2.json")));
  }

  @Test
  void loadFallsBackToBackupOneThenTwoWhenTheNewerFileIsMissingEmptyOrBroken() throws Exception {
    final Path folder = folder();
    // An empty main file and a truncated backup 1 both fail, so the load must reach backup 2.
    Files.writeString(folder.resolve("stock-server.json"), "");
    Files.writeString(folder.resolve("stock-server-bak-1.json"), "{\"productStocks\":");
    Files.writeString(folder.resolve("stock-server-bak-2.json"), state("FROM-BAK-2"));
    assertTrue(Persistence.INSTANCE.load());
    assertNotNull(DataStore.INSTANCE.getData(ProductStock.class, "FROM-BAK-2"));

    // A fresh folder holds only backup 1, so the missing main file falls back to it.
    Files.writeString(folder().resolve("stock-server-bak-1.json"), state("FROM-BAK-1"));
    assertTrue(Persistence.INSTANCE.load());
    assertNotNull(DataStore.INSTANCE.getData(ProductStock.class, "FROM-BAK-1"));
  }

  @Test
  void theOldBareArrayFormatLoads() throws Exception {
    // A top-level array of products rather than the object form.
    Files.writeString(folder().resolve("stock-server.json"), "[" + product("OLD") + "]");
    assertTrue(Persistence.INSTANCE.load());
    assertNotNull(DataStore.INSTANCE.getData(ProductStock.class, "OLD"));
  }

  @Test
  void aFileWithOnlyEmptyArraysIsNotASuccessfulLoad() throws Exception {
    // Parses, but gives no data, so load returns false.
    Files.writeString(folder().resolve("stock-server.json"),
        "{\"productStocks\":[],\"kidiFlunchProducts\":{\"id\":\"0\",\"products\":[]}}");
    assertFalse(Persistence.INSTANCE.load());
  }

  @Test
  void failedSavesKeepTheLastSavedState() throws Exception {
    folder();
    final ProductStock product = new ProductStock();
    product.setId("KEPT");
    DataStore.INSTANCE.addData(product);
    assertTrue(Persistence.INSTANCE.save());
    // Kept aside so it can be restored before the load.
    final KidiDisabledProducts disabled = DataStore.INSTANCE.getData(KidiDisabledProducts.class,
        "0");
    // Without this record, save returns false.
    DataStore.INSTANCE.removeData(KidiDisabledProducts.class, "0");
    // Three failed saves, more than the two backups; the load later still finds KEPT.
    for (int i = 0; i < 3; i++) {
      assertFalse(Persistence.INSTANCE.save());
    }
    DataStore.INSTANCE.addData(disabled);
    // Removed so that only the load can bring KEPT back.
    DataStore.INSTANCE.removeData(ProductStock.class, "KEPT");
    assertTrue(Persistence.INSTANCE.load());
    assertNotNull(DataStore.INSTANCE.getData(ProductStock.class, "KEPT"));
  }

  @Test
  void stockEventsAreLoadedBack() throws Exception {
    folder();
    final ProductStock product = new ProductStock();
    product.setId("EVENTS");
    product.setStocked(true);
    DataStore.INSTANCE.addData(product);
    product.setQuantity(BigDecimal.TEN, "TP");
    // Ticket O reserves 1 unit of EVENTS through line EVENTS-L1, with lastUpdated set to now.
    StockHandling.INSTANCE.processStockEvent("TP", new JSONObject("{\"id\":\"O\",\"lastUpdated\":"
        + System.currentTimeMillis() + ",\"lines\":[{\"id\":\"EVENTS-L1\",\"productId\":"
        + "\"EVENTS\",\"quantity\":1}]}"));
    assertTrue(Persistence.INSTANCE.save());
    // Removed from DataStore so the load has to recreate it.
    DataStore.INSTANCE.removeData(StockEvent.class, "EVENTS-L1");
    assertTrue(Persistence.INSTANCE.load());
    // The loaded product's JSON lists two stockEvents, so events saved with a product come back
    // with it.
    assertEquals(2, DataStore.INSTANCE.getData(ProductStock.class, "EVENTS").toJSON()
        .getJSONArray("stockEvents").length());
    assertNotNull(DataStore.INSTANCE.getData(StockEvent.class, "EVENTS-L1"));
  }
}
