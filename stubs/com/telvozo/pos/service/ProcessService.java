// Stand-in for the host program (POS hardware manager): a plug-in's named device processes.
package com.telvozo.pos.service;

import com.telvozo.pos.printer.DeviceTicket;
import com.telvozo.pos.process.DeviceProcess;
import com.telvozo.poshw.AppConfig;

public interface ProcessService {

  DeviceProcess getProcess(String name, AppConfig config, DeviceTicket ticket) throws Exception;
}
