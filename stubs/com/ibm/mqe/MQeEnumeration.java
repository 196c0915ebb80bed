/*
 * Stand-in for the missing queue manager core: holds only what the project calls.
 */
package com.ibm.mqe;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The result of a browse: messages or their UID fields, and the id of the locks the browse took.
 */
public class MQeEnumeration implements Enumeration {

  private final Enumeration elements;

  private final long lockId;

  public MQeEnumeration(Enumeration elements) {
    this(elements, 0L);
  }

  MQeEnumeration(Enumeration elements, long lockId) {
    this.elements = elements;
    this.lockId = lockId;
  }

  public boolean hasMoreElements() {
    return elements.hasMoreElements();
  }

  public Object nextElement() {
    if (!elements.hasMoreElements()) {
      throw new NoSuchElementException();
    }
    return elements.nextElement();
  }

  public long getLockId() {
    return lockId;
  }
}
