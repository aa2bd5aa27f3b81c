/* Stand-in for the host's dashboard count-card data provider base class (the host server is not available). */
package com.me.ems.framework.common.core.handler;

import java.util.Properties;

import org.json.simple.JSONArray;

public class CardCountDataProvider {

    /** Count values of the card; none in the base class. */
    public JSONArray getCountDataArray(String cardName, Properties graphProps) {
        return new JSONArray();
    }
}
