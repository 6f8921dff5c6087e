// Stand-in for the host program (POS hardware manager): its settings, read from a properties file.
package com.telvozo.poshw;

import java.util.Properties;

public class AppConfig {

  private final Properties properties;

  public AppConfig(Properties properties) {
    this.properties = properties;
  }

  public String getProperty(String name) {
    return properties.getProperty(name);
  }
}
