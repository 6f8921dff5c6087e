/*
 * Entry point that passes all command-line arguments to com.telvozo.poshw.Main.main.
 */
package org.telvozo.stockserver;

public class Main {
   
  public static void main(String[] args) {
    com.telvozo.poshw.Main.main(args);
  }

}
