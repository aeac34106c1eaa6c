package unnamed;

public final class HashUtil {

  /**
   * Hashes the first bytes of an array into an index of a hash table.
   *
   * @param bytes the bytes to hash
   * @param bytesLength how many bytes to hash
   * @param hashTableSize the size of the hash table
   * @return the hash table index
   */
  public final static int hash(byte[] bytes, int bytesLength, int hashTableSize)
  {
    int hash = 0;

    for (int i = 0; i < bytesLength; ++i) {
      // One-at-a-time style mixing; bytes are signed, so values above 127 add a negative amount.
      int h = hash + bytes[i];
      hash = h + (h << 10);
      hash = hash ^ (hash >>> 6);
    }

    hash = hash + (hash << 3);
    hash = hash ^ (hash >>> 11);
    // The mask keeps the lowest bitsFor(size) bits, e.g. size 100 gives 6 bits and results 0..63,
    // so every index is inside the table.
    hash = (hash + (hash << 15)) & ((1 << bitsFor(hashTableSize)) - 1);

    if (hash >= hashTableSize) {
      System.out.println("ERROR: hashtable index out of bounds, index(" + hash + 
              ") hashTableSize(" + hashTableSize + ")");
    }

    return hash;
  }

  /**
   * Returns the number of bits needed for an index into a table of the given size.
   *
   * @param hashTableSize the size of the hash table
   * @return the number of bits
   */
  private final static int bitsFor(int hashTableSize) {
    int bits = 0;
    // Counts bits until 2^(bits+1) - 2 >= size - 1, so 2^bits <= size; e.g. size 8 goes 0, 2, 6, 14
    // and gives 3, size 7 goes 0, 2, 6 and gives 2.
    for (int size = 0; size < hashTableSize - 1; size = (size | 1) << 1, bits++);
    return bits;
  }

}
