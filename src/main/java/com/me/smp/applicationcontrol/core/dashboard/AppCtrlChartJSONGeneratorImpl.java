/*
 * Builds the chart JSON for the application-control dashboard. It takes the generic chart,
 * metadata and series JSON from the parent generator and adjusts it for each graph type and chart
 * name. initialiseZohoChartJSONGenerator has to run first: it lets the parent set up its state,
 * then creates the data producer that constructSeriesData uses for product bar, dial and heatmap
 * charts. constructChartData and constructMetaData edit the nested objects returned by the parent
 * in place, so they rely on the keys the parent puts there. Bar charts named top_verified_products
 * or top_unverified_products get their own layout, metadata columns and series in all three
 * builders.
 */
package com.me.smp.applicationcontrol.core.dashboard;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.SyMLogger;
import com.me.devicemanagement.framework.webclient.zohoCharts.ZohoChartJSONGeneratorImpl;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AppCtrlChartJSONGeneratorImpl extends ZohoChartJSONGeneratorImpl {

    private static String sourceClass = AppCtrlChartJSONGeneratorImpl.class.getName();
    private static Logger logger = Logger.getLogger(sourceClass);
    /**
     * Producer created by reflection during initialisation. It stays null if that step throws,
     * because the exception is only logged.
     */
    protected AppCtrlGraphDataProducerImpl appCtrlGraphDataProducer;

    @Override
    public void initialiseZohoChartJSONGenerator(Properties chartProps) {
        try {
            super.initialiseZohoChartJSONGenerator(chartProps);
            // Reflection needs a public no-argument constructor on the class named by
            // generatorClass. The cast needs that class to be AppCtrlGraphDataProducerImpl or a
            // subclass; otherwise the ClassCastException is logged and the field stays unset.
            appCtrlGraphDataProducer = (AppCtrlGraphDataProducerImpl) Class.forName(generatorClass).newInstance();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in AppCtrlChartJSONGeneratorImpl-initialiseZohoChartJSONGenerator", e);
        }
    }

    @Override
    public JSONObject constructChartData() {
        String sourceMethod = "constructChartData";
        // Starts from the parent's full chart JSON and edits its nested "chart" object in place.
        // The branches below expect "chart", "axes", "yaxis", "xaxis" and "seriesdata" to be
        // present in that output, or they throw.
        JSONObject chartData = super.constructChartData();

        JSONObject chartObj = (JSONObject) chartData.get("chart");
        // Click and double-click handler names shared by every branch below, each of which
        // attaches them to its plot object. Only the product bar branch also adds an init handler.
        JSONObject eventObj = new JSONObject();
        eventObj.put("click", "redirectToURL");
        eventObj.put("doubleclick", "redirectToURL");

        // Graph type and chart name are both compared ignoring case. The same test appears in
        // constructMetaData and constructSeriesData, so the three builders agree on which charts
        // get the product bar treatment.
        if ((this.graphType.equalsIgnoreCase("bar") && ((this.chartName.equalsIgnoreCase("top_verified_products")) || (this.chartName.equalsIgnoreCase("top_unverified_products"))))) {
            JSONObject plotObj = new JSONObject();
            JSONObject plotOptionObj = new JSONObject();
            JSONObject barObj = new JSONObject();
            eventObj.put("init", "TickAlignLeft");
            plotObj.put("events", eventObj);
            JSONObject seriesData = (JSONObject) chartData.get("seriesdata");
            JSONArray seriesChartData = (JSONArray) seriesData.get("chartdata");
            // An empty chartdata array is left without colour, so the no-data handler can be
            // shown. Only the first series is recoloured.
            if (!seriesChartData.isEmpty()) {
                JSONObject colorData = (JSONObject) seriesChartData.get(0);
                // A name reaching this line is either top_verified_products or
                // top_unverified_products, so the verified chart gets the first colour and the
                // unverified chart the second.
                colorData.put("color", this.chartName.equalsIgnoreCase("top_verified_products") ? "#00c6e4" : "#EFC449");
            }

            // Bar plot options: a capped band width, and a data label fixed above each bar whose
            // template reads index 3. That is the same data index constructMetaData gives the
            // column it marks with a % suffix.
            barObj.put("maxBandWidth", 7);

            JSONObject dataLabelFixedTopObj = new JSONObject();
            dataLabelFixedTopObj.put("fontSize", 10);
            dataLabelFixedTopObj.put("show", true);
            dataLabelFixedTopObj.put("labelPos", "fixedTop");
            dataLabelFixedTopObj.put("padding", 10);
            dataLabelFixedTopObj.put("showAs", "{{val(3)}}");
            barObj.put("datalabels", dataLabelFixedTopObj);

            JSONObject levelMarker = new JSONObject();
            levelMarker.put("enabled", true);
            // The level marker reads data index 2, the column constructMetaData adds under the
            // total label.
            levelMarker.put("dataindex", 2);
            JSONObject border = new JSONObject();
            border.put("show", true);
            border.put("radius", 4);

            barObj.put("border", border);
            barObj.put("levelMarker", levelMarker);

            plotOptionObj.put("bar", barObj);
            plotObj.put("plotoptions", plotOptionObj);

            // Rotates the axes, hides the first y axis, reverses the x axis and hides its line and
            // labels. This needs the parent to have produced an "xaxis" object holding a "label"
            // object, and a non-empty "yaxis" array.
            JSONObject axesObj = (JSONObject) chartObj.get("axes");
            axesObj.put("rotated", true);
            JSONArray yAxisArray = (JSONArray) axesObj.get("yaxis");
            JSONObject showObject = (JSONObject) yAxisArray.get(0);
            showObject.put("show", false);
            JSONObject xAxisObj = (JSONObject) axesObj.get("xaxis");
            xAxisObj.put("reversed", true);
            JSONObject axisLineObj = new JSONObject();
            axisLineObj.put("show", false);
            xAxisObj.put("axisline", axisLineObj);
            JSONObject xAxisLabelObj = (JSONObject) xAxisObj.get("label");
            xAxisLabelObj.put("show", false);

            JSONObject dataLabels = new JSONObject();
            JSONObject boundBox = new JSONObject();
            boundBox.put("show", true);
            // The bound box uses one colour for both stroke and fill, chosen by chart name in the
            // same way as the series colour above.
            String boundBoxColor = this.chartName.equalsIgnoreCase("top_verified_products") ? "#dcf9fb" : "#f9e8b9";
            boundBox.put("strokeColor", boundBoxColor);
            boundBox.put("fillColor", boundBoxColor);
            boundBox.put("padding", 7);
            boundBox.put("radius", 5);
            dataLabels.put("boundBox", boundBox);
            plotObj.put("datalabels", dataLabels);

            chartObj.put("plot", plotObj);

        } else if (this.graphType.equalsIgnoreCase("pie") || (this.graphType.equalsIgnoreCase("bar"))) {
            JSONObject plotObj = new JSONObject();
            JSONObject plotOptionObj = new JSONObject();
            JSONObject pieInnerLabelObj = new JSONObject();
            JSONObject dataLabelObj = new JSONObject();
            JSONObject pieObj = new JSONObject();

            // Property keys are looked up exactly as spelled here, including their capitalisation.
            // A key missing from zohoChartProps leaves a null value in the JSON.
            pieInnerLabelObj.put("show", zohoChartProps.get("plotPieInnerLableShow"));
            pieInnerLabelObj.put("showAs", zohoChartProps.get("plotPieInnerLableShowAs"));
            pieInnerLabelObj.put("fontSize", zohoChartProps.get("plotPieInnerLableFont"));

            dataLabelObj.put("type", zohoChartProps.get("plotPieDataLableType"));
            dataLabelObj.put("innerLabel", pieInnerLabelObj);
            dataLabelObj.put("showAs", zohoChartProps.get("plotPieDataLableShowAs"));
            dataLabelObj.put("show", zohoChartProps.get("plotPieDataLableShow"));
            dataLabelObj.put("fontSize", zohoChartProps.get("plotPieDataLableFont"));

            pieObj.put("datalabels", dataLabelObj);
            pieObj.put("maxRadius", zohoChartProps.get("plotPieMaxRadius"));
            pieObj.put("innerRadius", zohoChartProps.get("PlotPieInnerRadius"));

            plotOptionObj.put("pie", pieObj);
            plotObj.put("plotoptions", plotOptionObj);
            plotObj.put("events", eventObj);
            chartObj.put("plot", plotObj);

            // Pie charts also go through this step, so the parent's output needs an "axes" object
            // with a non-empty "yaxis" array for them too.
            JSONObject axesObj = (JSONObject) chartObj.get("axes");
            JSONArray yAxisArray = (JSONArray) axesObj.get("yaxis");
            JSONObject yAxisLineObj = (JSONObject) yAxisArray.get(0);
            JSONObject axisLineObj = new JSONObject();
            axisLineObj.put("show", false);
            yAxisLineObj.put("axisline", axisLineObj);
        } else if (this.graphType.equalsIgnoreCase("area")) {

            JSONObject areaObj = new JSONObject();
            JSONObject areaMarkerObj = new JSONObject();
            JSONObject plotObj = new JSONObject();
            JSONObject plotOptionObj = new JSONObject();

            // Area fill, stroke and marker settings all come from the chart properties under the
            // keys shown.
            areaObj.put("fillOpacity", zohoChartProps.get("plotAreaFillOpacity"));
            areaObj.put("strokeWidth", zohoChartProps.get("plotAreaStrokeWidth"));

            areaMarkerObj.put("enabled", zohoChartProps.get("plotAreaMarkerEnabled"));
            areaMarkerObj.put("size", zohoChartProps.get("plotAreaMarkerSize"));
            areaMarkerObj.put("innerStrokeWidth", zohoChartProps.get("plotAreaMarkerInnerStrokeWidth"));
            areaMarkerObj.put("outerFillColor", zohoChartProps.get("plotAreaMarkerOuterFillColor"));
            areaMarkerObj.put("outerStrokeOpacity", zohoChartProps.get("plotAreaMarkerOuterStrokeOpacity"));

            areaObj.put("marker", areaMarkerObj);
            plotOptionObj.put("area", areaObj);
            plotObj.put("plotoptions", plotOptionObj);
            plotObj.put("events", eventObj);
            chartObj.put("plot", plotObj);
            // Adds a fixed colour to the parent's colourArray each time an area chart is built on
            // this instance.
            colourArray.add("#2DAFEC");
        }

        // chartObj is the same object read from chartData, so this put keeps the same value under
        // the same key. The legend comes from the overridden constructLegendJSON, and the no-data
        // handler's text and font size come from the chart properties.
        chartData.put("chart", chartObj);
        chartData.put("legend", constructLegendJSON(this.chartName));
        JSONObject noDataHandler = new JSONObject();
        noDataHandler.put("text", zohoChartProps.get("nodataHandlerText"));
        noDataHandler.put("fontSize", zohoChartProps.get("nodataHandlerFontSize"));
        chartData.put("noDataHandler", noDataHandler);
        return chartData;
    }

    /**
     * Builds a notes configuration with an enabled flag and a single chartValues entry. Its x, y,
     * type and htmlEl values are read from the chart properties.
     */
    public JSONObject getNotesJSONObject() {
        JSONObject notesJSON = new JSONObject();

        notesJSON.put("enabled", zohoChartProps.get("NotesEnabled"));

        JSONObject chartValues = new JSONObject();
        chartValues.put("x", zohoChartProps.get("NotesXPosFn"));
        chartValues.put("y", zohoChartProps.get("NotesYPosFn"));
        chartValues.put("type", zohoChartProps.get("NotesType"));
        chartValues.put("htmlEl", zohoChartProps.get("NotesHTMLFn"));

        JSONArray chartValueArr = new JSONArray();
        chartValueArr.add(chartValues);
        notesJSON.put("chartValues", chartValueArr);

        return notesJSON;
    }


    /**
     * Builds heatmap and area metadata from scratch, and adjusts the parent's metadata for the two
     * product bar charts. Any other graph type, or an exception in one of these branches, falls
     * through to the parent's metadata at the end.
     */
    @Override
    public JSONObject constructMetaData(String xAxisLabel, String yAxisLabel) {
        String sourceMethod = "constructMetaData";

        SyMLogger.info(logger, sourceClass, sourceMethod, "In AppCtrlChartJSONGeneratorImpl-constructMetaData");

        try {
            // Heatmap columns are data index 0 for x, 1 for y, 2 for colour, 3 for label and 4 for
            // link, all ordinal. The axes map points at them and shows columns 0 and 1 in the
            // tooltip.
            if (graphType.equalsIgnoreCase("heatmap")) {
                JSONObject metaData = new JSONObject();
                JSONArray columns = new JSONArray();
                JSONObject xAxisColumn = new JSONObject();
                JSONObject yAxisColumn = new JSONObject();
                JSONObject clrAxisColumn = new JSONObject();
                JSONObject labelAxisColumn = new JSONObject();
                JSONObject linkAxisColumn = new JSONObject();

                JSONObject axes = new JSONObject();
                JSONArray yAxesIndex = new JSONArray();
                JSONArray xAxesIndex = new JSONArray();
                JSONArray yAxesIndex2 = new JSONArray();
                JSONArray clrIndex = new JSONArray();
                JSONArray labelIndex = new JSONArray();
                JSONArray toolTip = new JSONArray();

                // The y mapping is a nested array, [[1]], while the x mapping is flat, [0].
                yAxesIndex2.add(1);
                yAxesIndex.add(yAxesIndex2);

                xAxesIndex.add(0);

                clrIndex.add(2);

                labelIndex.add(3);

                toolTip.add(0);
                toolTip.add(1);

                axes.put("x", xAxesIndex);
                axes.put("y", yAxesIndex);
                axes.put("clr", clrIndex);
                axes.put("label", labelIndex);
                axes.put("tooltip", toolTip);

                // XML_NAME is written into the shared parameterMap before the parent's
                // graphDataProducer is asked for this chart's properties, and the entry stays in
                // the map afterwards. The x and y label values are treated as message keys and
                // translated with I18N.getMsg.
                this.parameterMap.put("XML_NAME", this.xmlFileName);
                HashMap<String, String> chartProps = graphDataProducer.getChartProps(this.chartName, this.parameterMap);
                String xAxisLabelName = I18N.getMsg(chartProps.get("xaxislabel"));
                String yAxisLabelName = I18N.getMsg(chartProps.get("yaxislabel"));

                xAxisColumn.put("dataindex", 0);
                xAxisColumn.put("columnname", xAxisLabelName);
                xAxisColumn.put("datatype", "ordinal");

                yAxisColumn.put("dataindex", 1);
                yAxisColumn.put("columnname", yAxisLabelName);
                yAxisColumn.put("datatype", "ordinal");

                clrAxisColumn.put("dataindex", 2);
                clrAxisColumn.put("columnname", "clrAxis");
                clrAxisColumn.put("datatype", "ordinal");

                labelAxisColumn.put("dataindex", 3);
                labelAxisColumn.put("columnname", "labelAxis");
                labelAxisColumn.put("datatype", "ordinal");

                linkAxisColumn.put("dataindex", 4);
                linkAxisColumn.put("columnname", "linkAxis");
                linkAxisColumn.put("datatype", "ordinal");

                columns.add(xAxisColumn);
                columns.add(yAxisColumn);
                columns.add(clrAxisColumn);
                columns.add(labelAxisColumn);
                columns.add(linkAxisColumn);

                metaData.put("columns", columns);
                metaData.put("axes", axes);

                SyMLogger.info(logger, sourceClass, sourceMethod, "End of ZohoChartJSONGeneratorImpl-constructMetaData for heatmap" + metaData);
                return metaData;

            } else if (graphType.equalsIgnoreCase("area")) {

                JSONObject metaData = new JSONObject();
                JSONArray columns = new JSONArray();

                JSONObject axes = new JSONObject();
                JSONArray yAxesIndex = new JSONArray();
                JSONArray xAxesIndex = new JSONArray();
                JSONArray yAxesIndex2 = new JSONArray();
                JSONArray toolTip = new JSONArray();

                JSONObject xAxisColumn= new JSONObject();
                JSONObject yAxisColumn = new JSONObject();
                JSONObject timeXAxisColumn = new JSONObject();

                yAxesIndex2.add(1);
                yAxesIndex.add(yAxesIndex2);
                xAxesIndex.add(0);

                toolTip.add(0);
                toolTip.add(1);

                axes.put("x", xAxesIndex);
                axes.put("y", yAxesIndex);
                axes.put("tooltip", toolTip);

                this.parameterMap.put("XML_NAME", this.xmlFileName);
                HashMap<String, String> chartProps = graphDataProducer.getChartProps(this.chartName, this.parameterMap);

                String xAxisLabelName = I18N.getMsg(chartProps.get("xaxislabel"));
                String yAxisLabelName = I18N.getMsg(chartProps.get("yaxislabel"));

                xAxisColumn.put("dataindex", 0);
                xAxisColumn.put("columnname", xAxisLabelName);
                xAxisColumn.put("datatype", "time");

                yAxisColumn.put("dataindex", 1);
                yAxisColumn.put("columnname", yAxisLabelName);
                yAxisColumn.put("datatype", "numeric");

                JSONObject format = new JSONObject();
                format.put("specifier", "dd MMM'YY");

                // The x values are parsed with the input format and reduced with the ABSDAY
                // subfunction. They are then displayed with the specifier set in the format object
                // above.
                timeXAxisColumn.put("inputformat", "dd MMM YYYY");
                timeXAxisColumn.put("subfunction", "ABSDAY");
                timeXAxisColumn.put("format", format);

                xAxisColumn.put("time", timeXAxisColumn);

                columns.add(xAxisColumn);
                columns.add(yAxisColumn);

                metaData.put("columns", columns);
                metaData.put("axes", axes);

                SyMLogger.info(logger, sourceClass, sourceMethod, "End of ZohoChartJSONGeneratorImpl-constructMetaData for area" + metaData);
                return metaData;
            } else if (this.graphType.equalsIgnoreCase("bar") && ((this.chartName.equalsIgnoreCase("top_verified_products")) || (this.chartName.equalsIgnoreCase("top_unverified_products")))) {
                // Starts from the parent's metadata and reworks the column at index 1. That column
                // must carry a numeric.format object; if it does not, the cast or lookup fails and
                // the catch falls back to a fresh parent result.
                JSONObject metaData = super.constructMetaData(xAxisLabel, yAxisLabel);
                JSONArray columns = (JSONArray) metaData.get("columns");

                JSONObject resCol = (JSONObject) columns.get(1);
                resCol.put("dataindex", 3);
                JSONObject numericObj = (JSONObject) resCol.get("numeric");
                JSONObject formatObj = (JSONObject) numericObj.get("format");
                formatObj.put("suffix", "%");

                this.parameterMap.put("XML_NAME", this.xmlFileName);
                // Total and percentage column names come from message keys in this chart's
                // properties, fetched the same way as the heatmap labels.
                HashMap<String, String> chartProps = graphDataProducer.getChartProps(this.chartName, this.parameterMap);
                String totalLabelName = I18N.getMsg(chartProps.get("totallabel"));
                String percentageLabel = I18N.getMsg(chartProps.get("percentagelabel"));

                JSONObject totalPercentage = new JSONObject();
                JSONObject percentageValue = new JSONObject();

                totalPercentage.put("dataindex", 2);
                totalPercentage.put("columnname", totalLabelName);

                percentageValue.put("dataindex", 1);
                percentageValue.put("columnname", percentageLabel);

                // The edited column is moved to the end, followed by total at data index 2 and
                // percentage at data index 1. For example, parent columns [A, B] become [A, B with
                // data index 3 and a % suffix, total, percentage].
                columns.remove(1);
                columns.add(resCol);
                columns.add(totalPercentage);
                columns.add(percentageValue);

                return metaData;
            }
        } catch (Exception e) {
            SyMLogger.error(logger, sourceClass, sourceMethod, "Exception in ZohoChartJSONGeneratorImpl-constructMetaData", e);
        }
        // Any other graph type ends here. After an exception in a branch above, partial edits are
        // discarded, because the parent builds its metadata again.
        return super.constructMetaData(xAxisLabel, yAxisLabel);
    }

    @Override
    public JSONObject constructCanvasData() {
        // Returns the parent's canvas JSON unchanged.
        JSONObject canvasData = super.constructCanvasData();
        return canvasData;
    }

    @Override
    public JSONObject constructLegendJSON(String chartName) {
        // Turns the legend off on every chart by overwriting the parent's enabled flag. The value
        // is stored as the string "false", not a boolean.
        JSONObject legendObj = super.constructLegendJSON(chartName);
        legendObj.put("enabled", "false");
        return legendObj;
    }
    @Override
    public JSONObject constructSeriesData() {

        // Product bar, dial and heatmap charts read chartdata from the reflectively created
        // producer; all other types use the parent's series. If that producer throws, including
        // when it was never created, the error is logged and chartdata becomes an empty array.
        String sourceMethod = "constructSeriesData";
        SyMLogger.info(logger, sourceClass, sourceMethod, "In AppCtrlChartJSONGeneratorImpl-constructSeriesData");

        if (this.graphType.equalsIgnoreCase("bar") && ((this.chartName.equalsIgnoreCase("top_verified_products")) || (this.chartName.equalsIgnoreCase("top_unverified_products")))) {
            JSONObject seriesData = new JSONObject();
            JSONArray chartData = new JSONArray();
            try {
                // The producer receives the chart name and the shared parameterMap, which may
                // already hold the XML_NAME entry added by constructMetaData.
                chartData = this.appCtrlGraphDataProducer.getGraphDataForHorizontalBarChart(this.chartName, this.parameterMap);
            } catch (Exception ex) {
                chartData = new JSONArray();
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while constructing SMP chart series data for area type", ex);
            }
            seriesData.put("chartdata", chartData);
            return seriesData;

        } else if (this.graphType.equalsIgnoreCase("dial")) {
            JSONObject seriesData = new JSONObject();
            JSONArray chartData = new JSONArray();
            try {
                chartData = this.appCtrlGraphDataProducer.getGraphDataForDialMap(this.chartName, this.parameterMap);
            } catch (Exception ex) {
                chartData = new JSONArray();
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while constructing SMP chart series data for area type", ex);
            }
            seriesData.put("chartdata", chartData);
            return seriesData;

        } else if (this.graphType.equalsIgnoreCase("heatmap")) {

            JSONObject seriesData = new JSONObject();
            JSONArray chartData = new JSONArray();

            try {
                chartData = this.appCtrlGraphDataProducer.getGraphDataForHeatMap(this.chartName, this.parameterMap);
            } catch (Exception ex) {
                chartData = new JSONArray();
                SyMLogger.error(logger, sourceClass, sourceMethod, "Exception while constructing SMP chart series data for heatmap", ex);
            }

            seriesData.put("chartdata", chartData);
            return seriesData;
        }
        return super.constructSeriesData();
    }
}
