package com.quamevan.hhc;

import org.json.JSONObject;

/**
 * Remote assist events:
 *   MasterConnectRequest - request to connect to the given master id
 *   RemoteAssistMsg      - generic control message
 */
public class RemoteAssistEvent {
    /**
     * Only classes in this package can create it.
     */
    public static class MasterConnectRequest {
        public final String masterId;
        MasterConnectRequest(String masterId) { this.masterId = masterId; }
    }

    public static class RemoteAssistMsg {
        public final JSONObject jmsg;
        public RemoteAssistMsg(JSONObject jmsg) { this.jmsg = jmsg; }
    }
}
