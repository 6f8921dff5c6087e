/*
 * Returns a StockWSFactory only for the library name "stockserver". Any other name gets null,
 * meaning this service does not handle it.
 */
package org.telvozo.stockserver.wslib;

import com.telvozo.wslib.LibFactory;
import com.telvozo.wslib.LibService;

public class StockWSService implements LibService {

    @Override
    public LibFactory getLibFactory(String name) {
        if("stockserver".equals(name)) {
          return new StockWSFactory();
        } else {
            return null;
        }
    }

}
