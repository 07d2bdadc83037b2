/*
 * Holds a named range whose start, length and flags are read as three ints from a stream, tied to
 * its owning TrafficMessage.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.IOException;

public class Segment {

  private final TrafficMessage owner;
  String name;
  int start;
  int length;
  int flags;

  Segment(TrafficMessage owner, String name, DataInputStream dis) throws IOException {
    this.owner = owner;
    this.name = name;
    this.start = dis.readInt();
    this.length = dis.readInt();
    this.flags = dis.readInt();
  }
}
