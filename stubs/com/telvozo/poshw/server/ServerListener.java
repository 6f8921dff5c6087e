// Stand-in for the host program (POS hardware manager): a plug-in's view of the server's life.
package com.telvozo.poshw.server;

import com.telvozo.poshw.AppConfig;

public interface ServerListener {

  void init(AppConfig appConfig);

  void starting();

  void started();

  void failure();

  void stopping();

  void stopped();
}
