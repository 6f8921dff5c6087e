/*
 * Exercises KidiflunchIntegration's RuptureCaisse.xml in a temp folder. Products in DataStore with
 * less than one unit available, plus the entries of KidiDisabledProducts, become produit entries
 * with codes padded to five digits. Setup initializes StockServer, starts the integration with two
 * locations and takes the KidiDisabledProducts record with id 0. Tests either call
 * generateRuptureFiles directly or rely on loadFromArray rewriting the files when the list
 * differs. The folder, the file and the disabled list are shared between tests.
 */
package org.telvozo.stockserver.integrations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.poshw.AppConfig;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.codehaus.jettison.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.telvozo.stockserver.model.KidiDisabledProducts;
import org.telvozo.stockserver.model.ProductStock;
import org.telvozo.stockserver.services.DataStore;
import org.telvozo.stockserver.services.StockServer;

class KidiflunchIntegrationTest {

  static Path folder;
  static Path rupture;
  static KidiDisabledProducts disabled;

  /** The first location cannot be written, the second one is read by the tests. */
  @BeforeAll
  static void start() throws Exception {
    folder = Files.createTempDirectory("kidiflunch");
    rupture = folder.resolve("RuptureCaisse.xml");
    final Properties settings = new Properties();
    // A folder that is never created.
    settings.setProperty("stockserver.kidiflunch.location.1", folder.resolve("none").toString());
    settings.setProperty("stockserver.kidiflunch.location.2", folder.toString());
    StockServer.INSTANCE.initialize(new AppConfig(settings));
    KidiflunchIntegration.INSTANCE.start(new AppConfig(settings));
    disabled = DataStore.INSTANCE.getData(KidiDisabledProducts.class, "0");
  }

  /**
   * Adding to DataStore is what makes the product visible to the integration.
   */
  static ProductStock product(String id, String searchKey, int quantity) {
    final ProductStock product = new ProductStock();
    product.setId(id);
    product.setSearchKey(searchKey);
    product.setStocked(true);
    product.setQuantity(BigDecimal.valueOf(quantity), "TP");
    DataStore.INSTANCE.addData(product);
    return product;
  }

  static int count(String text, String part) {
    // A limit of -1 keeps trailing empty strings, so a match at the end still counts, e.g. "x=1x"
    // split on "x" gives three parts, which is 2 matches; part is a regular expression.
    return text.split(part, -1).length - 1;
  }

  @Test
  void aProductBelowOneAvailableUnitIsListedUntilItsStockReturns() throws Exception {
    final ProductStock product = product("K1", "42", 3);
    // 0.5 units is below one available unit, so the product must be listed.
    product.setQuantity(new BigDecimal("0.5"), "TP");
    KidiflunchIntegration.INSTANCE.generateRuptureFiles();
    // Search key 42 is padded to 00042 in both the code attribute and the CDATA text.
    assertTrue(Files.readString(rupture).contains("<produit code=\"00042\"><![CDATA[00042]]>"));
    product.setQuantity(BigDecimal.valueOf(2), "TP");
    KidiflunchIntegration.INSTANCE.generateRuptureFiles();
    assertFalse(Files.readString(rupture).contains("00042"));
  }

  @Test
  void disabledProductsAreAddedOnceComparedAfterPadding() throws Exception {
    // K2 has 0 units, so it is already listed by stock, and it also appears below as "8" in the
    // disabled list.
    product("K2", "8", 0);
    // "00007" and "7" are equal after padding, and 8 is both out of stock and disabled; each must
    // still be listed once.
    disabled.loadFromArray(new JSONArray(List.of("8", "00007", "7")));
    final String text = Files.readString(rupture);
    assertEquals(1, count(text, "code=\"00008\""));
    assertEquals(1, count(text, "code=\"00007\""));
  }

  @Test
  void aReorderOfTheDisabledProductsIsNoChange() throws Exception {
    disabled.loadFromArray(new JSONArray(List.of("a", "b")));
    Files.delete(rupture);
    // The file was deleted, and its absence afterwards shows that the same entries in another
    // order are not treated as a change.
    disabled.loadFromArray(new JSONArray(List.of("b", "a")));
    assertFalse(Files.exists(rupture));
  }

  @Test
  void aDifferentKeyASizeChangeOrDuplicatesRewriteTheFiles() throws Exception {
    disabled.loadFromArray(new JSONArray(List.of("a", "b")));
    // Each list is compared with the one before it: a,b to a,c changes a key, a,c to a,a adds a
    // duplicate, and a,a to a changes the size.
    for (List<String> products : List.of(List.of("a", "c"), List.of("a", "a"), List.of("a"))) {
      Files.delete(rupture);
      disabled.loadFromArray(new JSONArray(products));
      assertTrue(Files.exists(rupture), products.toString());
      // The list is kept as given, duplicates included.
      assertEquals(products, disabled.getProducts());
    }
  }
}
