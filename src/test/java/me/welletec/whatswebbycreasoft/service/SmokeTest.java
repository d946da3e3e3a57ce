package me.welletec.whatswebbycreasoft.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.PackageManager;

import com.welretia.adserver.AdServer;
import com.welretia.testing.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdServer s = TestServer.start();
        assertEquals(s.baseUrl(), app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("WELRETIA_ADVIEW_SERVER"));
        assertEquals("Welretia example", app.getString(com.welretia.example.R.string.app_name));
        s.stop();
    }
}
