package com.obrovio.data.services.fieldservices;

/**
 * A new job sent to the REST service (Gson POJO; no member is used).
 */
public class NewJobMobileContract {
}
