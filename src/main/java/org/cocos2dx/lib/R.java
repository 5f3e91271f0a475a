package org.cocos2dx.lib;

public final class R {

    /**
     * Private constructor to prevent instantiation.
     */
    private R() {
    }

    public static final class string {

        public static final int done=2130837504;

        public static final int go=2130837505;

        public static final int next=2130837506;

        public static final int search=2130837507;

        public static final int send=2130837508;

        private string() {
        }

    }


}
