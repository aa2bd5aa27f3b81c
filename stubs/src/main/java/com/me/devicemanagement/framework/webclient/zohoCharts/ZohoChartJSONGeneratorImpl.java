/* Stand-in for the host's chart JSON builder base class: builds the chart (its axes labelled from the chart properties), metadata, series, canvas and legend parts from the chart properties and the chart's GraphDataProducer (the host server is not available). */
package com.me.devicemanagement.framework.webclient.zohoCharts;

import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ZohoChartJSONGeneratorImpl {
    private static final Logger LOGGER = Logger.getLogger(ZohoChartJSONGeneratorImpl.class.getName());

    protected String generatorClass;
    protected String graphType;
    protected String chartName;
    protected String xmlFileName;
    protected HashMap parameterMap = new HashMap();
    protected Properties zohoChartProps = new Properties();
    protected List<String> colourArray = new ArrayList<>();
    protected GraphDataProducer graphDataProducer;

    /**
     * Reads the chart properties: "generatorClass" (the GraphDataProducer class), "graphType", "chartName",
     * "xmlFileName", "parameterMap" (a HashMap); every property is also kept in zohoChartProps.
     */
    public void initialiseZohoChartJSONGenerator(Properties chartProps) {
        zohoChartProps = new Properties();
        if (chartProps == null) {
            return;
        }
        zohoChartProps.putAll(chartProps);
        generatorClass = chartProps.getProperty("generatorClass");
        graphType = chartProps.getProperty("graphType");
        chartName = chartProps.getProperty("chartName");
        xmlFileName = chartProps.getProperty("xmlFileName");
        Object params = chartProps.get("parameterMap");
        parameterMap = params instanceof HashMap ? (HashMap) params : new HashMap();
        if (generatorClass != null) {
            try {
                graphDataProducer = (GraphDataProducer) Class.forName(generatorClass).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Cannot create the graph data producer " + generatorClass, e);
            }
        }
    }

    public JSONObject constructChartData() {
        JSONObject chartData = new JSONObject();
        JSONObject axes = new JSONObject();
        axes.put("xaxis", axis(zohoChartProps.getProperty("xaxislabel")));
        JSONArray yAxes = new JSONArray();
        yAxes.add(axis(zohoChartProps.getProperty("yaxislabel")));
        axes.put("yaxis", yAxes);
        JSONObject chart = new JSONObject();
        chart.put("axes", axes);
        chartData.put("chart", chart);
        chartData.put("metadata", constructMetaData(zohoChartProps.getProperty("xaxislabel"), zohoChartProps.getProperty("yaxislabel")));
        chartData.put("seriesdata", constructSeriesData());
        chartData.put("canvas", constructCanvasData());
        chartData.put("legend", constructLegendJSON(chartName));
        return chartData;
    }

    public JSONObject constructMetaData(String xAxisLabel, String yAxisLabel) {
        JSONObject metaData = new JSONObject();
        JSONObject axes = new JSONObject();
        JSONArray x = new JSONArray();
        x.add(0);
        JSONArray yInner = new JSONArray();
        yInner.add(1);
        JSONArray y = new JSONArray();
        y.add(yInner);
        axes.put("x", x);
        axes.put("y", y);
        metaData.put("axes", axes);
        JSONArray columns = new JSONArray();
        columns.add(column(0, xAxisLabel, "ordinal"));
        columns.add(column(1, yAxisLabel, "numeric"));
        metaData.put("columns", columns);
        return metaData;
    }

    public JSONObject constructCanvasData() {
        JSONObject canvas = new JSONObject();
        JSONObject title = new JSONObject();
        title.put("text", chartName);
        canvas.put("title", title);
        return canvas;
    }

    public JSONObject constructLegendJSON(String chartName) {
        JSONObject legend = new JSONObject();
        legend.put("enabled", true);
        return legend;
    }

    /** {"chartdata": [{"type": graphType, "data": [[[name, value], ...]]}]} from the producer's graph entries. */
    public JSONObject constructSeriesData() {
        JSONArray points = new JSONArray();
        if (graphDataProducer != null) {
            try {
                List<GraphEntry> entries = graphDataProducer.getGraphColumnsWithValues(chartName, parameterMap);
                if (entries != null) {
                    for (GraphEntry entry : entries) {
                        JSONArray point = new JSONArray();
                        point.add(entry.getLabel() != null ? entry.getLabel() : entry.getName());
                        point.add(entry.getValue());
                        points.add(point);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Cannot read the data of chart " + chartName, e);
            }
        }
        JSONArray data = new JSONArray();
        data.add(points);
        JSONObject series = new JSONObject();
        series.put("type", graphType);
        series.put("data", data);
        JSONArray chartData = new JSONArray();
        chartData.add(series);
        JSONObject seriesData = new JSONObject();
        seriesData.put("chartdata", chartData);
        return seriesData;
    }

    private static JSONObject column(int index, String name, String dataType) {
        JSONObject column = new JSONObject();
        column.put("dataindex", index);
        column.put("columnname", name);
        column.put("datatype", dataType);
        if ("numeric".equals(dataType)) {
            JSONObject numeric = new JSONObject();
            numeric.put("format", new JSONObject());
            column.put("numeric", numeric);
        }
        return column;
    }

    /** An axis of the chart: {"label": {"text": label}}. */
    private static JSONObject axis(String label) {
        JSONObject text = new JSONObject();
        text.put("text", label);
        JSONObject axis = new JSONObject();
        axis.put("label", text);
        return axis;
    }
}
