/*
 * Holds a hub's paired and unpaired lights as hex strings, counts and lists of Light entries.
 */
package Struct;

import java.util.ArrayList;

public class StructHubGroup {
    public String hex_paired_number;
    public String hex_unpaired_number;
    public int paired_count;
    public int unpaired_count;
    /**
     * The three lists start as empty lists rather than null; the count fields are set separately
     * and nothing here keeps them equal to the list sizes.
     */
    public ArrayList<Light> pairedList = new ArrayList<>();
    public ArrayList<Light> unpairedList = new ArrayList<>();
    public ArrayList<Light> allList = new ArrayList<>();
    public static class Light {
        public int state;
        public boolean selected;
        public String name;
        public String IMEI;
        public String hex_number;
        public String hex_name_coding;
    }
}
