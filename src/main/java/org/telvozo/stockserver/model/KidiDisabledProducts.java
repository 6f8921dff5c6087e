/*
 * Holds product keys that KidiflunchIntegration reads from the object stored under id "0" and adds
 * to its rupture file beside stocked products at zero stock. fromJSON loads the id and the list.
 * loadFromArray replaces the list and triggers file regeneration only when the keys differ.
 */
package org.telvozo.stockserver.model;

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

public class KidiDisabledProducts extends DataObject {

  private List<String> products = new ArrayList<>();

  private static final Logger logger = Logger.getLogger(KidiDisabledProducts.class.getName());

  @Override
  public JSONObject toJSON() {
    JSONObject result = new JSONObject();
    try {
      result.put("id", getId());
      result.put("products", DataObject.collectionToJSON(this.products));
    } catch (JSONException e) {
      logger.log(Level.SEVERE, "Cannot create JSON.", e);
    }
    return result;
  }

  /**
   * Loads the disabled kidi product list from a JSON array. Only triggers stock update events and
   * file regeneration events if there is a change in the list.
   * 
   * @param pAttribute
   *          The JSON array to get the product IDs from.
   * @throws JSONException
   */
  public void loadFromArray(JSONArray pAttribute) throws JSONException {

    // A missing products array leaves the list and the files as they are.
    if (pAttribute == null) {
      return;
    }

    // Order is ignored: sizes must match and each incoming key must consume a distinct current
    // key. Current [A, B] with incoming [B, A] is no change, while an incoming array with a
    // repeated key always counts as changed because its second copy is no longer in the set.
    boolean hasChanges = (pAttribute.length() != products.size());

    Set<String> untouchedProducts = new HashSet<>(products);

    for (int i = 0; i < pAttribute.length(); ++i) {
      String key = pAttribute.getString(i);
      hasChanges |= !untouchedProducts.contains(key);
      untouchedProducts.remove(key);
    }

    hasChanges |= !untouchedProducts.isEmpty();

    if (hasChanges) {

      products.clear();
      for (int i = 0; i < pAttribute.length(); ++i) {
        products.add(pAttribute.getString(i));
      }

      // Signals first because generateRuptureFiles writes nothing unless its change flag is set.
      KidiflunchIntegration.INSTANCE.signalStockChange();
      KidiflunchIntegration.INSTANCE.generateRuptureFiles();

    }

  }

  @Override
  public void fromJSON(JSONObject pJSON) {
    try {
      // id is required; a missing one is logged and rethrown as a RuntimeException.
      setId(pJSON.getString("id"));
      loadFromArray(pJSON.optJSONArray("products"));
    } catch (JSONException e) {
      logger.log(Level.SEVERE, "Cannot create object from JSON " + pJSON, e);
      throw new RuntimeException("Can not load from json " + pJSON, e);
    }

  }

  /**
   * Returns the live list; edits through it trigger no regeneration.
   */
  public List<String> getProducts() {
    return products;
  }

}
