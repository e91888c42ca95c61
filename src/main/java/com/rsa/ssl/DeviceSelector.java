/*
 * Maps algorithm types to device names, with a default name for any type that has no entry; the
 * no-argument constructor makes that default "Java".
 */
package com.rsa.ssl;

import java.util.Hashtable;

public class DeviceSelector
{
  private final Hashtable deviceMap;
  private final String defaultDevice;

  public DeviceSelector()
  {
    this("Java");
  }

  public DeviceSelector(String defaultDevice) {
    this(new Hashtable(), defaultDevice);
  }

  private DeviceSelector(Hashtable deviceMap, String defaultDevice) {
    this.deviceMap = deviceMap;
    this.defaultDevice = defaultDevice;
  }

  /**
   * Hashtable.clone copies only the table, so later setDevice calls on either copy leave the other
   * unchanged.
   */
  public Object clone() {
    Hashtable deviceMapClone = (Hashtable)this.deviceMap.clone();
    return new DeviceSelector(deviceMapClone, this.defaultDevice);
  }

  public String getDefaultDevice() {
    return this.defaultDevice;
  }

  public String getDevice(AlgorithmType type) {
    String device = (String)this.deviceMap.get(type);
    // Hashtable rejects null values, so a null here means only that the type has no entry.
    if (device == null)
      device = this.defaultDevice;
    return device;
  }

  public void setDevice(AlgorithmType type, String device) {
    this.deviceMap.put(type, device);
  }
}
