package com.lanredex;

public class EnumDT {

    /**
     * How the player signed in.
     */
    public enum ENUserType {
        /**
         * The only value, so a LoginCallback receives Guest or null as userType.
         */
        Guest
    }
}
