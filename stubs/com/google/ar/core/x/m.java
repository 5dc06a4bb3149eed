// Stand-in for ARCore's install options: d tells whether to return to the app after an install.
package com.google.ar.core.x;

public final class m {
    public static boolean d;
}
