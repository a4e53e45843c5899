/*
 * Holds the permission name string for C2D_MESSAGE as a compile-time constant under the
 * com.BrimeVel.FishForMoney package.
 */
package com.BrimeVel.FishForMoney;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.BrimeVel.FishForMoney.permission.C2D_MESSAGE";
    }
}
