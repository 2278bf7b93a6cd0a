/*
 * Takes a one-time snapshot of the device's cellular state when constructed. Operator, cell, area
 * and signal values come from TelephonyReader, and the network subtype name comes from
 * ActiveNetworkReader; all are kept in public final fields. toString joins the non-empty fields
 * into one line of label and value pairs, with labels and separators produced by
 * CellularNetworkInfoDecryptor.decrypt.
 */
package com.yandex.metrica.impl.interact;

import android.content.Context;
import android.text.TextUtils;

import com.yandex.metrica.impl.ActiveNetworkReader;
import com.yandex.metrica.impl.TelephonyReader;

import java.util.HashMap;
import java.util.Map;

public class CellularNetworkInfo {

    public final Integer countryCode;
    public final Integer operatorId;
    public final Integer cellId;
    public final Integer locationAreaCode;
    public final String operatorName;
    public final String networkType;
    public final Integer signalStrength;


    public CellularNetworkInfo(Context context) {
        TelephonyReader.NetworkData networkData = TelephonyReader.from(context).read();
        ActiveNetworkReader.ActiveNetwork activeNetwork = ActiveNetworkReader.read(context);
        // ActiveNetworkReader.read can give null here, and then networkType stays null and is left
        // out of toString.
        networkType = activeNetwork != null ? activeNetwork.subtypeName : null;
        operatorName = networkData.getOperatorName();
        operatorId = networkData.getOperatorId();
        countryCode = networkData.getCountryCode();
        cellId = networkData.getCellId();
        locationAreaCode = networkData.getLocationAreaCode();
        signalStrength = networkData.getSignalStrength();
    }

    @Override
    public String toString() {
        // This is a HashMap, so the pairs come out in the hash order of their labels, not in the
        // order they are put here.
        final Map<String, String> datum = new HashMap<String, String>();
        datum.put(CellularNetworkInfoDecryptor.decrypt(""), networkType);
        datum.put(CellularNetworkInfoDecryptor.decrypt(""), operatorName);
        datum.put(CellularNetworkInfoDecryptor.decrypt(""), (countryCode != null ? String.valueOf(countryCode) : null));
        datum.put(CellularNetworkInfoDecryptor.decrypt(""), operatorId != null ? String.valueOf(operatorId) : null);
        datum.put(CellularNetworkInfoDecryptor.decrypt(""), cellId != null ? String.valueOf(cellId) : null);
        datum.put(CellularNetworkInfoDecryptor.decrypt(""), locationAreaCode != null ? String.valueOf(locationAreaCode) : null);
        datum.put(CellularNetworkInfoDecryptor.decrypt(""), signalStrength != null ? String.valueOf(signalStrength) : null);
        final StringBuilder stringBuilder = new StringBuilder();
        // mark is empty until the first pair is written and then becomes the separator, so
        // separators go only between pairs and never before the first one.
        String mark = "";
        for (Map.Entry<String, String> entry : datum.entrySet()) {
            String value = entry.getValue();
            // TextUtils.isEmpty is true for both null and empty values, so a missing field adds
            // neither its label nor a separator.
            if (!TextUtils.isEmpty(value)) {
                stringBuilder.append(mark);
                stringBuilder.append(entry.getKey());
                stringBuilder.append(CellularNetworkInfoDecryptor.decrypt(""));
                stringBuilder.append(value);
                mark = CellularNetworkInfoDecryptor.decrypt("");

            }
        }
        return stringBuilder.toString();
    }
}
