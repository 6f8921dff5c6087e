// Stand-in for the host program (POS hardware manager): makes the endpoint of each WebSocket connection.
package com.telvozo.wslib;

import com.telvozo.poshw.AppConfig;

public interface LibFactory {

  void init(AppConfig config);

  Object create();
}
