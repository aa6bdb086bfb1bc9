package com.obrovio.webservice.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrovio.core.managers.ServiceManager;
import com.obrovio.data.services.fieldservices.NewJobMobileContract;
import com.obrovio.data.services.token.SecurityToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backoffice.BackOfficeServer;
import backoffice.TestBackOffice;

@RunWith(RobolectricTestRunner.class)
public class JobServiceTest {

    private BackOfficeServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh back office is started for each test and stopped after it, so getJobs sees only
        // this test's jobs.
        server = TestBackOffice.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // A new job gets the id the server made; an error status throws.
    @Test
    public void createJobMobileReturnsServerIdAndThrowsOnErrorStatus() throws Exception {
        JobService service = new JobService(ServiceManager.getRestUrl());

        long id = service.createJobMobile(ServiceManager.getToken(), new NewJobMobileContract());

        // The id must be the one the server stored for its first job.
        assertEquals(server.getJobs().get(0).get("Id").getAsLong(), id);
        try {
            // With an unknown token, the server's error status is expected in the exception
            // message.
            service.createJobMobile(new SecurityToken("caducado"), new NewJobMobileContract());
            // fail() throws an AssertionError, which is not an Exception, so the catch below
            // cannot swallow it.
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("401"));
        }
    }
}
