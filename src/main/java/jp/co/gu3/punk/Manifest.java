/*
 * Holds the app's custom permission name as a string constant.
 */
package jp.co.gu3.punk;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.gu3.punk.permission.C2D_MESSAGE";
    }
}
