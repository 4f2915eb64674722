package net.solvevik.floatshort.PRO;

/**
 * State shared by the screens and the floating services of one process.
 */
public class PublicVariable {

    // theme true is the light overlay; checkAppThemeColor sets it from "textcolor" ("1" is the default).
    public static boolean theme = true;
    public static int themeColor = 0xFF2196F3;
    public static int themeTextColor = 0xFF0D47A1;
    public static String themColorString = "#0D47A1";

    public static boolean actionCenter = false;
    public static boolean recoveryCenter = false;

    // Floating app icons: size in dp, HW in pixels, alpha when faded and opacity when touched.
    public static int size = 36;
    public static int HW = 108;
    public static int alpha = 133;
    public static int opacity = 255;
    public static boolean hide = false;

    // Windows open now; every run... method raises it; every close and refused start lowers it.
    public static int shortcutsCounter = 0;

    public static String[] freqApps;
    public static int freqLength = 0;

    public static String swipeID;

    // Floating widget size in dp ("sizes" "2"); 1 x 1 takes the provider's minimum.
    public static int widgetH = 130;
    public static int widgetW = 320;

    // Floating bookmark window in pixels.
    public static int bookmarkH = 700;
    public static int bookmarkW = 500;
}
