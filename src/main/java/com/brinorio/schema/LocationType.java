/*
 * Converts Location values to and from the stored message form, carrying latitude, longitude,
 * altitude and accuracy. A stored value missing either coordinate reads back as null.
 */
package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.data.Location;

public class LocationType extends Primitive<Location> {

    protected LocationType() {
        super(Location.class);
    }

    @Override
    protected Message.Value toPbImplementation(final Object value) {
        final Location location = (Location) value;
        return Message.Value.newBuilder().setType(Message.Value.Type.LOCATION)
                .setLatitude(location.getLatitude()).setLongitude(location.getLongitude())
                .setAltitude(location.getAltitude()).setAccuracy(location.getAccuracy()).build();
    }

    @Override
    protected Object fromPbImplementation(final Message.Value pb) {
        // Altitude and accuracy are read whether or not they were set, so only the two coordinates
        // decide between a Location and null.
        return pb.hasLatitude() && pb.hasLongitude()
                ? new Location(pb.getLatitude(), pb.getLongitude(), pb.getAltitude(), pb.getAccuracy()) : null;
    }

    @Override
    public String toString() {
        return "Location";
    }
}
