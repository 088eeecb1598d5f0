// Stand-in for the sensor library's trend arrow, which is not served here.
package com.abbottdiabetescare.flashglucose.sensorabstractionservice;

public enum TrendArrow {
    NOT_DETERMINED, FALLING_QUICKLY, FALLING, STABLE, RISING, RISING_QUICKLY
}
