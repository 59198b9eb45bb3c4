/*
 * Keeps a hub's version strings together with their hex-parsed numbers, computed once in the
 * constructor.
 */
package Struct;

public class StructHubVersion {
    public String mac1;
    public String hex_hubVersion;
    public String hex_hubTestVersion;
    public int hubVersion;
    public int hubTestVersion;
    public StructHubVersion(String mac1,String hex_hubVersion,String hex_hubTestVersion){
        this.mac1 = mac1;
        this.hex_hubVersion = hex_hubVersion;
        this.hex_hubTestVersion = hex_hubTestVersion;
        // Each number starts at -1 and stays -1 when its string is null, empty or not valid hex,
        // because the parse exception is swallowed; for example "1A" gives 26 while "zz" leaves
        // -1.
        this.hubVersion =  -1;
        try {
            if(this.hex_hubVersion != null && (!this.hex_hubVersion.isEmpty())){
                this.hubVersion = Integer.valueOf(this.hex_hubVersion , 16);
            }
        } catch (Exception e) {

        }
        this.hubTestVersion =  -1;
        try {
            if(this.hex_hubTestVersion != null && (!this.hex_hubTestVersion.isEmpty())){
                this.hubTestVersion = Integer.valueOf(this.hex_hubTestVersion , 16);
            }
        } catch (Exception e) {

        }

    }
}
