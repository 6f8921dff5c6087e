// Stand-in for the host program (POS hardware manager): a plug-in's named WebSocket libs.
package com.telvozo.wslib;

public interface LibService {

  LibFactory getLibFactory(String name);
}
