package com.ibm.mqe.jms;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes a queue manager configuration file whose store lies in the given directory, and makes
 * factories on it that stop the queue manager as soon as the last connection closes.
 */
class QueueManagerConfig {

  static File write(File dir) throws IOException {
    File file = new File(dir, "qm.ini");
    try (FileWriter out = new FileWriter(file)) {
      out.write("[Alias]\n(ascii)QueueManager=com.ibm.mqe.MQeQueueManager\n"
          + "[QueueManager]\n(ascii)Name=TestQM\n"
          + "[Registry]\n(ascii)DirName=" + new File(dir, "store").getPath() + "\n");
    }
    return file;
  }

  static MQeQueueConnectionFactory factory(File dir) throws IOException {
    MQeQueueConnectionFactory factory = new MQeQueueConnectionFactory(write(dir).getPath());
    factory.setShutdownDelay(0);
    return factory;
  }
}
