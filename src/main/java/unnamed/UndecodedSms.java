/*
 * Plain holder for a binary message whose language byte could not be decoded.
 */
package unnamed;

public final class UndecodedSms{
    public byte[] payload=null;
    public int id=-1;
    public boolean processed;
    public String address="";
    public byte encoding=-1;

    public UndecodedSms(){
        this.processed = false;
    }
}
