/*
 * Starts and stops one MQe queue manager from configuration sections held in static fields shared
 * by all instances. Constructors other than the no-argument one either load the sections from a
 * file or URL through MQeJMSQueueManagerUtils or take them directly, then call init. init refuses
 * to run while a default queue manager exists, processes aliases, prints the sections unless
 * quiet, and builds the queue manager. close shuts that manager down and clears the static
 * reference.
 */
package com.ibm.mqe.jms;

import com.ibm.mqe.MQe;
import com.ibm.mqe.MQeFields;
import com.ibm.mqe.MQeQueueManager;
import com.ibm.mqe.MQeTrace;

import java.net.URL;

public class MQeJMSQueueManager extends MQe
{
  public static short[] version = {2, 0, 2, 16};
  public static MQeQueueManager queueManager;
  public static MQeFields sections = null;

  
  /**
   * Builds the object without starting anything; until init runs, close only clears the static
   * reference.
   */
  public MQeJMSQueueManager()
  {
  }

  
  public MQeJMSQueueManager(MQeFields sections) throws Exception
  {
    MQeTrace.trace(this, (short)-25001, 2162688L);
    init(sections);
  }

  
  public MQeJMSQueueManager(String cnfFile) throws Exception
  {
    this(cnfFile, false);
  }

  
  public MQeJMSQueueManager(URL url) throws Exception
  {
    this(url, false);
  }

  
  public MQeJMSQueueManager(String cnfFile, boolean quiet) throws Exception
  {
    MQeTrace.trace(this, (short)-25002, 2162688L, cnfFile);
    init(MQeJMSQueueManagerUtils.loadConfigFile(cnfFile), quiet);
  }

  
  public MQeJMSQueueManager(URL url, boolean quiet) throws Exception
  {
    MQeTrace.trace(this, (short)-25003, 2162688L, url);
    init(MQeJMSQueueManagerUtils.loadConfigFile(url), quiet);
  }

  public void close() throws Exception
  {
    MQeTrace.trace(this, (short)-25004, 65540L);

    // Closing is skipped when no default queue manager exists or this class started none, but the
    // static reference is always cleared.
    if (queueManager != null && MQeQueueManager.getDefaultQueueManager() != null)
      queueManager.closeQuiesce(500L);

    queueManager = null;  
    MQeTrace.trace(this, (short)-25005, 65544L);
  }

  
  public void init(MQeFields sections) throws Exception
  {
    MQeTrace.trace(this, (short)-25006, 65540L);
      
    init(sections, false);
      
    MQeTrace.trace(this, (short)-25007, 65544L);
  }

  
  public void init(MQeFields sections, boolean quiet) throws Exception  
  {
    MQeTrace.trace(this, (short)-25008, 65540L);
    
    try
    {
      // The guard checks the default queue manager, so init fails while any default queue manager
      // exists, whether or not this class created it.
      if (MQeQueueManager.getDefaultQueueManager() != null)
      {
        Exception e = new Exception("MQeJMSQueueManager is already running");
        MQeTrace.trace(this, (short)-25009, 98304L, e);
        throw e;
      }
  				
      // The sections are stored before processing, so they stay set even when a later step throws.
      MQeJMSQueueManager.sections = sections;
  				
      MQeJMSQueueManagerUtils.processAlias(MQeJMSQueueManager.sections);
  				
      if (!quiet)
        System.out.println("\n" + MQeJMSQueueManager.sections.dumpToString("#1\t=\t#2\r\n"));  				
  				
      MQeTrace.trace(this, (short)-25010, 2162688L);
      queueManager = MQeJMSQueueManagerUtils.processQueueManager(MQeJMSQueueManager.sections);
    }  	
    finally
    {
      MQeTrace.trace(this, (short)-25011, 65544L);
    }
  }  

}
