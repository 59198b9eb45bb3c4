/*
 * Stand-in for cc.cloudist.acplibrary (a spinner-dialog library that no registry serves here):
 * the constants its callers use.
 */
package cc.cloudist.acplibrary;

public class ACProgressConstant {
    public static final int DIRECT_CLOCKWISE = 100;
    public static final int DIRECT_ANTI_CLOCKWISE = 101;
}
