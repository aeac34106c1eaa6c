package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Encodes text with a PPM model into arithmetic code. Bits are packed most significant first into
 * output.
 */
public final class ArithmeticCoder{
    private byte[] text=null;
    public ByteArrayOutputStream output=null;
    private Symbol context=null;
    private PpmModel model=null;
    private int order=0;
    private long low,high,pending;
    private int bitBuffer,bitCount;

    /**
     * Holds whichever coder create() made last. Each call replaces it.
     */
    private static ArithmeticCoder instance = null;

    private ArithmeticCoder(String codeBookPath,int modelOrder,int hashTableSize) throws IllegalArgumentException, IOException{
        if(modelOrder < 0) throw new IllegalArgumentException("Illegal order:" + modelOrder + ", order must be larger that zero");
        this.order=modelOrder;
        model=new PpmModel(codeBookPath, modelOrder,hashTableSize);
        // The model loads on its own thread. encode() joins it before the first lookup.
        model.start();
    }

    /**
     * Creates a new instance of the arithmetic coder class.
     *
     * @param codeBookPath file with the codebook of the language to compress
     *        the text with.
     * @param modelOrder the order to use for the compression.
     * @param hashTableSize the size of the hashtable used to store the codebook.
     */
    public static ArithmeticCoder create(String codeBookPath,int modelOrder,int hashTableSize) throws IllegalArgumentException, IOException {
        instance=new ArithmeticCoder(codeBookPath, modelOrder, hashTableSize);
        return instance;
    }

    
    /**
     * Encodes the input data into arithmetic code.
     *
     * @param input the data to be compressed.
     * @throws UnsupportedEncodingException thrown if the input text can not be
     *         converted into the right character encoding.
     */
    public final void encode(String input) throws UnsupportedEncodingException{
        
        // Clears model context so each encode() call starts from the same state.
        model.resetContext();

        try{
            model.join();
        }catch (InterruptedException ex){
            System.out.println("Error wating for model to load:"+ex.toString());
        }
        System.out.println("Model ready");

        //if text is smaller that order, pad it with spaces.
        StringBuffer textbuf = new StringBuffer(input);
        while(textbuf.length() < order) textbuf.append(' ');
        // Converts with the platform default charset. The result is padded to at least order
        // bytes.
        text = textbuf.toString().getBytes();

        output=new ByteArrayOutputStream();

        // Reused for every position and holds up to order+1 bytes.
        byte[] key = new byte[order + 1];
        context = new Symbol();
        boolean flag;

        pending = low = 0L;
        high = ArithmeticDecoder.TOP;
        bitBuffer = bitCount = 0;

        // With order 2 and 5 bytes, i runs -2..3. i=-2 and -1 use 1- and 2-byte prefixes, i=0..2
        // use full 3-byte windows, and i=3 takes the end branch.
        for (int i = -order; i < text.length - order + 1; i++) {
            if(i < 0) {
                // use lower order contexts for the first bytes
                // to warm up encoding index
                context.keyLength = order + i + 1;
                System.arraycopy(text, 0, key, 0, context.keyLength);
                context.key = key;
            }else if (i < (text.length - order)) {
                context.keyLength = order + 1;
                System.arraycopy(text, i, key, 0, context.keyLength);
                context.key = key;
            }else{// We at the end of the text
                context.keyLength = order + 1;
                context.key = new byte[order+1];
                System.arraycopy(text, text.length - order, key, 0,
                                 text.length-(text.length - order));
                context.key = key;
            }

            // Each escape narrows the interval too, so this repeats until the model reports the
            // symbol found.
            do {
                if (i < (text.length - order)) {
                    flag = model.shrinkToKnownContext(context);
                    pending = narrow(context.total,context.symbolLeft,context.symbolRight);

                    continue;
                }

                flag = model.escapeUntilFound(context);
                pending = narrow(context.total, context.symbolLeft, context.symbolRight);
            }
            while (!flag);
        }

        finish();
    }


    /**
     * Writes enough bits to pin a value inside the final interval. Pending underflow bits go after
     * the first bit, then value 2 pads out the last byte.
     */
    private void finish() {
        if (low < ArithmeticDecoder.QTR1) {
            writeBit((short) 0);

            for (int j = 0; j < pending; j++) {
                writeBit((short) 1);
            }

            writeBit((short) 1);
        }else{
            writeBit((short) 1);
        }

        writeBit((short) 2);
    }

    /**
     * Narrows [low, high) to the symbol's slice. With high-low=1000, total=10, left=3 and right=5,
     * range is 100, giving low+300 and low+500.
     */
    private long narrow(long total, long left, long right) {
        long range = (high - low) / (total);

        high = low + range * (right);

        low = low + range * (left);
        // The interval collapses when high-low is less than total, because range is then 0. This
        // stops the whole VM.
        if (high == low) {
            System.out.println("error:high=low");
            System.exit(1);
        }

        // When the interval lies wholly in one half, that bit is settled. It is written first,
        // followed by any deferred opposite bits.
        while (high < ArithmeticDecoder.HALF || low >= ArithmeticDecoder.HALF) {
            if (high < ArithmeticDecoder.HALF) {
                low = 2L * low;
                high = 2L * high;
                writeBit((short) 0);

                while (pending > 0L) {
                    writeBit((short) 1);
                    pending--;
                }
            }

            if (low >= ArithmeticDecoder.HALF) {
                low = 2L * (low - ArithmeticDecoder.HALF);
                high = 2L * (high - ArithmeticDecoder.HALF);
                writeBit((short) 1);
                while (pending > 0L) {
                    writeBit((short) 0);
                    pending--;
                }
            }
        }

        // The interval straddles the middle inside [QTR1, HALF+QTR1). It is expanded around the
        // centre, and the bit is deferred by counting it in pending.
        while (low >= ArithmeticDecoder.QTR1 && high < ArithmeticDecoder.HALF + ArithmeticDecoder.QTR1) {
            low = 2L * (low - ArithmeticDecoder.QTR1);
            high = 2L * (high - ArithmeticDecoder.QTR1);
            pending += 1L;
        }

        return pending;
    }

    /**
     * Values 0 and 1 are appended to the buffer. Any other value pads the current byte with zeros
     * and writes it; with nothing buffered that is one zero byte.
     */
    private void writeBit(short bit) {
        if (bit < 2) {
            bitBuffer = (bitBuffer << 1 | bit);
            bitCount += 1;
            if (bitCount == 8) {
                output.write(bitBuffer & 0xFF);
                bitBuffer = 0;
                bitCount = 0;
            }
        } else {
            while (bitCount != 8) {
                bitBuffer = (bitBuffer << 1 | 0x0);
                bitCount += 1;
            }
            output.write(bitBuffer & 0xFF);
        }
    }


    /*
     * Returns the arithmetic encoded input text.
     *
     * @return  the arithmetcic encoded input text as a byte array.
     */
    public final byte[] toByteArray(){
        return output.toByteArray();
    }

    /**
     * Returns the size of the input text.
     *
     * @return  the size of the text in bytes.
     */
    public final int getTextLength(){
        // After encode() this is the padded byte count, not the input string length.
        if(this.text != null) return this.text.length;
        else return 0;
    }

    /**
     * Estimates the size of the coded text when sent as an SMS message,
     * computed as coded size * 160 / 132.
     *
     * @return  the estimated compressed size of the data, or 0 if nothing was encoded.
     */
    public final int estimateCompressedSize(){

        double coded_size = 0.0;

        if(this.output != null){
            // Example: 132 coded bytes give 160. The multiplication by 160 is int arithmetic
            // before the division.
            coded_size = Math.floor(this.output.size() * 160 / 132.0);
        }else 
            return 0;

        return (int)coded_size;
    }


    /**
     * Returns the encoding status of the text as a compression percentage.
     * This is calculated as [1 - (coded_size/original_size)] * 100.
     * @see estimateCompressedSize
     * @return  the estimated percentage that the coded text will compress
     *          the text bytes.
     */

    public final int getCompressionPercent(){

        int original_size = this.getTextLength();
        int compressed_size = this.estimateCompressedSize();

        if(original_size == 0 || compressed_size == 0)
            return 0;

        //comppression percentage
        int result = (100 - (compressed_size * 100/original_size));
        if(result < 0 ) return 0;
        else return result;
     }
}
