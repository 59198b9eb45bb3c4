/*
 * Bundles two MAC strings with a UDP info string, set once by the constructor.
 */
package Struct;

public class StructUDPInfo {
    public String mac1;
    public String mac2;
    public String udpInfo;
    public StructUDPInfo(String mac1,String mac2,String udpInfo){
        this.mac1 = mac1;
        this.mac2 = mac2;
        this.udpInfo = udpInfo;
    }
}
