package org.telvozo.stockserver.services;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.telvozo.stockserver.model.KidiDisabledProducts;
import org.telvozo.stockserver.model.ProductStock;

/**
 * Handles persistence of all data using a 2 level backup system.
 */
public class Persistence {
  public static final Persistence INSTANCE = new Persistence();

  /**
   * Three files rotate on each save: the current one, the newest backup and the oldest backup.
   */
  private static String FILENAME = "stock-server.json";
  private static String FILENAME1 = "stock-server-bak-1.json";
  private static String FILENAME2 = "stock-server-bak-2.json";

  private String dataFolder;
  private static final Logger logger = Logger.getLogger(Persistence.class.getName());

  public Persistence() {
    dataFolder = System.getProperty("java.io.tmpdir");
  }

  public void setDataFolder(final String dataFolder) {
    // A null folder keeps the previous setting, by default java.io.tmpdir.
    if (dataFolder != null) {
      this.dataFolder = dataFolder;
    }
  }

  /**
   * Saves all data in the {@link DataStore} using JSON serialization.
   * 
   * @return true if data saved correctly. false otherwise.
   */
  public boolean save() {
    try {
      // Rotate before writing, so the previous save survives as backup 1 even if this write fails.
      moveBackups();
      final JSONObject jsonObject = new JSONObject();
      jsonObject.put("productStocks", DataStore.INSTANCE.toJSON(ProductStock.class));
      // Requires at least one KidiDisabledProducts in the store. Otherwise get(0) throws, and save
      // returns false after the backups have already been rotated.
      jsonObject.put(
          "kidiFlunchProducts",
          DataStore.INSTANCE.getAll(KidiDisabledProducts.class).get(0)
              .toJSON());

      Files.writeString(Paths.get(dataFolder + File.separator + FILENAME), jsonObject.toString());
      return true;
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "Cannot persist", t);
      return false;
    }
  }

  /**
   * Loads all data from a persistence file.
   * 
   * @return true if data loaded correctly. false otherwise.
   */
  public boolean load() {
    Path path = Paths.get(dataFolder + File.separator + FILENAME);
    Path path1 = Paths.get(dataFolder + File.separator + FILENAME1);
    Path path2 = Paths.get(dataFolder + File.separator + FILENAME2);
    // Try the current file, then the newest backup, then the oldest. Stop at the first that loads.
    if (!loadFromPath(path)) {
      if (!loadFromPath(path1)) {
        if (!loadFromPath(path2)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Loads all data from a persistence file on the provided location.
   * 
   * @param path
   *          the location from where we have to load
   * @return true if data loaded correctly. false otherwise.
   */
  public boolean loadFromPath(final Path path) {
    if (path == null || !Files.exists(path)) {
      return false;
    }
    try {
      final String content = Files.readString(path);
      // An empty file counts as a failure, so the next backup is tried.
      if (content == null || content.length() == 0) {
        return false;
      }
      JSONObject jsonObject;
      boolean ret = false;

      JSONArray jsonArray = null;
      // A leading "[" means the file is a bare array of product stocks with no disabled-products
      // section.
      if (content.startsWith("[")) {
        // Only product stocks. Recovering from old format
        jsonArray = new JSONArray(content);
      } else {
        jsonObject = new JSONObject(content);
        jsonArray = jsonObject.getJSONArray("productStocks");
        // Expects an instance under id "0" already in the store. Otherwise the next call throws
        // and the load reports false.
        final KidiDisabledProducts disabled = DataStore.INSTANCE.getData(
            KidiDisabledProducts.class, "0");
        disabled.fromJSON(jsonObject.getJSONObject("kidiFlunchProducts"));
        ret |= (disabled.getProducts().size() > 0);
      }
      // The load counts as successful only if it read at least one product or one disabled
      // product. A file with only empty arrays falls through to the backups.
      ret |= (jsonArray.length() > 0);
      for (int i = 0; i < jsonArray.length(); i++) {
        final JSONObject json = jsonArray.getJSONObject(i);
        final ProductStock productStock = new ProductStock();
        productStock.fromJSON(json);
        // Replaces any product already stored with the same id.
        DataStore.INSTANCE.addData(productStock);
      }
      return ret;
    } catch (Throwable t) {
      logger.log(Level.SEVERE, "Cannot load from file " + path, t);
      return false;
    }
  }

  private void moveBackups() throws IOException {
    Path path = Paths.get(dataFolder + File.separator + FILENAME);
    Path path1 = Paths.get(dataFolder + File.separator + FILENAME1);
    Path path2 = Paths.get(dataFolder + File.separator + FILENAME2);
    // No file from the last save, as after a failed one: the backups stay as they are
    if (!Files.exists(path)) {
      return;
    }
    // Remove older backup
    if (Files.exists(path2)) {
      // Files.move fails when the target exists, so the oldest backup is deleted first.
      Files.delete(path2);
    }
    if (Files.exists(path1)) {
      Files.move(path1, path2);
    }
    // Most recent backup
    if (Files.exists(path)) {
      Files.move(path, path1);
    }
  }
}
