/*
 * Stand-in for the missing queue manager core: holds only what the project calls.
 */
package com.ibm.mqe;

import com.ibm.mqe.event.MQeGenericEventListener;
import com.ibm.mqe.registry.MQeRegistry;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * An embedded queue manager with local queues. Messages are kept as copies, oldest first. When the
 * [Registry] section names a directory (DirName), each queue, its definition and its messages,
 * pending work included, is written there on every change and read back on activate.
 */
public class MQeQueueManager extends MQe {

  private static MQeQueueManager defaultQueueManager = null;

  private static final String[] DEFAULT_QUEUES = {"SYSTEM.DEFAULT.LOCAL.QUEUE", "AdminQ", "AdminReplyQ"};

  /** Queue name to definition. */
  private final Hashtable queues = new Hashtable();

  /** Queue name to the list of its entries. */
  private final Hashtable contents = new Hashtable();

  /** Pairs of listener and queue name. */
  private final Vector listeners = new Vector();

  private String name = null;

  private boolean active = false;

  private File store = null;

  private MQeRegistry registry = null;

  /** A message on a queue with the ids of the put or get that waits for confirmation, and its lock. */
  private static class Entry implements Serializable {
    MQeMsgObject msg;
    long putId;
    long getId;
    transient long lockId;

    Entry(MQeMsgObject msg, long putId) {
      this.msg = msg;
      this.putId = putId;
    }

    boolean available() throws MQeException {
      boolean expired = msg.contains("\u00ba") && msg.dataType("\u00ba") == '\u00c7'
          && msg.getLong("\u00ba") > 0 && msg.getLong("\u00ba") < System.currentTimeMillis();
      return putId == 0 && getId == 0 && lockId == 0 && !expired;
    }
  }

  /** The active queue manager, else null. */
  public static MQeQueueManager getDefaultQueueManager() {
    return defaultQueueManager;
  }

  public synchronized void activate(MQeFields sections) throws Exception {
    name = sections.getFields("QueueManager").getAscii("Name");
    if (sections.contains("Registry") && sections.getFields("Registry").contains("DirName")) {
      store = new File(sections.getFields("Registry").getAscii("DirName"));
      store.mkdirs();
      File[] files = store.listFiles((dir, file) -> file.endsWith(".queue"));
      for (int i = 0; i < files.length; i++) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(files[i]))) {
          String queue = files[i].getName().substring(0, files[i].getName().length() - 6);
          queues.put(queue, in.readObject());
          contents.put(queue, in.readObject());
        }
      }
    }
    for (int i = 0; i < DEFAULT_QUEUES.length; i++) {
      if (!queues.containsKey(DEFAULT_QUEUES[i])) {
        defineQueue(DEFAULT_QUEUES[i], new MQeFields());
      }
    }
    registry = new MQeRegistry(name, queues);
    active = true;
    defaultQueueManager = this;
  }

  public String getName() throws MQeException {
    return name;
  }

  public void assertActive() throws MQeException {
    if (!active) {
      throw new MQeException(2, "queue manager not active");
    }
  }

  public MQeRegistry getRegistry() throws MQeException {
    return registry;
  }

  public synchronized void closeQuiesce(long milliseconds) {
    active = false;
    listeners.clear();
    if (defaultQueueManager == this) {
      defaultQueueManager = null;
    }
  }

  /** The entries of a queue: a null or own queue manager name means this one. */
  synchronized ArrayList queueFor(String queueManagerName, String queueName) throws MQeException {
    if (queueManagerName != null && !queueManagerName.equals(name)) {
      throw new MQeException(106, "unknown queue manager " + queueManagerName);
    }
    ArrayList entries = (ArrayList) contents.get(queueName);
    if (entries == null) {
      throw new MQeException(108, "unknown queue " + queueName);
    }
    return entries;
  }

  private void defineQueue(String queueName, MQeFields definition) throws IOException {
    queues.put(queueName, definition);
    contents.put(queueName, new ArrayList());
    save(queueName);
  }

  private void save(String queueName) throws IOException {
    if (store == null) {
      return;
    }
    File file = new File(store, queueName + ".queue");
    if (!queues.containsKey(queueName)) {
      file.delete();
      return;
    }
    File temporary = new File(store, queueName + ".new");
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temporary))) {
      out.writeObject(queues.get(queueName));
      out.writeObject(contents.get(queueName));
    }
    Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE);
  }

  private static MQeMsgObject copy(MQeMsgObject msg) throws IOException, ClassNotFoundException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(msg);
    }
    return (MQeMsgObject) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
  }

  private static boolean matches(MQeFields filter, MQeFields msg) {
    return filter == null || filter.matches(msg);
  }

  /** Tells the listeners on a queue that a message has become available there. */
  private void fire(String queueName, MQeMsgObject msg) throws MQeException {
    Object[] pairs = listeners.toArray();
    for (int i = 0; i < pairs.length; i++) {
      Object[] pair = (Object[]) pairs[i];
      if (pair[1].equals(queueName)) {
        ((MQeGenericEventListener) pair[0]).eventOccured(new MQeMessageEvent(name, queueName, msg.getMsgUIDFields()));
      }
    }
  }

  /**
   * A put with a confirm id stays invisible until confirmPutMessage. An administration message
   * put on AdminQ is carried out at once and answered on the reply queue it names.
   */
  public synchronized void putMessage(String queueManagerName, String queueName, MQeMsgObject msg,
      Object attribute, long confirmId) throws Exception {
    ArrayList entries = queueFor(queueManagerName, queueName);
    if (!msg.contains("\u00b2")) {
      msg.putAscii("\u00b2", name);
    }
    if (queueName.equals("AdminQ") && msg instanceof MQeAdminMsg) {
      administer((MQeAdminMsg) msg);
      return;
    }
    Entry entry = new Entry(copy(msg), confirmId);
    entries.add(entry);
    save(queueName);
    if (confirmId == 0) {
      fire(queueName, entry.msg);
    }
  }

  private void administer(MQeAdminMsg request) throws Exception {
    MQeAdminMsg reply = (MQeAdminMsg) copy(request);
    String queueName = request.getAscii("AdminName");
    int action = request.getInt("AdminAction");
    if (action == MQeAdminMsg.ACTION_CREATE && !queues.containsKey(queueName)) {
      defineQueue(queueName, request.getFields("AdminParameters"));
      reply.setResult(0, null);
    } else if (action == MQeAdminMsg.ACTION_DELETE && queues.containsKey(queueName)) {
      queues.remove(queueName);
      contents.remove(queueName);
      save(queueName);
      reply.setResult(0, null);
    } else {
      reply.setResult(1, "queue " + queueName + (queues.containsKey(queueName) ? " exists" : " not found"));
    }
    if (request.contains("\u00b5")) {
      putMessage(request.contains("\u00b6") ? request.getAscii("\u00b6") : null, request.getAscii("\u00b5"),
          reply, null, 0L);
    }
  }

  /**
   * The oldest available message that matches the filter, or null. With a confirm id the message
   * stays hidden until confirmGetMessage removes it or undo gives it back.
   */
  public synchronized MQeMsgObject getMessage(String queueManagerName, String queueName, MQeFields filter,
      Object attribute, long confirmId) throws Exception {
    ArrayList entries = queueFor(queueManagerName, queueName);
    for (Iterator i = entries.iterator(); i.hasNext();) {
      Entry entry = (Entry) i.next();
      if (entry.available() && matches(filter, entry.msg)) {
        if (confirmId != 0) {
          entry.getId = confirmId;
        } else {
          i.remove();
        }
        save(queueName);
        return copy(entry.msg);
      }
    }
    return null;
  }

  /** Looks for a message every interval ms until one comes or the timeout has passed. */
  public MQeMsgObject waitForMessage(String queueManagerName, String queueName, MQeFields filter,
      Object attribute, long confirmId, int timeout, int interval) throws Exception {
    long end = System.currentTimeMillis() + timeout;
    MQeMsgObject msg = getMessage(queueManagerName, queueName, filter, attribute, confirmId);
    while (msg == null && System.currentTimeMillis() < end) {
      Thread.sleep(interval);
      msg = getMessage(queueManagerName, queueName, filter, attribute, confirmId);
    }
    return msg;
  }

  public MQeEnumeration browseMessages(String queueManagerName, String queueName, MQeFields filter,
      Object attribute, boolean justUIDs) throws Exception {
    return browseMessagesAndLock(queueManagerName, queueName, filter, attribute, 0L, justUIDs);
  }

  /**
   * The available messages that match the filter, or their UID fields, each locked with the lock
   * id (none for 0) until unlockMessage or deleteMessage with that id in "\u00b8".
   */
  public synchronized MQeEnumeration browseMessagesAndLock(String queueManagerName, String queueName,
      MQeFields filter, Object attribute, long lockId, boolean justUIDs) throws Exception {
    Vector found = new Vector();
    ArrayList entries = queueFor(queueManagerName, queueName);
    for (int i = 0; i < entries.size(); i++) {
      Entry entry = (Entry) entries.get(i);
      if (entry.available() && matches(filter, entry.msg)) {
        entry.lockId = lockId;
        found.addElement(justUIDs ? entry.msg.getMsgUIDFields() : copy(entry.msg));
      }
    }
    return new MQeEnumeration(found.elements(), lockId);
  }

  /**
   * The entry that the UID fields name; a locked one only with its lock id in "\u00b8".
   */
  private Entry entryFor(ArrayList entries, MQeFields uid) throws MQeException {
    long lockId = uid.contains("\u00b8") ? uid.getLong("\u00b8") : 0L;
    for (int i = 0; i < entries.size(); i++) {
      Entry entry = (Entry) entries.get(i);
      if (uid.matches(entry.msg) && (entry.lockId == 0 || entry.lockId == lockId)) {
        return entry;
      }
    }
    throw new MQeException(6, "no such message");
  }

  public synchronized void unlockMessage(String queueManagerName, String queueName, MQeFields uid)
      throws Exception {
    entryFor(queueFor(queueManagerName, queueName), uid).lockId = 0;
  }

  public synchronized void deleteMessage(String queueManagerName, String queueName, MQeFields uid)
      throws Exception {
    ArrayList entries = queueFor(queueManagerName, queueName);
    entries.remove(entryFor(entries, uid));
    save(queueName);
  }

  /** Makes a put visible. Code 6 when it is no longer pending. */
  public synchronized void confirmPutMessage(String queueManagerName, String queueName, MQeFields uid)
      throws Exception {
    Entry entry = entryFor(queueFor(queueManagerName, queueName), uid);
    if (entry.putId == 0) {
      throw new MQeException(6, "put not pending");
    }
    entry.putId = 0;
    save(queueName);
    fire(queueName, entry.msg);
  }

  /** Removes a message got under a confirm id. Code 6 when it is no longer pending. */
  public synchronized void confirmGetMessage(String queueManagerName, String queueName, MQeFields uid)
      throws Exception {
    ArrayList entries = queueFor(queueManagerName, queueName);
    Entry entry = entryFor(entries, uid);
    if (entry.getId == 0) {
      throw new MQeException(6, "get not pending");
    }
    entries.remove(entry);
    save(queueName);
  }

  /**
   * Removes the puts made under the confirm id and gives back the messages got under it, their
   * redelivery count "\u00be" raised by one. Code 121 when there is nothing to undo.
   */
  public synchronized void undo(String queueManagerName, String queueName, long confirmId) throws Exception {
    ArrayList entries = queueFor(queueManagerName, queueName);
    boolean undone = false;
    for (Iterator i = entries.iterator(); confirmId != 0 && i.hasNext();) {
      Entry entry = (Entry) i.next();
      if (entry.putId == confirmId) {
        i.remove();
        undone = true;
      } else if (entry.getId == confirmId) {
        entry.getId = 0;
        entry.msg.putByte("\u00be", (byte) (entry.msg.contains("\u00be") ? entry.msg.getByte("\u00be") + 1 : 1));
        undone = true;
        fire(queueName, entry.msg);
      }
    }
    if (!undone) {
      throw new MQeException(121, "nothing to undo");
    }
    save(queueName);
  }

  /**
   * Calls the listener each time a message becomes available on the queue, and at once for those
   * already there when the options hold FireHistoric true.
   */
  public synchronized void addEventListener(MQeGenericEventListener listener, String queueName,
      MQeFields options) throws Exception {
    ArrayList entries = queueFor(null, queueName);
    listeners.addElement(new Object[] {listener, queueName});
    if (options != null && options.contains("FireHistoric") && options.getBoolean("FireHistoric")) {
      for (int i = 0; i < entries.size(); i++) {
        Entry entry = (Entry) entries.get(i);
        if (entry.available()) {
          listener.eventOccured(new MQeMessageEvent(name, queueName, entry.msg.getMsgUIDFields()));
        }
      }
    }
  }

  public synchronized void removeGenericEventListener(MQeGenericEventListener listener, String queueName) {
    for (int i = listeners.size() - 1; i >= 0; i--) {
      Object[] pair = (Object[]) listeners.elementAt(i);
      if (pair[0] == listener && pair[1].equals(queueName)) {
        listeners.removeElementAt(i);
      }
    }
  }
}
