/*
 * Maps process names to device processes. Both "stockserver" and "getStock" yield a
 * StockServerRequest that uses that name as its default message type.
 */
package org.telvozo.stockserver.webservice;

import com.telvozo.pos.printer.DeviceTicket;
import com.telvozo.pos.process.DeviceProcess;
import com.telvozo.pos.service.ProcessService;
import com.telvozo.poshw.AppConfig;

public class StockServerProcessService implements ProcessService {

    @Override
    public DeviceProcess getProcess(String name, AppConfig config, DeviceTicket ticket) throws Exception {
        if("stockserver".equals(name)) {
            return StockServerRequest.init(config, ticket, name);
        } else     if("getStock".equals(name)) {
            return StockServerRequest.init(config, ticket, name);
        } else {
            // Null tells the caller that this service does not handle the name.
            return null;
        }
    }

}
