/*
 * Robolectric tests that put the shadowed telephony and connectivity services into known states
 * and check what CellularNetworkInfo, built from the application context, exposes. One case sets
 * every radio value and checks each field. The other cases withhold data and expect the affected
 * fields to be null.
 */
package com.yandex.metrica.impl.interact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CellularNetworkInfoTest {

    private Application context;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The shadow controls what the telephony system service returns, so each test sets it up
        // before creating CellularNetworkInfo.
        telephony = Shadows.shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    @Test
    public void readsWhatTheRadioReports() {
        // Operator "25002" is expected to split into country code 250 and operator id 2.
        telephony.setNetworkOperator("25002");
        telephony.setNetworkOperatorName("Operator");
        GsmCellLocation cell = new GsmCellLocation();
        // The setter takes the area code first: area code 7012, cell id 32145.
        cell.setLacAndCid(7012, 32145);
        telephony.setCellLocation(cell);
        // A single GSM cell with an rssi of -85, which the test expects back as signalStrength.
        setSignal(Collections.singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(-85).build()));
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, true);
        // NetworkInfo has no public setter for the subtype name, so its private field is written
        // by reflection; this is the value expected as networkType.
        ReflectionHelpers.setField(network, "mSubtypeName", "LTE");
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(network);

        CellularNetworkInfo info = new CellularNetworkInfo(context);

        assertEquals(Integer.valueOf(250), info.countryCode);
        assertEquals(Integer.valueOf(2), info.operatorId);
        assertEquals("Operator", info.operatorName);
        assertEquals(Integer.valueOf(32145), info.cellId);
        assertEquals(Integer.valueOf(7012), info.locationAreaCode);
        assertEquals(Integer.valueOf(-85), info.signalStrength);
        assertEquals("LTE", info.networkType);
    }

    @Test
    public void noSimLeavesTheFieldsNull() {
        // A blank operator, a GsmCellLocation with no ids set and no signal strength stand for a
        // phone without a SIM. With no active network either, networkType is expected to be null
        // as well.
        telephony.setNetworkOperator("");
        telephony.setCellLocation(new GsmCellLocation());
        telephony.setSignalStrength(null);
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);

        CellularNetworkInfo info = new CellularNetworkInfo(context);

        assertRadioFieldsNull(info);
        assertNull(info.networkType);
    }

    @Test
    public void partialRadioStateLeavesItsFieldsNull() {
        // a country code alone, a cell that is not GSM, and a signal that lists no cell
        telephony.setNetworkOperator("250");
        telephony.setCellLocation(new CdmaCellLocation());
        setSignal(Collections.<CellSignalStrength>emptyList());

        // The active network is left at its default, so networkType is not asserted in this case.
        CellularNetworkInfo info = new CellularNetworkInfo(context);

        assertRadioFieldsNull(info);
    }

    /**
     * Checks only the fields that come from telephony. networkType is asserted separately because
     * it comes from connectivity.
     */
    private static void assertRadioFieldsNull(CellularNetworkInfo info) {
        assertNull(info.countryCode);
        assertNull(info.operatorId);
        assertNull(info.cellId);
        assertNull(info.locationAreaCode);
        assertNull(info.signalStrength);
    }

    /**
     * Wraps the list in a SignalStrength so tests can vary just the per-cell entries.
     */
    private void setSignal(List<CellSignalStrength> strengths) {
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(strengths).build());
    }
}
