package com.obrovio.webservice.objects;

import java.util.ArrayList;

/**
 * Ordered list of parameters; duplicate names are allowed and kept in insertion order.
 */
public class WebServiceParamList extends ArrayList<WebServiceParam> {
}
