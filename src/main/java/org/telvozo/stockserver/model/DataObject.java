/*
 * Base of the stored model objects: holds the id the data store files an object under, deletes it
 * from the store by class and id, and supplies empty JSON hooks that subclasses override.
 * collectionToJSON nests DataObject elements through their own toJSON and puts other elements in
 * unchanged.
 */
package org.telvozo.stockserver.model;

import java.util.Collection;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.telvozo.stockserver.services.DataStore;

public class DataObject {

  private String id;

  /**
   * Provides a utility to convert collections to JSONArrays.
   * 
   * @param pCollection
   *          The collection to convert
   * @return The JSONArray
   */

  protected static JSONArray collectionToJSON(Collection<?> pCollection) {
    JSONArray result = new JSONArray();
    for (Object obj : pCollection) {
      if (obj instanceof DataObject) {
        result.put(((DataObject) obj).toJSON());
      } else {
        result.put(obj);
      }
    }
    return result;
  }

  public void remove() {
    DataStore.INSTANCE.removeData(getClass(), id);
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public JSONObject toJSON() {
    return null;
  }

  public void fromJSON(JSONObject pJSON) {

  }

}
