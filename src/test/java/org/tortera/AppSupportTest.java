package org.tortera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSupportTest {

    @Test
    public void createImageFileMakesANewJpgInTheAppsDownloadsFolder() throws Exception {
        File image = AppSupport.createImageFile(RuntimeEnvironment.getApplication());
        assertTrue(image.isFile());
        assertTrue(image.getName().matches("img_\\d{8}_\\d{6}_.*\\.jpg"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BusinessClient"),
                image.getParentFile());
    }

    @Test
    public void splitUsingRegexKeepsSchemeHostAndPortAndAppendsTheContextPath() {
        assertEquals("http://10.1.2.3:8080/jmo", AppSupport.splitUsingRegex("http://10.1.2.3:8080/jmo/T01.X.jmo?screenType=WEB", "/jmo"));
        assertEquals("https://erp.example/app", AppSupport.splitUsingRegex("https://erp.example/other/page?x=1", "/app"));
        assertEquals("http://localhost:81", AppSupport.splitUsingRegex("http://localhost:81/a", null));
    }

    @Test
    public void urlFormatStartsOrExtendsTheQuery() {
        assertEquals("http://h/jmo/A.jmo?orgUrl=O", AppSupport.urlFormat("http://h/jmo/A.jmo", "orgUrl=O"));
        assertEquals("http://h/jmo/A.jmo?x=1&orgUrl=O", AppSupport.urlFormat("http://h/jmo/A.jmo?x=1", "orgUrl=O"));
    }
}
