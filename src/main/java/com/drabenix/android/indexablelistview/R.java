package com.drabenix.android.indexablelistview;

public final class R {
    public static final class string {
        public static final int app_name=0x7f0d001f;
        public static final int hello=0x7f0d0053;
    }
    public static final class layout {
        public static final int main=0x7f0b0030;
    }
    public static final class id {
        public static final int listview=0x7f080064;
    }
    public static final class drawable {
        public static final int icon=0x7f0701a9;
    }
}
