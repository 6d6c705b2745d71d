/*
 * Builds a user session, gives it a service URL, a state, user types and commissions, and prints
 * its one-line and map forms. It then fills a chart request, passes it on as a plain
 * ProtocolMessage, and prints what the ChartRequest copy constructor took from it. The session
 * setters run before encodeToMap because the map encoding throws on some unset fields.
 */
import com.dalralix.dds2.auth.UserSession;
import com.dalralix.dds2.auth.UserSession.Service;
import com.dalralix.dds2.auth.UserSession.SessionState;
import com.dalralix.dds2.auth.UserSession.UserType;
import com.dalralix.transport.common.msg.ProtocolMessage;
import com.dalralix.transport.common.msg.monitor.ChartRequest;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;

// Shows a user session and a chart request in use; run after a build (see README.md).
public class Example
{
    public static void main(String[] args)
    {
        // The fourth argument, 7L, is the wlID, and encodeToMap throws NullPointerException
        // without it.
        UserSession session = new UserSession("42", "jdoe 42", "jdoe", 7L, "sid-1", "5f4dcc3b");
        session.setApiUrl(Service.MINA_API, "mina://localhost:7001");
        // The map encoding also throws when the session state is null, so the state is set before
        // printing.
        session.setSessionState(SessionState.ONLINE);
        session.setUserTypes(EnumSet.of(UserType.REGULAR));
        session.addUserType(UserType.GLOBAL);
        // Each set has to be supplied before anything is added to it, because the add methods
        // throw NullPointerException on a session that was given no set.
        session.setAdditionalUserTypes(new HashSet<Integer>());
        session.addAditionalUserType(UserType.COMM_TYPE_FEED.value);
        // encodeToMap also needs a signal producer id and feed commissions
        session.setSignalProducerId(0L);
        session.setFeedCommisions(new HashMap<String, BigDecimal>());
        System.out.println(session.toOneLineString());
        System.out.println(session.encodeToMap());

        ChartRequest request = new ChartRequest();
        request.setChartType("candles");
        request.setInstrument("EUR/USD");
        request.setSide("BID");
        request.setStep(new BigDecimal("0.0001"));
        request.setFromDate(new Date(0L));
        request.setToDate(new Date());
        request.setSources(Arrays.asList("feedA", "feedB"));

        // Passing the request on as its base type shows that the copy constructor accepts any
        // message and reads only the chart keys from it.
        ProtocolMessage received = request;
        ChartRequest copy = new ChartRequest(received);
        // On the copy, the type field is ChartRequest.TYPE whatever type the source message
        // carried.
        System.out.println("type=" + copy.getString("type")
                + " chartType=" + copy.getChartType()
                + " instrument=" + copy.getInstrument()
                + " side=" + copy.getSide()
                + " step=" + copy.getStep()
                + " from=" + copy.getFromDate()
                + " to=" + copy.getToDate()
                + " sources=" + copy.getSources());
    }
}
