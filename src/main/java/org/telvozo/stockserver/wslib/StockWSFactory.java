/*
 * Creates a new StockWSLibrary websocket handler on each create call. Init does no setup.
 */
package org.telvozo.stockserver.wslib;

import com.telvozo.poshw.AppConfig;
import com.telvozo.wslib.LibFactory;

public class StockWSFactory implements LibFactory {

    @Override
    public void init(AppConfig config) {
    }

    @Override
    public Object create() {
        return new StockWSLibrary();
    }

}
