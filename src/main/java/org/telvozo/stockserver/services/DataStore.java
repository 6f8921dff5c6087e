package org.telvozo.stockserver.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.telvozo.stockserver.model.DataObject;

/**
 * Contains data stored in memory for any class derived from {@link DataObject}.
 */
public class DataStore {
  public static final DataStore INSTANCE = new DataStore();

  /**
   * Keyed by exact runtime class, so a subclass instance is stored and found only under its own
   * class.
   */
  private Map<Class<? extends DataObject>, Map<String, DataObject>> data = new HashMap<Class<? extends DataObject>, Map<String, DataObject>>();

  public JSONArray toJSON(Class<? extends DataObject> clazz) {
    final JSONArray jsonArray = new JSONArray();
    for (DataObject obj : getAll(clazz)) {
      jsonArray.put(obj.toJSON());
    }
    return jsonArray;
  }

  /**
   * Adds a {@link DataObject} instance to the in memory {@link DataStore}.
   * 
   * @param dataObject
   */
  public void addData(DataObject dataObject) {
    Map<String, DataObject> dataObjects = data.get(dataObject.getClass());
    if (dataObjects == null) {
      dataObjects = new HashMap<String, DataObject>();
      data.put(dataObject.getClass(), dataObjects);
    }
    // An object with an id already present replaces the earlier instance.
    dataObjects.put(dataObject.getId(), dataObject);
  }

  /**
   * Removes a {@link DataObject} instance from the in memory {@link DataStore}.
   * 
   * @param clazz
   * @param dataId
   */
  public void removeData(Class<? extends DataObject> clazz, String dataId) {
    Map<String, DataObject> dataObjects = data.get(clazz);
    if (dataObjects != null) {
      // An unknown class or id is ignored.
      dataObjects.remove(dataId);
    }
  }

  /**
   * @return all instances of the provided class in the {@link DataStore}.
   */
  public <T extends DataObject> List<T> getAll(Class<T> clazz) {
    Map<String, DataObject> dataObjects = data.get(clazz);
    // Reading creates an empty bucket for the class as a side effect.
    if (dataObjects == null) {
      dataObjects = new HashMap<String, DataObject>();
      data.put(clazz, dataObjects);
    }
    // A new list is returned, so callers may remove objects from the store while iterating it.
    return new ArrayList<T>((Collection<? extends T>) dataObjects.values());
  }

  /**
   * @return the {@link DataObject} instance for the provided {@link DataObject} class and Id
   *         combination.
   */
  public <T extends DataObject> T getData(Class<T> clazz, String dataId) {
    Map<String, DataObject> dataObjects = data.get(clazz);
    if (dataObjects == null) {
      dataObjects = new HashMap<String, DataObject>();
      data.put(clazz, dataObjects);
    }
    // Null when no object of this class has the id.
    return (T) dataObjects.get(dataId);
  }
}
