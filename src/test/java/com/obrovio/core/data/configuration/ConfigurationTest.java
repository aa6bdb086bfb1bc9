package com.obrovio.core.data.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Round trip: parse the XML, save it to a file, parse the file again; every field checked must
 * survive unchanged.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    private static final String CONFIG_XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<Configuration>\n"
            + "  <URLServices KEY=\"VALOR\">http://127.0.0.1:8080/ws</URLServices>\n"
            + "  <Synchronization><Type>Automatic</Type><Frequency>30</Frequency></Synchronization>\n"
            + "  <ConfigLanguage>es</ConfigLanguage>\n"
            + "  <SendDeviceInfoFrequency>10</SendDeviceInfoFrequency>\n"
            + "  <DefaultCredentials><Login>driver</Login><Password>s3cret</Password></DefaultCredentials>\n"
            + "  <TrackingConfig><Mode>None</Mode><Trace>5</Trace><Send>15</Send></TrackingConfig>\n"
            + "  <StaticEntities><StaticEntity>Customers</StaticEntity><StaticEntity>Products</StaticEntity></StaticEntities>\n"
            + "  <UrlConfig><Url name=\"help\" url=\"http://127.0.0.1:8080/help\"/></UrlConfig>\n"
            + "  <AskForVehicle>true</AskForVehicle>\n"
            + "  <SmartDownload>true</SmartDownload>\n"
            + "</Configuration>";

    // Also fails when the credentials are written as a root block.
    @Test
    public void savedConfigurationLoadsWithEqualValues() throws Exception {
        Configuration original = new Configuration();
        // The first load takes a string and the second a stream, so both overloads are exercised.
        original.loadData(CONFIG_XML);
        File file = File.createTempFile("configuration", ".xml");
        original.saveData(file);

        Configuration loaded = new Configuration();
        try (InputStream stream = new FileInputStream(file)) {
            loaded.loadData(stream);
        }

        assertEquals("http://127.0.0.1:8080/ws", loaded.getURLServices());
        assertEquals(Synchronization.SyncronizationType.Automatic, loaded.getSynchronization().getType());
        assertEquals(30, loaded.getSynchronization().getFrequency());
        assertEquals("es", loaded.getConfigLanguage());
        assertEquals(10, loaded.getSendDeviceInfoFrequency());
        assertEquals("driver", loaded.getDefaultCredentials().getLogin());
        assertEquals("s3cret", loaded.getDefaultCredentials().getPassword());
        // The tracking block is checked only for presence.
        assertNotNull(loaded.getTrackingConfig());
        assertEquals(Arrays.asList("Customers", "Products"), loaded.getStaticEntities());
        // Exactly one named URL must come back, with both its name and its address.
        assertEquals(1, loaded.getUrls().size());
        assertEquals("help", loaded.getUrls().get(0).getName());
        assertEquals("http://127.0.0.1:8080/help", loaded.getUrls().get(0).getUrl());
        assertTrue(loaded.isAskForVehicle());
        assertTrue(loaded.isSmartDownload());
    }
}
