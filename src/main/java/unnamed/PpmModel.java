/*
 * Serves cumulative count ranges for bytes from a hash table of counts, loaded from a resource, at
 * context orders from maxOrder down to -1. run fills the table on its own thread;
 * shrinkToKnownContext and escapeUntilFound work on a Symbol whose key ends with the coded byte,
 * while totalForContext and decodeSymbol walk the shared context array. An empty context loses its
 * oldest byte and one order, down to order -1, where every byte has an equal slot of a 257-wide
 * range.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class PpmModel extends Thread{

    private int tableSize = 0;
    public int modelOrder = 0;
    private int maxOrder = 0;
    /**
     * Cap on the decoding order, raised one step per decoded byte until it reaches maxOrder.
     */
    private int orderLimit = 0;
    /**
     * Count sum plus distinct-byte count of the current decoding context, set by totalForContext
     * and used as the escape slot's upper end.
     */
    private long total = 0;

    public byte[] context = null;
    /**
     * Parallel tables indexed by a key's hash: an unsigned count and a check byte that tells apart
     * keys sharing a slot.
     */
    private byte[] symbolCounts = null;
    private byte[] symbolChecks = null;
    private String resourcePath = null;

    /**
     * Only allocates empty tables; their contents come from loadModel when the thread runs.
     */
    public PpmModel(String resourcePath, int modelOrder, int tableSize) throws IOException {

        this.modelOrder = modelOrder;
        this.maxOrder = modelOrder;
        this.tableSize = tableSize;
        this.symbolCounts = new byte[this.tableSize];
        this.symbolChecks = new byte[this.tableSize];
        this.resourcePath = resourcePath;
    }

    public void run() {
        try {
            System.out.println("IN model run");
            loadModel(resourcePath);
            System.out.println("Model ready");
        } catch (IOException ex) {
            System.out.println("Thread in Model exception: " + ex.toString());
        }
    }

    public void resetContext() {
        context = new byte[modelOrder + 1]; //Alloc contextArray
        modelOrder = maxOrder;
        orderLimit = 0;
        total = 0;
    }

    /**
     * Reads a run-length coded table in index order: a nonzero byte is a count followed by its
     * check byte, while a zero byte is followed by a run length, so 0 then 5 leaves five entries
     * at zero.
     */
    private void loadModel(String resourcePath) throws IOException {
        int code = 255;
        int check = 0;

        InputStream modelIn = this.getClass().getResourceAsStream(resourcePath);

        for (int i = 0; i < tableSize; i++) {
            code  = 0xff & (byte) modelIn.read();
            if( code != 0){            // code != 0
			check  = 0xff & (byte) modelIn.read();
			symbolCounts[i] = (byte) code;
			symbolChecks[i] = (byte) check;
            } else {                                // code == 0
                int c = 0xff & (byte) modelIn.read();                        // run of zero entries
			i += (c - 1);
            }
        }
		modelIn.close();
    }

    /**
     * Finds the longest context up to modelOrder in which the key's last byte has a count. Returns
     * true with that byte's range and modelOrder back at maxOrder, or false with an escape range
     * and modelOrder one lower, so a later call resumes there.
     */
    public boolean shrinkToKnownContext(Symbol symbol) {

        byte symbolTmp = symbol.key[symbol.keyLength-1];                             // chr
		System.out.println("HEP symbolTmp: " + symbolTmp);
        // se non trovata riduco lunghezza del contesto finche' non la trovo
        while (true){
			System.out.println("modelOrder: " + modelOrder + " symbol.lenKey: " + symbol.keyLength);
            // valvola di sicurezza
            while (symbol.keyLength > (modelOrder + 1)) {
                symbol.keyLength--;
                if(symbol.keyLength > 0) {
                    byte[] stringSenzaPrimoElemento = new byte[symbol.keyLength];
                    System.arraycopy(symbol.key, 1, stringSenzaPrimoElemento, 0, symbol.keyLength);
                    symbol.key = stringSenzaPrimoElemento;
                }
            }

			System.out.println("After formindsk symbol.lenKey: " + symbol.keyLength);
			
            if (modelOrder == -1) {           // contesto nullo
                // Order -1 gives each of 257 slots one count; adding 0x80 maps byte -128 to slot 0
                // and 127 to slot 255.
                symbol.total = 0x101;
                symbol.symbolLeft = 0x80 + symbolTmp;
                symbol.symbolRight = 0x80 + symbolTmp + 1;
                modelOrder = maxOrder;
                return true;
            } else {                    // contesto non nullo
                while (symbol.keyLength < (modelOrder + 1)) {
                    modelOrder--;
                }
				System.out.println("Does key exist? with index: " + (HashUtil.hash(symbol.key, symbol.keyLength, tableSize)));
                // A nonzero count for the whole key means this byte has followed this context.
                if (contextFrequency(symbol.key, symbol.keyLength) != 0) { // contesto trovato
                    System.out.println("Context found for: (" + new String(symbol.key) + ")");
                    sumSymbolRange(symbol);
                    modelOrder = maxOrder;
                    return true;
                }

                // contesto non trovato
                modelOrder--;
                // An empty context offers no escape, so its oldest byte is dropped and the loop
                // retries; a nonempty one keeps its escape range and returns.
                if (!computeRange(symbol)) {
                    symbol.keyLength--;
                    byte[] stringSenzaPrimoElemento = new byte[symbol.keyLength];
                    System.arraycopy(symbol.key, 1, stringSenzaPrimoElemento, 0, symbol.keyLength);
                    symbol.key = stringSenzaPrimoElemento;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Accepts a hashed count only if the XOR of all key bytes equals the stored check; key {0x41,
     * 0x42} needs check 0x03. Unseen and mismatching keys give 0.
     */
    private long contextFrequency(byte[] key, int keyLength) {
        int count = 0;
        int index = 0;
        int code = 0;

        index = HashUtil.hash(key, keyLength, tableSize);
        try {
	    count = 0xff & symbolCounts[index];               // 0xff -> prende la parte bassa dell'intero (dove sono immagazzinati i byte)
        } catch (NullPointerException e) {
	    count = 0;
        }

	if (count < 0) {
	    System.exit(-1);
        }

	if (count == 0) {
	    return 0;
        }

	for (int i = 0; i < keyLength; i++) {
	    code  = 0xff & (code ^ (0xff & key[i]));  // checksum della chiave
	}

	if (code == (0xff & symbolChecks[index])) {
	    return count;
	} else {
            return 0;
	}
    }
	
            /* conta i simboli che appaiono nel contesto identificati da symbol
            */
    private void sumSymbolRange(Symbol symbol) {

        // Tries every value as the last key byte; with counts 3 for 'a' and 5 for 'b', coding 'b'
        // gives range 3 to 8 and total 8 plus 2 distinct bytes, 10.
        long countNSymbols = 0;
        symbol.total = 0;
	byte tmpSymbol = symbol.key[symbol.keyLength - 1 ];
        long symbolFrequency = 0;

	for (int i = -128; i <= 127; i++) {              // siccome si devono riconoscere tutti i char
	    symbol.key[symbol.keyLength-1] = (byte)i;
            if ((symbolFrequency = contextFrequency(symbol.key, symbol.keyLength)) != 0) {
                countNSymbols += 1; // countDiffSymbols
                symbol.total += symbolFrequency; //symbolNSymbolsAfterContext
                if (i == tmpSymbol) {
                    symbol.symbolRight = symbol.total;
                    symbol.symbolLeft = symbol.total - symbolFrequency;
                }
            }
        }
	symbol.key[symbol.keyLength-1] = tmpSymbol;
        symbol.total += countNSymbols;
    }


	// imposta symbol.total e symbol.symbolLeft/Right
	// ritorna true solo se symbol.total != 0
    private boolean computeRange(Symbol symbol){

		// Builds an escape range above all counts: with counts 3 and 5 under this context, left is
		// 8 and right and total are 10.
		long countNSymbols = 0;
		symbol.symbolLeft = 0;                                     // usato p/ incremento
        byte tmpSymbol = symbol.key[ symbol.keyLength-1 ];   // ultimo simbolo della chiave
        long symbolFrequency = 0;

        // per tutti i valori possibili (byte)
        for (int i = -128; i <= 127; i++) {
	    symbol.key[ symbol.keyLength-1 ] = (byte)i;
		if((symbolFrequency = contextFrequency( symbol.key, symbol.keyLength)) != 0) {
                    countNSymbols++;         
                    symbol.symbolLeft += symbolFrequency;
		}
        }

        symbol.key[ symbol.keyLength-1 ] = tmpSymbol;
		
        symbol.symbolRight = symbol.symbolLeft + countNSymbols;
        symbol.total =  symbol.symbolRight;
		if(symbol.total != 0){
			return true;
		} else {
			return false;
		}
    }

   /**
    * Sets the escape range of the longest nonempty context, lowers modelOrder past it and returns
    * false, skipping empty contexts by dropping their oldest byte; at order -1 it takes slot 256
    * of 257 and returns true.
    */
   public boolean escapeUntilFound(Symbol symbol) {
       do {
           if (symbol.keyLength > (modelOrder + 1)) {
               symbol.keyLength--;
               byte[] tmpStringSenzaPrimoElemento = new byte[symbol.keyLength];
               System.arraycopy(symbol.key, 1, tmpStringSenzaPrimoElemento, 0, symbol.keyLength);
               symbol.key = tmpStringSenzaPrimoElemento;
           } else if (modelOrder == -1) {
               symbol.total = 257; // ndiffsymbolsused = 257
               symbol.symbolLeft = 256; // escapeSymbol
               symbol.symbolRight = 257;
               return true;
           } else {

               if (!computeRange(symbol)) {
                   modelOrder--;
                   symbol.keyLength--;
                   byte[] tmpStringSenzaPrimoElemento = new byte[symbol.keyLength];
                   System.arraycopy(symbol.key, 1, tmpStringSenzaPrimoElemento, 0, symbol.keyLength);
                   symbol.key = tmpStringSenzaPrimoElemento;
               } else {
                   modelOrder--;
                   return false;
               }
           }
       } while (true);
    }

    /**
     * Returns the range total at the highest order up to orderLimit whose context holds any count,
     * shortening context and order for each empty one; at order -1 it returns 0x101, the 257
     * uniform slots.
     */
    public long totalForContext() {
		long symbolFrequency = 0;
        long countNSymbols = 0;

		if (modelOrder > orderLimit) modelOrder = orderLimit;
			total = 0;

		// fino a quando non trovo contesto esatto senza escape
		while (true) {
            System.out.println(   "Trying context: " + new String(context) + " modelOrder("+ modelOrder  + ")");
			if (modelOrder == -1) {
				return 0x101;
			}

            countNSymbols = 0;
			// calcola probabilita' con contesti precedenti
            for (int i = -128; i <= 127; i++) {
                context[modelOrder] = (byte) i;
                symbolFrequency = contextFrequency(context, modelOrder + 1);
                total += symbolFrequency;
                if (symbolFrequency != 0) {
                    countNSymbols++;
                }
            }

            if (total != 0) {
                System.out.println("Context found: " + new String(context));
                total += countNSymbols;
                return total;
            } else {
                // go back to the lower level context without reset modelOrder
                byte[] contextSenzaPrimoElemento = new byte[context.length - 1];
                System.arraycopy(context, 1, contextSenzaPrimoElemento, 0, context.length - 1);
                context = contextSenzaPrimoElemento;
				modelOrder--;
            }
            System.out.println(   "Context not found trying context: "  +  new String(context) );
        }
    }

    // riempie la struttura symbol
    // ritorna il simbolo decodificato, 129 per escape
    public int decodeSymbol(Symbol symbol, long threshold) {
		// Walks byte values in the same order as totalForContext, summing counts until threshold
		// falls below the sum; with counts 2 and then 3, threshold 3 stops at the second byte,
		// range 2 to 5.
		int symbol_ = 0;
		boolean found = false;
		long count = 0;
		long index_ = 0;
		long tmpCount = 0;


		if (modelOrder != -1) {
		    for (index_ = -128; index_ <= 127; index_++) {
		        if (modelOrder > 0) {
		            context[modelOrder] = (byte)index_;
		            count = contextFrequency(context, modelOrder + 1);
		        } else {
		            symbol_ = (int) index_;
		            count = contextFrequency( new byte[]{(byte)symbol_}, modelOrder + 1 );
		        }
		        tmpCount += count;
		        if (threshold < tmpCount) {
		            found = true;
		            break;
		        }
		    }
		} else {
		    // At order -1 the threshold is the slot itself; subtracting 0x80 turns slots 0 to 255
		    // back into signed bytes.
		    symbol.symbolLeft = threshold;
		    symbol.symbolRight = threshold + 1;
			index_ = threshold - 0x80;
		}
		// update bounds of probability range
		if (found) {
		    symbol.symbolLeft = tmpCount - count;
		    symbol.symbolRight = tmpCount;
		}
		else if (modelOrder > -1) {
		    // escape
		    symbol.symbolLeft = tmpCount;
		    // A threshold past every byte's counts falls in the escape slot, from the count sum up
		    // to total; the context then loses its oldest byte along with one order.
		    symbol.symbolRight = total;
		    byte[] contextSenzaPrimoElemento = new byte[context.length-1];
		    System.arraycopy(context, 1, contextSenzaPrimoElemento, 0, context.length-1);
		    context = contextSenzaPrimoElemento;
		    modelOrder--;
		    System.out.println(   "IN ESCAPE swithcing to modelOrder(" + modelOrder  + ") contextArray(" + new String(context) +   "");
		    index_ = 0x81;      // 129 esc
		}

        // adapt current maximum model order
        if (index_ < (0x80)) {
            if ( orderLimit < maxOrder ) orderLimit++;

            while (modelOrder < orderLimit) {
                modelOrder++;
            }
        }
		return (int) index_;
    }
}
