/*
 * Carries one coding step between PpmModel calls: key holds the context followed by the coded
 * byte, and symbolLeft, symbolRight and total hold that byte's cumulative count range.
 */
package unnamed;

public final class Symbol {
    public byte[] key = null;
    public int keyLength = 0; // number of key bytes in use
    public long symbolLeft = 0,symbolRight =0,total=0,high=0,low=0;
	public int byteCount = 0;
    public long count = 0;

    public Symbol() {

    }

    /**
     * Prints every field, writing key(null) rather than decoding a missing key.
     */
    public String toString() {
        return (key != null) ? "Symbol key(" + new String(key) + ") lenKey(" + keyLength + ") symbolLeft(" + symbolLeft + ") symbolRight(" + symbolRight +
                ")\n" + " total(" + total + ") high(" + high + ") low(" + low + ") nByte(" + byteCount + ") count(" + count + ")" +
                "" : "Symbol key(null) lenKey(" + keyLength + ") symbolLeft(" + symbolLeft + ") symbolRight(" + symbolRight +
                ")\n" + " total(" + total + ") high(" + high + ") low(" + low + ") nByte(" + byteCount + ") count(" + count + ")" +
                "";
    }

}
