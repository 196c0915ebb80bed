/*
 * Stand-in for the missing queue manager core: holds only what the project calls.
 */
package com.ibm.mqe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A store of named, typed fields. Equal by content.
 */
public class MQeFields implements Serializable {

  private static final char ASCII = '\u00c1', UNICODE = '\u00c2', BOOLEAN = '\u00c3', BYTE = '\u00c4',
      SHORT = '\u00c5', INT = '\u00c6', LONG = '\u00c7', FLOAT = '\u00c8', DOUBLE = '\u00c9',
      ASCII_ARRAY = '\u00ca', FIELDS = '\u00cb';

  /** Type names used by dumpToString and restoreFromString, indexed by type code less ASCII. */
  private static final String[] TYPE_NAMES = {"ascii", "unicode", "boolean", "byte", "short", "int",
      "long", "float", "double", "asciiarray", "fields"};

  private final LinkedHashMap<String, Object[]> items = new LinkedHashMap<>();

  private void put(String name, char type, Object value) {
    items.put(name, new Object[] {type, value});
  }

  private Object get(String name, char type) throws MQeException {
    Object[] item = items.get(name);
    if (item == null || (Character) item[0] != type) {
      throw new MQeException(1, "no field " + name + " of type " + (int) type);
    }
    return item[1];
  }

  public void putAscii(String name, String value) { put(name, ASCII, value); }
  public void putUnicode(String name, String value) { put(name, UNICODE, value); }
  public void putBoolean(String name, boolean value) { put(name, BOOLEAN, value); }
  public void putByte(String name, byte value) { put(name, BYTE, value); }
  public void putShort(String name, short value) { put(name, SHORT, value); }
  public void putInt(String name, int value) { put(name, INT, value); }
  public void putLong(String name, long value) { put(name, LONG, value); }
  public void putFloatAsInt(String name, int value) { put(name, FLOAT, value); }
  public void putDoubleAsLong(String name, long value) { put(name, DOUBLE, value); }
  public void putArrayOfByte(String name, byte[] value) { put(name, BYTE, value); }
  public void putAsciiArray(String name, String[] value) { put(name, ASCII_ARRAY, value); }
  public void putFields(String name, MQeFields value) { put(name, FIELDS, value); }

  public String getAscii(String name) throws MQeException { return (String) get(name, ASCII); }
  public String getUnicode(String name) throws MQeException { return (String) get(name, UNICODE); }
  public boolean getBoolean(String name) throws MQeException { return (Boolean) get(name, BOOLEAN); }
  public short getShort(String name) throws MQeException { return (Short) get(name, SHORT); }
  public int getInt(String name) throws MQeException { return (Integer) get(name, INT); }
  public long getLong(String name) throws MQeException { return (Long) get(name, LONG); }
  public int getFloatAsInt(String name) throws MQeException { return (Integer) get(name, FLOAT); }
  public long getDoubleAsLong(String name) throws MQeException { return (Long) get(name, DOUBLE); }
  public String[] getAsciiArray(String name) throws MQeException { return (String[]) get(name, ASCII_ARRAY); }
  public MQeFields getFields(String name) throws MQeException { return (MQeFields) get(name, FIELDS); }

  public byte getByte(String name) throws MQeException {
    Object value = get(name, BYTE);
    if (!(value instanceof Byte)) {
      throw new MQeException(1, "field " + name + " is a byte array");
    }
    return (Byte) value;
  }

  /** Null for a field that holds a single byte. */
  public byte[] getArrayOfByte(String name) throws MQeException {
    Object value = get(name, BYTE);
    return value instanceof byte[] ? (byte[]) value : null;
  }

  public boolean contains(String name) {
    return items.containsKey(name);
  }

  public void delete(String name) {
    items.remove(name);
  }

  public Enumeration fields() {
    return Collections.enumeration(new java.util.ArrayList<>(items.keySet()));
  }

  public char dataType(String name) throws MQeException {
    Object[] item = items.get(name);
    if (item == null) {
      throw new MQeException(1, "no field " + name);
    }
    return (Character) item[0];
  }

  /**
   * True when every field of this one, but the lock id "\u00b8", equals the same field of the
   * other; nested fields match by the same rule.
   */
  boolean matches(MQeFields other) {
    for (Map.Entry<String, Object[]> e : items.entrySet()) {
      if (e.getKey().equals("\u00b8")) {
        continue;
      }
      Object[] mine = e.getValue();
      Object[] theirs = other.items.get(e.getKey());
      if (theirs == null || !mine[0].equals(theirs[0])) {
        return false;
      }
      boolean same = mine[1] instanceof MQeFields
          ? ((MQeFields) mine[1]).matches((MQeFields) theirs[1])
          : Arrays.deepEquals(mine, theirs);
      if (!same) {
        return false;
      }
    }
    return true;
  }

  public boolean equals(Object other) {
    if (!(other instanceof MQeFields) || ((MQeFields) other).items.size() != items.size()) {
      return false;
    }
    for (Map.Entry<String, Object[]> e : items.entrySet()) {
      if (!Arrays.deepEquals(e.getValue(), ((MQeFields) other).items.get(e.getKey()))) {
        return false;
      }
    }
    return true;
  }

  public int hashCode() {
    int hash = 0;
    for (Map.Entry<String, Object[]> e : items.entrySet()) {
      hash += e.getKey().hashCode() ^ Arrays.deepHashCode(e.getValue());
    }
    return hash;
  }

  public String toString() {
    return dumpToString("#1=#2 ");
  }

  public byte[] dump() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(items.size());
    for (Map.Entry<String, Object[]> e : items.entrySet()) {
      char type = (Character) e.getValue()[0];
      Object value = e.getValue()[1];
      out.writeUTF(e.getKey());
      out.writeChar(type);
      if (value instanceof byte[]) {
        out.writeBoolean(true);
        writeBytes(out, (byte[]) value);
      } else if (type == BYTE) {
        out.writeBoolean(false);
        out.writeByte((Byte) value);
      } else if (type == ASCII || type == UNICODE) {
        writeString(out, (String) value);
      } else if (type == BOOLEAN) {
        out.writeBoolean((Boolean) value);
      } else if (type == SHORT) {
        out.writeShort((Short) value);
      } else if (type == INT || type == FLOAT) {
        out.writeInt((Integer) value);
      } else if (type == LONG || type == DOUBLE) {
        out.writeLong((Long) value);
      } else if (type == ASCII_ARRAY) {
        String[] array = (String[]) value;
        out.writeInt(array == null ? -1 : array.length);
        for (int i = 0; array != null && i < array.length; i++) {
          writeString(out, array[i]);
        }
      } else {
        writeBytes(out, value == null ? null : ((MQeFields) value).dump());
      }
    }
    return bytes.toByteArray();
  }

  /** Replaces the fields with those of a dump. */
  public void restore(byte[] data) throws IOException {
    items.clear();
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    for (int count = in.readInt(); count > 0; count--) {
      String name = in.readUTF();
      char type = in.readChar();
      Object value;
      if (type == BYTE) {
        value = in.readBoolean() ? readBytes(in) : (Object) in.readByte();
      } else if (type == ASCII || type == UNICODE) {
        value = readString(in);
      } else if (type == BOOLEAN) {
        value = in.readBoolean();
      } else if (type == SHORT) {
        value = in.readShort();
      } else if (type == INT || type == FLOAT) {
        value = in.readInt();
      } else if (type == LONG || type == DOUBLE) {
        value = in.readLong();
      } else if (type == ASCII_ARRAY) {
        int length = in.readInt();
        String[] array = length < 0 ? null : new String[length];
        for (int i = 0; i < length; i++) {
          array[i] = readString(in);
        }
        value = array;
      } else {
        byte[] nested = readBytes(in);
        MQeFields fields = null;
        if (nested != null) {
          fields = new MQeFields();
          fields.restore(nested);
        }
        value = fields;
      }
      put(name, type, value);
    }
  }

  private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
    out.writeInt(data == null ? -1 : data.length);
    if (data != null) {
      out.write(data);
    }
  }

  private static byte[] readBytes(DataInputStream in) throws IOException {
    int length = in.readInt();
    if (length < 0) {
      return null;
    }
    byte[] data = new byte[length];
    in.readFully(data);
    return data;
  }

  private static void writeString(DataOutputStream out, String value) throws IOException {
    writeBytes(out, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
  }

  private static String readString(DataInputStream in) throws IOException {
    byte[] data = readBytes(in);
    return data == null ? null : new String(data, StandardCharsets.UTF_8);
  }

  /**
   * One template a field: #0 is its type name, #1 its name, #2 its value.
   */
  public String dumpToString(String template) {
    StringBuffer text = new StringBuffer();
    for (Map.Entry<String, Object[]> e : items.entrySet()) {
      char type = (Character) e.getValue()[0];
      Object value = e.getValue()[1];
      String shown;
      if (value instanceof MQeFields) {
        shown = "{" + ((MQeFields) value).dumpToString(template) + "}";
      } else if (value instanceof Object[]) {
        shown = Arrays.toString((Object[]) value);
      } else if (value instanceof byte[]) {
        shown = Arrays.toString((byte[]) value);
      } else {
        shown = String.valueOf(value);
      }
      text.append(template.replace("#0", TYPE_NAMES[type - ASCII]).replace("#1", e.getKey())
          .replace("#2", shown));
    }
    return text.toString();
  }

  /**
   * Reads text of lines that are either a section, in the section template, or a field, in the
   * field template (#0 its type name, #1 its name, #2 its value). Fields go into the section above
   * them, or into the top level before any section.
   */
  public static MQeFields restoreFromString(String lineSeparator, String sectionTemplate,
      String fieldTemplate, String text) throws MQeException {
    Pattern section = templatePattern(sectionTemplate);
    Pattern field = templatePattern(fieldTemplate);
    MQeFields result = new MQeFields();
    MQeFields current = result;
    for (String line : text.split(Pattern.quote(lineSeparator))) {
      line = line.trim();
      if (line.length() == 0) {
        continue;
      }
      Matcher m = section.matcher(line);
      if (m.matches()) {
        current = new MQeFields();
        result.putFields(m.group("p0").trim(), current);
        continue;
      }
      m = field.matcher(line);
      if (!m.matches()) {
        throw new MQeException(1, "cannot read line: " + line);
      }
      current.putText(m.group("p0").trim(), m.group("p1").trim(), m.group("p2").trim());
    }
    return result;
  }

  private void putText(String type, String name, String value) throws MQeException {
    switch (type.toLowerCase()) {
      case "ascii": putAscii(name, value); break;
      case "unicode": putUnicode(name, value); break;
      case "boolean": putBoolean(name, Boolean.parseBoolean(value)); break;
      case "byte": putByte(name, Byte.parseByte(value)); break;
      case "short": putShort(name, Short.parseShort(value)); break;
      case "int": putInt(name, Integer.parseInt(value)); break;
      case "long": putLong(name, Long.parseLong(value)); break;
      default: throw new MQeException(1, "unknown field type " + type);
    }
  }

  /** A template's literal text is matched as it stands, and each #n as group pn. */
  private static Pattern templatePattern(String template) {
    StringBuffer regex = new StringBuffer();
    Matcher m = Pattern.compile("#([0-2])").matcher(template);
    int last = 0;
    while (m.find()) {
      regex.append(Pattern.quote(template.substring(last, m.start())));
      regex.append("(?<p").append(m.group(1)).append(">.*?)");
      last = m.end();
    }
    regex.append(Pattern.quote(template.substring(last)));
    return Pattern.compile(regex.toString());
  }
}
