/* Stand-in for the host's chart data producer base class: chart entries come from getGraphValues, which a module overrides (the host server is not available). */
package com.me.devicemanagement.framework.webclient.graphs.data;

import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class GraphDataProducer {

    /** Name-to-value data of the graph; none in the base class. */
    public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception {
        return null;
    }

    /** One entry per value of getGraphValues, or null when there are no values. */
    public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
        HashMap<String, Long> values = getGraphValues(graphName, parameterMap);
        if (values == null) {
            return null;
        }
        LinkedList<GraphEntry> entries = new LinkedList<>();
        for (Map.Entry<String, Long> value : values.entrySet()) {
            GraphEntry entry = new GraphEntry();
            entry.setName(value.getKey());
            entry.setLabel(value.getKey());
            entry.setValue(value.getValue());
            entries.add(entry);
        }
        return entries;
    }

    /** Display properties of the chart (axis labels and the like); none in the base class. */
    public HashMap<String, String> getChartProps(String chartName, HashMap parameterMap) {
        return new HashMap<>();
    }
}
