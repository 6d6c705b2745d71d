/*
 * Carries a chart data request as a typed protocol message. Each setter stores a value under a
 * short string key in the inherited key-value store, and each getter reads it back through the
 * base class's typed accessors. The copy constructor rebuilds a request from a generic received
 * message. Sources are held as one comma-joined string and split back into a list on read.
 */
package com.dalralix.transport.common.msg.monitor;

import com.dalralix.transport.common.msg.ProtocolMessage;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class ChartRequest extends ProtocolMessage{

    /**
     * Both constructors set this value as the message type.
     */
    public static final String TYPE = "chartReq";

    private static final String CHART_TYPE = "chart_type";
    private static final String INSTRUMENT = "instr";
    private static final String SIDE = "side";
    private static final String STEP = "step";
    private static final String FROM_DATE = "from";
    private static final String TO_DATE = "to";
    private static final String SOURCES = "src";

    public ChartRequest() {
        setType(TYPE);
    }
    
    /**
     * All seven keys are copied with getString, so step and dates travel in their string form and
     * are parsed again by getStep, getFromDate and getToDate.
     */
    public ChartRequest(ProtocolMessage pm) {
        setType(TYPE);
        put(CHART_TYPE, pm.getString(CHART_TYPE));
        put(INSTRUMENT, pm.getString(INSTRUMENT));
        put(SIDE, pm.getString(SIDE));
        put(STEP, pm.getString(STEP));
        put(FROM_DATE, pm.getString(FROM_DATE));
        put(TO_DATE, pm.getString(TO_DATE));
        put(SOURCES, pm.getString(SOURCES));
    }

    public void setChartType(String chartType) {
        put(ChartRequest.CHART_TYPE, chartType);
    }

    public String getChartType() {
        return getString(ChartRequest.CHART_TYPE);
    }

    public void setInstrument(String instrument) {
        put(ChartRequest.INSTRUMENT, instrument);
    }

    public String getInstrument() {
        return getString(ChartRequest.INSTRUMENT);
    }

    public void setSide(String side) {
        put(ChartRequest.SIDE, side);
    }

    public String getSide() {
        return getString(ChartRequest.SIDE);
    }

    public void setStep(BigDecimal step) {
        put(ChartRequest.STEP, step);
    }

    public BigDecimal getStep() {
        return getBigDecimal(ChartRequest.STEP);
    }

    public Date getFromDate() {
        return getDate(ChartRequest.FROM_DATE);
    }
    
    public void setFromDate(Date date) {
        putDate(ChartRequest.FROM_DATE, date);
    }
    
    public Date getToDate() {
        return getDate(ChartRequest.TO_DATE);
    }
    
    public void setToDate(Date date) {
        putDate(ChartRequest.TO_DATE, date);
    }
    
    /**
     * Example: ["A","B"] builds "A,B," and the trailing comma is cut, storing "A,B". An empty list
     * stores an empty string.
     */
    public void setSources(List<String> instruments) {
        StringBuffer buf= new StringBuffer();
        for (String instrument: instruments) {
            buf.append(instrument).append(",");
        }
        // drop the trailing separator
        if (buf.length() != 0) {
            buf.setLength(buf.length()-1);
        }
        put(SOURCES, buf.toString().trim());
    }

    public List<String> getSources() {
        String instrs= getString(SOURCES);
        // Null only when no sources value is stored; an empty stored string yields an empty list
        // instead.
        if (instrs == null) {
            return null;
        }
        List<String> instrsList= new ArrayList<String>();
        // Commas and spaces both act as separators, so adjacent separators produce no empty
        // entries.
        StringTokenizer st= new StringTokenizer(instrs, ", ");
        while (st.hasMoreTokens()) {
            instrsList.add(st.nextToken());
        }
        return instrsList;
    }
}
