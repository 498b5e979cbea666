/*
 * Stand-in for the SDK's log report server: api/v1/sdk/log_report_comp decodes the posted
 * SDKReportLogCgiReqComp, keeps its records (received) and answers SDKReportLogCgiResponseComp with the
 * upload settings (log level 4, 30 records a batch, every 5 s); a report without records gets a non-zero
 * code, a body that is no report gets 400.
 */
package stubserver;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.sun.net.httpserver.HttpExchange;
import com.tencent.klevin.protocol.logreport.nano.Logreport;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogEndpoints {
    static final int CODE_NO_RECORDS = 2001;

    /** The records of every report received, in order. */
    public static final List<Logreport.MsgItem> received = new CopyOnWriteArrayList<>();

    static void register(StubServer server) {
        server.handle("/api/v1/sdk/log_report_comp", new StubServer.Endpoint() {
            @Override
            public void handle(HttpExchange exchange, StubServer.Hit hit) throws IOException {
                Logreport.SDKReportLogCgiReqComp request;
                try {
                    request = Logreport.SDKReportLogCgiReqComp.parseFrom(hit.body);
                } catch (InvalidProtocolBufferNanoException e) {
                    StubServer.send(exchange, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                    return;
                }
                Logreport.SDKReportLogCgiResponseComp response = new Logreport.SDKReportLogCgiResponseComp();
                if (request.msg == null || request.msg.length == 0) {
                    response.code = CODE_NO_RECORDS;
                    response.msg = "no records";
                } else {
                    received.addAll(Arrays.asList(request.msg));
                    response.logLevel = 4;
                    response.uploadNum = 30;
                    response.intervalTime = 5;
                }
                StubServer.send(exchange, 200, "application/x-protobuf", MessageNano.toByteArray(response));
            }
        });
    }
}
