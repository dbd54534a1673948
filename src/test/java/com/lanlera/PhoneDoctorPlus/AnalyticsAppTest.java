/*
 * Checks that AnalyticsApp.startService launches the battery monitor and then the network monitor,
 * and nothing else while the overheat switch is off. After setNotifyOverheat turns the switch on,
 * a second call also launches MonitorBatteryTemperature with the overheat-enable action.
 * Robolectric's shadow application queues each started service intent, and getNextStartedService
 * takes them out one at a time in start order.
 */
package com.lanlera.PhoneDoctorPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanlera.PhoneDoctorPlus.Service.MonitorBatteryTemperature;
import com.lanlera.PhoneDoctorPlus.Service.monitor_battery;
import com.lanlera.PhoneDoctorPlus.Service.monitor_network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application starts the monitor services, and the overheat monitor only when its switch is on. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsAppTest {

    @Test
    public void startServiceStartsTheTwoMonitorsAndTheOverheatMonitorWhenSwitchedOn() {
        AnalyticsApp app = (AnalyticsApp) RuntimeEnvironment.getApplication();
        app.startService();
        assertEquals(monitor_battery.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(monitor_network.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A null here shows the temperature monitor is not started before the switch has been
        // turned on.
        assertNull(shadowOf(app).getNextStartedService());

        AnalyticsApp.setNotifyOverheat(app, true);
        app.startService();
        // The second call starts the two monitors again first, so these two reads skip them and
        // the third intent is the temperature monitor.
        shadowOf(app).getNextStartedService();
        shadowOf(app).getNextStartedService();
        Intent heat = shadowOf(app).getNextStartedService();
        assertEquals(MonitorBatteryTemperature.class.getName(), heat.getComponent().getClassName());
        assertEquals("ACTION_NOTIFY_OVERHEAT_ENABLE", heat.getAction());
    }
}
