package net.solvevik.floatshort.PRO;

/**
 * Holder for usage figures of the frequent-apps strip; LauncherView creates one and reads
 * nothing from it, so it holds nothing.
 */
public class CustomUsageStats {
}
