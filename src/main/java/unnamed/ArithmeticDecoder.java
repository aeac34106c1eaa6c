package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ArithmeticDecoder {

  private ByteArrayOutputStream output = null;
  private byte[] input = null;

  ////////////////////////////////////////////////

  /** Bits used in the arithmetic coder */
  private static final int NUM_BITS = 31;
  /** Half all bits */
  static final long HALF = (1L << NUM_BITS - 1);
  /** One quert of all bits */
  static final long QTR1 = (HALF >> 1);
  /** All bits */
  static final long TOP = (1L << NUM_BITS);
  /** Lower bound of code, initially 0.0*/
  private long low;
  /** Upper bounds of code, initially 1.0*/
  private long high;
  /** Index variable for next byte in input stream*/
  private int inPos;
  /** Number of bits remaining in buffer byte*/
  private int bitCount;
  /** Buffer with bits from input stream*/
  private int buffer;

  /** Current order*/
  private int order = 0;

  // ---> Multithread variables
  /** The model thread*/
  private PpmModel modelThread;
  // ---<

  private static ArithmeticDecoder instanceArithmeticDecoder = null;

  /**
   * Initializes the decoder with order and starts loading the model.
   *
   * @param modelPath String
   * @param order int
   * @param cacheSize int
   * @throws java.lang.IllegalArgumentException
   * @throws java.io.IOException
   */
  private ArithmeticDecoder(String modelPath, int order, int cacheSize)
          throws IllegalArgumentException, IOException {

    if (order < 0) {
      throw new IllegalArgumentException("Illegal order:"
              + order
              + ", order must be larger that zero");
    }
    this.order = order;
     modelThread = new PpmModel(modelPath, order, cacheSize);
    modelThread.start();
  }

  /**
   * Creates a new decoder and keeps it as the current instance.
   *
   * @param modelPath String
   * @param order int
   * @param cacheSize int
   * @return ArithmeticDecoder
   * @throws java.lang.IllegalArgumentException
   * @throws java.io.IOException
   */
  public static ArithmeticDecoder create(String modelPath, int order, int cacheSize)
          throws IllegalArgumentException, IOException {
    instanceArithmeticDecoder = new ArithmeticDecoder(modelPath, order,
            cacheSize);
    return instanceArithmeticDecoder;
  }

  /**
   * @param input byte[]
   * @return String
   */
  public String decode(byte[] input) {

    // The context is reset before joining, so the model is ready with an empty context when
    // decoding starts.
    modelThread.resetContext();

    try {
      // Waits until the model thread has finished loading; an interrupt is only logged and
      // decoding goes on.
      modelThread.join();
    } catch (InterruptedException ex) {
      System.out.println("Error wating for model to load:" + ex.toString());
    }
    byte[] context;
    this.input = input;
    output = new ByteArrayOutputStream();

    //Initializations
    low = 0;
    high = TOP;
    inPos = 0;
    bitCount = 0;
    buffer = 0;
    Symbol symbol = new Symbol();
    long code = readBits(NUM_BITS);//code = first 31 bits fom compressed text
    int ch = 0; //The character to decode
    long total = 0;
    System.out.println("Starting to decode");
    // Runs until the EOF symbol is decoded
    while (true)
    {
      // After an escape (129) the context stays the same, so the model tries again with the same
      // history.
      if (ch != 129) {
        if (output.toByteArray().length - order < 0) {
          //we need to check whether the output length is larger than zero.
          //Otherwise we are not allowed to copy an array of length -1 in the context;
          //this occurs when the arithmetic coder already has an -1 and the historyModel
          //is being asked to predict which character would be after an escape (129) symbol.
          int len = output.toByteArray().length;
          if (len > 0) {
            context = new byte[len + 1];
            System.arraycopy(output.toByteArray(), 0, context, 0, len);
            modelThread.context = context;
          } else {
            context = new byte[1];
            modelThread.context = context;
          }
        } else {
          // The last 'order' output bytes plus one spare byte; e.g. order 3 with 10 bytes written
          // copies bytes 7..9 into a 4-byte array.
          context = new byte[order + 1];
          System.arraycopy(output.toByteArray(), output.toByteArray().length -
                  order, context, 0, output.toByteArray().length -
                  (output.toByteArray().length - order));
          modelThread.context = context;
        }
      }

      //get total for the model
      total = modelThread.totalForContext();

      //Translate the code range into corresponding range for model
      long range = (high - low) / total;
      long number = (code - low) / range;
      System.out.println("After give total, which returned:" + total +
              " number was:" + code);
      ch = modelThread.decodeSymbol(symbol, number);
      if (ch <= 127)
      {
        output.write(ch);
      } else if (ch == 128)       //EOF symbol
      {
         return new String(output.toByteArray());
      }
      else if (ch == 129)//Escape
      {
        System.out.println("Escape symbol");
      }

      //narrow the code range, using the upper and lower bounds for the code
      high = low + range * symbol.symbolRight;
      low += range * symbol.symbolLeft;

      //Loop to output bits
      for (;;) {
        if (high < HALF) {
        // Both bounds are in the lower half: nothing to take away, only scale up below.
        ;
        } else if (low >= HALF) {
          code -= HALF; //Subtract offset to top
          low -= HALF; //Subtract offset to top
          high -= HALF; //Subtract offset to top
        } else if (low >= QTR1 && high < HALF + QTR1) {
          code -= QTR1; //Subtract offset to middle
          low -= QTR1; //Subtract offset to middle
          high -= QTR1; //Subtract offset to middle
        } else {
          break; //Otherwise exit loop
        }

        //scale up code range
        low = 2 * low;
        high = 2 * high;
        // code takes one new bit on every doubling, so it stays aligned with low and high.
        code = 2 * code + readBit();
      }
    }
  }

  /**
   * Returns a number which contains the given number of bits from the
   * bit stream, starting at the most significant.
   *
   * @param bits int
   * @return long
   */
  private long readBits(int bits) {
    long value = 0;

    //Input bits one by one and store in value
    for (int i = 1; i <= bits; i++) {
      value = (value << 1) | readBit();
    }

    return value;
  }

  /**
   * Returns the next bit from the input stream, or 0 past its end
   *
   * @return short
   */
  private short readBit() {

    int temp = 0;
    if (bitCount == 0) {
      //Buffer is empty, read the next byte from the input stream
      try {
        buffer = input[inPos];
        inPos++;
        bitCount = 8;
      } catch (ArrayIndexOutOfBoundsException ex) {
        // Past the end of the input, zeros are fed in so the last symbols can still be decoded.
        return 0;
      }
    }

    //Extract the next bit from the buffer
    temp = buffer >>> 7;
    buffer = buffer << 1;
    bitCount--;
    return (short) (temp & 0x1);
  }

}
