package com.mirotro.jhxkx;

/**
* Provides an interface to the resources of this project.
*/
public final class R {

    public static final class xml {
        public static final int file_paths=2130903040;
    }

    public static final class style {
        public static final int UnityThemeSelector=2131034112;
        public static final int UnityThemeSelector_Translucent=2131034113;
    }

    public static final class string {
        public static final int app_name=2130968576;
    }

    public static final class drawable {
        public static final int app_banner=2130837504;
        public static final int app_icon=2130837505;
    }

    public static final class attr {
    }
}
