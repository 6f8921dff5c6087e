// Stand-in for the host program (POS hardware manager): the error a device process may declare.
package com.telvozo.poshw;

public class ProcessException extends Exception {
}
