package com.evvorix.stdlib;

/**
 * Holds an account id and its state, one of the State strings.
 */
public class Account
{
//    Account

    public String id;
    public String accountState;

    public class State
    {
        /**
         * Account is new.
         */
        public static final String NEW = "new";

        /**
         * Account is active.
         */
        public static final String ACTIVE = "active";

        /**
         * Account was deleted.
         */
        public static final String DELETED = "deleted";

        /**
         * Account was blocked.
         */
        public static final String BLOCKED = "blocked";
    }
}
