// Stand-in for the host program (POS hardware manager): a process answering one JSON request.
package com.telvozo.pos.process;

import com.telvozo.poshw.ProcessException;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public interface DeviceProcess {

  JSONObject process(JSONObject request) throws JSONException, ProcessException;
}
