/*
 * Tests ChartRequest as a ProtocolMessage whose chart values are stored as string fields. A new
 * request already carries ChartRequest.TYPE as its type, and each setter and getter round trip
 * goes through the string form. Sources are joined with commas under "src" and split again on
 * read. The copy constructor takes only the chart keys from any message.
 */
package com.dalralix.transport.common.msg.monitor;

import com.dalralix.transport.common.msg.ProtocolMessage;
import org.junit.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.*;

public class ChartRequestTest {

    @Test
    public void buildsFieldByField() {
        ChartRequest request = new ChartRequest();
        // Unset keys read back as null, so step and from are null before they are set.
        assertEquals(ChartRequest.TYPE, request.getString("type"));
        assertNull(request.getStep());
        assertNull(request.getFromDate());

        request.setChartType("candles");
        request.setInstrument("EUR/USD");
        request.setSide("BID");
        // The scale is part of the stored string "0.50", and BigDecimal.equals compares scale, so
        // reading back 0.5 would fail here.
        request.setStep(new BigDecimal("0.50"));
        // Dates are stored as epoch milliseconds, so Date(1000L) comes back equal.
        request.setFromDate(new Date(1000L));
        request.setToDate(new Date(2000L));

        assertEquals("candles", request.getChartType());
        assertEquals("EUR/USD", request.getInstrument());
        assertEquals("BID", request.getSide());
        assertEquals(new BigDecimal("0.50"), request.getStep());
        assertEquals(new Date(1000L), request.getFromDate());
        assertEquals(new Date(2000L), request.getToDate());
    }

    @Test
    public void sourcesAreJoinedAndSplit() {
        ChartRequest request = new ChartRequest();
        // With no "src" key the getter returns null, not an empty list.
        assertNull(request.getSources());

        request.setSources(Arrays.asList("A", "B"));
        assertEquals("A,B", request.getString("src"));
        assertEquals(Arrays.asList("A", "B"), request.getSources());

        request.setSources(Collections.<String>emptyList());
        // An empty list reads back as an empty list, not as a list holding one blank string.
        assertEquals(Collections.emptyList(), request.getSources());

        // Spaces after the commas are dropped on read, so "A, B" gives A and B.
        request.put("src", "A, B");
        assertEquals(Arrays.asList("A", "B"), request.getSources());
    }

    @Test
    public void copiesOnlyTheChartFieldsOfAnyMessage() {
        ProtocolMessage received = new ProtocolMessage();
        received.setType("other");
        received.put("chart_type", "line");
        received.put("instr", "USD/JPY");
        received.put("side", "ASK");
        // The raw keys chart_type, instr, side, step, from, to and src are the ones the copy
        // constructor reads. The exponent form "1.5E+3" survives as the string of the BigDecimal.
        received.put("step", new BigDecimal("1.5E+3"));
        received.putDate("from", new Date(3000L));
        received.putDate("to", new Date(4000L));
        received.put("src", "X,Y");
        // Neither "extra" nor the source type "other" reaches the copy.
        received.put("extra", "kept out");

        ChartRequest copy = new ChartRequest(received);

        assertEquals(ChartRequest.TYPE, copy.getString("type"));
        assertEquals("line", copy.getChartType());
        assertEquals("USD/JPY", copy.getInstrument());
        assertEquals("ASK", copy.getSide());
        assertEquals(new BigDecimal("1.5E+3"), copy.getStep());
        assertEquals(new Date(3000L), copy.getFromDate());
        assertEquals(new Date(4000L), copy.getToDate());
        assertEquals(Arrays.asList("X", "Y"), copy.getSources());
        assertNull(copy.getString("extra"));
    }
}
