/*
 * Two-value enum with an explicit int mapping, confirmed as 0 and contacted as 1, converted both
 * ways by toInt and valueOf(int).
 */
package com.solrorix.tupinche.journey.datamodel;

public enum PassengerDataType {

    confirmed,
    contacted;

    public static int toInt(PassengerDataType grouptype) {
        switch (grouptype) {
            case confirmed:
                return 0;
            case contacted:
                return 1;
        }
        return 0;
    }

    /**
     * Any code other than 0 or 1, for example 7, falls back to confirmed, so round trips hold only
     * for 0 and 1.
     */
    public static PassengerDataType valueOf(int grouptype) {
        switch (grouptype) {
            case 0:
                return confirmed;
            case 1:
                return contacted;
            default:
                return confirmed;
        }
    }
}
