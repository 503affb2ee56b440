/*
 * Mode numbers that IGHelperActivity compares against the launching Intent's flags to choose which
 * operation to run.
 */
package com.beltania.sdk;

public class FLAGS {
    public static int LOGIN = 1;
    public static int TOPUP= 2;
    public static int TOPUP_ITEMCODE = 3;
    public static int TOPUP_RETRY= 4;
    public static int TOPUP_ITEMCODE_SELECT= 5;
    public static int MIMOPAY = 6;

}
