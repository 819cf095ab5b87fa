/*
 * Holds a GPS fix whose four values cannot change after construction.
 */
package com.brinorio.data;

/**
 * A GPS position. Altitude and accuracy are in metres; an unknown accuracy is 0.
 */
public class Location {
  private final double latitude;
  private final double longitude;
  private final double altitude;
  private final double accuracy;

  public Location(double latitude, double longitude, double altitude, double accuracy) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.altitude = altitude;
    this.accuracy = accuracy;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public double getAltitude() {
    return altitude;
  }

  public double getAccuracy() {
    return accuracy;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Location)) return false;
    Location that = (Location) o;
    // Exact comparison of all four values, so two fixes that differ only in accuracy are not
    // equal.
    return latitude == that.latitude && longitude == that.longitude && altitude == that.altitude && accuracy == that.accuracy;
  }

  @Override
  public int hashCode() {
    // Mixes only latitude and longitude; altitude and accuracy do not affect the hash.
    return Double.valueOf(latitude).hashCode() * 31 + Double.valueOf(longitude).hashCode();
  }

  @Override
  public String toString() {
    // Gives latitude,longitude in Double's own formatting, without altitude or accuracy.
    return latitude + "," + longitude;
  }
}
