/*
 * Takes a one-time reading of the serving cellular network from the telephony service. from()
 * wraps the system service. read() then queries the operator code, the cell location and the
 * signal strength in turn. It packs them into an immutable NetworkData, where any value the radio
 * cannot supply is null.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

public class TelephonyReader {

    private final TelephonyManager telephonyManager;

    /**
     * Instances come only through from(Context), which looks up the telephony service.
     */
    private TelephonyReader(TelephonyManager telephonyManager) {
        this.telephonyManager = telephonyManager;
    }

    public static TelephonyReader from(Context context) {
        return new TelephonyReader((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /** A snapshot of the serving cell, read now. */
    public NetworkData read() {
        // the network operator is the MCC (three digits) followed by the MNC
        String operator = telephonyManager.getNetworkOperator();
        Integer countryCode = null;
        Integer operatorId = null;
        // Both parts are parsed only when the string has more than three characters. "25002" gives
        // country 250 and operator 2, because the leading zero is lost. "250" alone leaves both
        // values null.
        if (operator != null && operator.length() > 3) {
            countryCode = Integer.valueOf(operator.substring(0, 3));
            operatorId = Integer.valueOf(operator.substring(3));
        }
        Integer cellId = null;
        Integer locationAreaCode = null;
        CellLocation location = telephonyManager.getCellLocation();
        // Only a GSM location supplies a cell id and an area code. A CDMA location or a null
        // location leaves both null.
        if (location instanceof GsmCellLocation gsmLocation) {
            cellId = known(gsmLocation.getCid());
            locationAreaCode = known(gsmLocation.getLac());
        }
        Integer signalStrength = null;
        SignalStrength strength = telephonyManager.getSignalStrength();
        if (strength != null) {
            List<CellSignalStrength> strengths = strength.getCellSignalStrengths();
            // Only the first listed cell's dBm is kept. An empty list leaves the strength null.
            if (!strengths.isEmpty()) {
                signalStrength = strengths.get(0).getDbm();
            }
        }
        // The operator name is read whether or not the operator code parsed, so it can be present
        // while the country and operator ids are null.
        return new NetworkData(signalStrength, countryCode, operatorId, telephonyManager.getNetworkOperatorName(),
                locationAreaCode, cellId);
    }

    /** -1 is what a GSM cell location reports when it does not know. */
    private static Integer known(int value) {
        // For example, a cid of 32145 passes through unchanged, while -1 becomes null, so callers
        // see an unknown value rather than a number.
        return value != -1 ? value : null;
    }

    /**
     * The immutable result of read(). Each getter returns null when that value was unavailable at
     * read time.
     */
    public static class NetworkData {

        private final Integer signalStrength;
        private final Integer countryCode;
        private final Integer operatorId;
        private final String operatorName;
        private final Integer locationAreaCode;
        private final Integer cellId;

        NetworkData(Integer signalStrength, Integer countryCode, Integer operatorId, String operatorName,
                Integer locationAreaCode, Integer cellId) {
            this.signalStrength = signalStrength;
            this.countryCode = countryCode;
            this.operatorId = operatorId;
            this.operatorName = operatorName;
            this.locationAreaCode = locationAreaCode;
            this.cellId = cellId;
        }

        public Integer getSignalStrength() {
            return signalStrength;
        }

        public Integer getCountryCode() {
            return countryCode;
        }

        public Integer getOperatorId() {
            return operatorId;
        }

        public String getOperatorName() {
            return operatorName;
        }

        public Integer getLocationAreaCode() {
            return locationAreaCode;
        }

        public Integer getCellId() {
            return cellId;
        }
    }
}
