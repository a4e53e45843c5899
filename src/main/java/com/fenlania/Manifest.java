/*
 * Gives the same C2D_MESSAGE permission string value as the other Manifest class, so code in
 * com.fenlania can read it locally.
 */
package com.fenlania;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.BrimeVel.FishForMoney.permission.C2D_MESSAGE";
    }
}
