/*
 * Stand-in for the missing queue manager core: holds only what the project calls.
 */
package com.ibm.mqe;

/**
 * An administration request, carried out by the queue manager when it is put on AdminQ, and its
 * reply. The request is kept in fields, so it travels like any other message.
 */
public class MQeAdminMsg extends MQeMsgObject {

  static final int ACTION_CREATE = 1, ACTION_DELETE = 2;

  public void setTargetQMgr(String queueManagerName) {
    putAscii("AdminTargetQMgr", queueManagerName);
  }

  public void setName(String name) {
    putAscii("AdminName", name);
  }

  public void create(MQeFields parameters) {
    request(ACTION_CREATE, parameters);
  }

  public void delete(MQeFields parameters) {
    request(ACTION_DELETE, parameters);
  }

  private void request(int action, MQeFields parameters) {
    putInt("AdminAction", action);
    putFields("AdminParameters", parameters);
  }

  /** 0 done, 1 failed. */
  public int getRC() throws MQeException {
    return getInt("AdminRC");
  }

  public String getReason() throws MQeException {
    return contains("AdminReason") ? getAscii("AdminReason") : null;
  }

  public MQeFields getErrorFields() {
    return new MQeFields();
  }

  void setResult(int rc, String reason) {
    putInt("AdminRC", rc);
    putAscii("AdminReason", reason);
  }
}
