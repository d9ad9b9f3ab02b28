/*
 * Plain data holder for an id, a name, a sequence number and an address.
 */
package mut.edp;

public class Common {
    public int Id;
    public String Name;
    public int seq;
    public String Address;
}
