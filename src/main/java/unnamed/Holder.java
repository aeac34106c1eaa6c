/*
 * Plain mutable holder of a name, value, index, flag, timestamp and count.
 */
package unnamed;

public final class Holder {
  public String name = "";

  public String value = null;

  public int index = -1;

  public byte flag = -1;
  public long timestamp = 0;

  public int count = 0;

}
