/*
 * Stand-in for the missing queue manager core: holds only what the project calls.
 */
package com.ibm.mqe;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Base of the queue manager classes: version, unique values, class aliases.
 */
public class MQe {

  public static short[] version = {2, 0, 2, 16};

  private static final Hashtable aliases = new Hashtable();

  private static long lastUnique = 0;

  /**
   * A value that never repeats in this process and stays close to the current time in ms.
   */
  public static synchronized long uniqueValue() {
    lastUnique = Math.max(lastUnique + 1, System.currentTimeMillis());
    return lastUnique;
  }

  public static void alias(String name, String className) {
    aliases.put(name, className);
  }

  /**
   * Instantiates the class that an alias names, or the named class itself.
   */
  public static Object loadObject(String name) throws Exception {
    String className = (String) aliases.get(name);
    return Class.forName(className != null ? className : name).getDeclaredConstructor().newInstance();
  }

  public static String byteToAscii(byte[] data) {
    return new String(data, StandardCharsets.ISO_8859_1);
  }
}
