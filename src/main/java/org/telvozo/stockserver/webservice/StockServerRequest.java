/*
 * Wraps a process name as a device process that forwards JSON requests to the shared StockServer
 * instance, using the name as the default message type.
 */
package org.telvozo.stockserver.webservice;

import com.telvozo.pos.printer.DeviceTicket;
import com.telvozo.pos.process.DeviceProcess;
import com.telvozo.poshw.AppConfig;
import com.telvozo.poshw.ProcessException;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.telvozo.stockserver.services.StockServer;

public class StockServerRequest implements DeviceProcess {

    private final String type;
    public static DeviceProcess init(AppConfig config, DeviceTicket ticket, String name) {
        return new StockServerRequest(config, ticket, name);
    }

    /**
     * Only the type is kept from the creation arguments.
     */
    private StockServerRequest(AppConfig config, DeviceTicket ticket, String type) {
        this.type = type;
    }

    @Override
    public JSONObject process(JSONObject request) throws JSONException, ProcessException {
      // A messageType already in the request wins. For example, a process created as "getStock"
      // that gets a request without messageType sends it as "getStock".
      if(!request.has("messageType")) {
        request.put("messageType", type);
      }
      // The caller's request object is modified in place, so it keeps the added messageType
      // afterwards.
      return StockServer.INSTANCE.processMessage(request.getString("messageType"), request);
    }

}
