/*
 * Carries the trip, driver, passenger and creator name for a talk request. Each field is public
 * and also has a getter and a setter, so both routes read and write the same value.
 */
package com.solrorix.tupinche.talktime.entity;

import android.common.Guid;

public class TalkRequestEntity {
    public Guid TripId;
    public Guid DriverId;
    public Guid PassengerId;
    public String CreatorName;

    public Guid getTripId() {
        return TripId;
    }

    public void setTripId(Guid tripId) {
        TripId = tripId;
    }

    public Guid getDriverId() {
        return DriverId;
    }

    public void setDriverId(Guid driverId) {
        DriverId = driverId;
    }

    public Guid getPassengerId() {
        return PassengerId;
    }

    public void setPassengerId(Guid passengerId) {
        PassengerId = passengerId;
    }

    public String getCreatorName() {
        return CreatorName;
    }

    public void setCreatorName(String creatorName) {
        CreatorName = creatorName;
    }
}
