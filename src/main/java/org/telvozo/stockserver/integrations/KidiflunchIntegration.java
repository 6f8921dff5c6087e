package org.telvozo.stockserver.integrations;

import com.telvozo.poshw.AppConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.telvozo.stockserver.model.KidiDisabledProducts;
import org.telvozo.stockserver.model.ProductStock;
import org.telvozo.stockserver.services.DataStore;

/**
 * Writes a file RuptureCaisse.xml to all configured KidiFlunch Locations. This file is then read by
 * Kidiflunch to disable products on the TPC. Products are disabled if, and only if, their stocked
 * property is true and the stock is zero
 * 
 *
 */
public class KidiflunchIntegration {

  private static final Logger logger = Logger.getLogger(KidiflunchIntegration.class.getName());

  public static final KidiflunchIntegration INSTANCE = new KidiflunchIntegration();

  /**
   * Filled by start from up to ten numbered properties.
   */
  private final List<String> kidiFlunchLocations = new ArrayList<>();

  private KidiflunchIntegration() {
  }

  public void start(AppConfig properties) {
    logger.log(Level.INFO, "Reading kidiflunch locations");
    signalStockChange();
    generateRuptureFiles();
    // Reads stockserver.kidiflunch.location.1 through .10. Missing numbers are skipped and numbers
    // above 10 are never read.
    for (int i = 0; i < 10; i++) {
      String kidiflunchLocation = properties.getProperty("stockserver.kidiflunch.location."
          + (i + 1));
      if (kidiflunchLocation != null) {
        kidiFlunchLocations.add(kidiflunchLocation);
      }
    }
    // Sets the flag so this first generation with locations always writes the files.
    signalStockChange();
    generateRuptureFiles();
  }

  /**
   * Set when one (or more) product stocks have changed; cleared when the rupture files are
   * generated.
   */
  private boolean sendStockChange = false;

  /**
   * Shares the instance lock with generateRuptureFiles. A signal raised during generation waits,
   * then stays set for the next run.
   */
  public synchronized void signalStockChange() {
    sendStockChange = true;
  }

  private final static String PADDING = "00000";

  private String padLeft(String pProduct) {
    if (pProduct.length() > PADDING.length()) {
      return pProduct;
    }
    return PADDING.substring(pProduct.length()) + pProduct;
  }

  /**
   * Example of the generated file:
   * 
   * <rupture> <produit code="LJMM"><![CDATA[LJMM]]></produit> <produit code="LMM"><![CDATA[LMM]]></produit>
   * </rupture>
   *
   */

  private static final String FILENAME = "RuptureCaisse.xml";

  public synchronized void generateRuptureFiles() {
    // With no locations the change flag is left set, so nothing pending is lost.
    if (kidiFlunchLocations.isEmpty()) {
      return;
    }
    if (!sendStockChange) {
      return;
    }
    // Cleared before writing; set again when a location fails to write, so the next generation
    // retries it.
    sendStockChange = false;
    logger.log(Level.INFO, "Generating rupture file");

    final StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<rupture>\n");
    Set<String> writtenKeys = new HashSet<>();
    for (ProductStock productStock : DataStore.INSTANCE.getAll(ProductStock.class)) {
      // Listed only when the product is stocked and less than one unit is available.
      if (productStock.isStocked() && productStock.isStockZero()) {
        String searchKey = padLeft(productStock.getSearchKey());
        writtenKeys.add(searchKey);
        sb.append("<produit code=\"" + searchKey + "\"><![CDATA[" + searchKey + "]]></produit>\n");
      }
    }
    // The disabled list is the record with id "0"; its keys are added after the stock-derived
    // ones.
    final KidiDisabledProducts kidiProducts = DataStore.INSTANCE.getData(
        KidiDisabledProducts.class, "0");
    for (String product : kidiProducts.getProducts()) {
      final String paddedKey = padLeft(product);
      // Keys are compared after padding, so "42" and "00042" produce a single entry.
      if (writtenKeys.contains(paddedKey)) {
        continue;
      }
      writtenKeys.add(paddedKey);
      sb.append("<produit code=\"" + paddedKey + "\"><![CDATA[" + paddedKey + "]]></produit>\n");
    }
    sb.append("</rupture>");
    final byte[] content = sb.toString().getBytes(StandardCharsets.UTF_8);
    for (String kidiFlunchLocation : kidiFlunchLocations) {
      final String fn = kidiFlunchLocation + File.separator + KidiflunchIntegration.FILENAME;
      try {

        // Each location receives the same bytes and the file's previous content is replaced.
        Files.write(Paths.get(fn), content);
      } catch (Exception e) {
        logger.log(Level.SEVERE, "Can not write file to " + kidiFlunchLocation, e);
        sendStockChange = true;
      }
    }
  }

}
