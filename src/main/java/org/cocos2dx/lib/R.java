package org.cocos2dx.lib;

/**
 * Wrapper class that recreate the android resource class
 */

public final class R
{
    private R()
    {
    }

    public static final class string {
        private string() {}

        public static final int done = 2131492905;
        public static final int go = 2131492906;
        public static final int next = 2131492958;
        public static final int search = 2131492966;
        public static final int send = 2131492968;
    }
}
