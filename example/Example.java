import com.ibm.mqe.jms.MQeQueueConnectionFactory;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

/**
 * Sends each text given on the command line to SYSTEM.DEFAULT.LOCAL.QUEUE and prints each text
 * received back. Run it from the project's root, where example/example.ini names its store.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    MQeQueueConnectionFactory factory = new MQeQueueConnectionFactory("example/example.ini");
    QueueConnection connection = factory.createQueueConnection();
    try {
      QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      Queue queue = session.createQueue("SYSTEM.DEFAULT.LOCAL.QUEUE");
      QueueSender sender = session.createSender(queue);
      QueueReceiver receiver = session.createReceiver(queue);
      connection.start();
      for (String text : args) {
        sender.send(session.createTextMessage(text));
      }
      for (int i = 0; i < args.length; i++) {
        TextMessage message = (TextMessage) receiver.receive(1000);
        if (message == null) {
          break;
        }
        System.out.println(message.getText());
      }
    } finally {
      connection.close();
    }
  }
}
