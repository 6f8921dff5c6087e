/*
 * Forwards server lifecycle callbacks to the StockServer singleton: init passes configuration to
 * initialize, starting starts it and stopping stops it, while started, failure and stopped do
 * nothing.
 */
package org.telvozo.stockserver.services;

import com.telvozo.poshw.AppConfig;
import com.telvozo.poshw.server.ServerListener;

/**
 * Listens to events from the server and handles them
 * 
 */
public class StockServerListener implements ServerListener {

  @Override
  public void init(AppConfig appConfig) {
    StockServer.INSTANCE.initialize(appConfig);
  }

  @Override
  public void starting() {
    StockServer.INSTANCE.startServer();
  }

  @Override
  public void started() {
  }

  @Override
  public void failure() {
  }

  @Override
  public void stopping() {
    StockServer.INSTANCE.stopServer();
  }

  @Override
  public void stopped() {
  }

}
