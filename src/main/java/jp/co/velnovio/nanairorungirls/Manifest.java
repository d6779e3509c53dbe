/*
 * Holds the app-scoped C2D_MESSAGE permission name as a constant.
 */
package jp.co.velnovio.nanairorungirls;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.velnovio.nanairorungirls.permission.C2D_MESSAGE";
    }
}
