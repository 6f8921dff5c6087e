// Stand-in for the host program (POS hardware manager): the ticket handed to a device process.
package com.telvozo.pos.printer;

public class DeviceTicket {
}
