package com.prirovel.mobile.verification;

public final class R {
    public static final class id {
        public static final int auto = 0x7f0e002d;
        public static final int none = 0x7f0e0017;
    }
}
