/*
 * Builds user-facing link status titles and messages. It picks remote-specific string resources
 * when the channel is REMOTE_UDP and generic ones for any other channel. remoteStatus combines
 * these helpers for a LinkMonitor state.
 */
package com.quamevan.hhc;

import android.content.Context;

import com.quamevan.dd.link.LinkFault;
import com.quamevan.dd.link.LinkFaultKind;

final class LinkFaultNotice {
    private LinkFaultNotice() {
    }

    static String title(Context context, LinkChannel channel) {
        return context.getString(channel == LinkChannel.REMOTE_UDP
                ? R.string.link_remote_status_title : R.string.link_status_title);
    }

    static String message(Context context, LinkChannel channel, LinkFault fault) {
        if (channel == LinkChannel.REMOTE_UDP) {
            // A null fault is treated as UNKNOWN, which falls through to the generic remote-lost
            // text.
            LinkFaultKind kind = fault == null ? LinkFaultKind.UNKNOWN : fault.getKind();
            switch (kind) {
                case PEER_DISCONNECTED:
                    return context.getString(R.string.link_remote_peer_disconnected);
                case UNAVAILABLE:
                    return context.getString(R.string.link_remote_unavailable);
                case TIMEOUT:
                    return context.getString(R.string.link_remote_timeout);
                // All four connection-setup failures share one message.
                case DNS_FAILURE:
                case HANDSHAKE_FAILURE:
                case CONNECT_FAILURE:
                case SOCKET_ERROR:
                    return context.getString(R.string.link_remote_connect_failed);
                default:
                    return context.getString(R.string.link_remote_lost_generic);
            }
        }
        // Other channels ignore the fault and show the lost text and a hint on two lines.
        return context.getString(R.string.link_state_lost) + "\n" + context.getString(R.string.link_lost_hint);
    }

    static String degraded(Context context, LinkChannel channel) {
        return context.getString(channel == LinkChannel.REMOTE_UDP
                ? R.string.link_remote_degraded : R.string.link_state_degraded);
    }

    static String remoteStatus(Context context, LinkMonitor.State state, LinkFault fault) {
        // OK and DEGRADED have their own texts; any other state is treated as a fault and passed
        // to message as the remote channel.
        if (state == LinkMonitor.State.OK) {
            return context.getString(R.string.link_remote_status_ok);
        }
        if (state == LinkMonitor.State.DEGRADED) {
            return degraded(context, LinkChannel.REMOTE_UDP);
        }
        return message(context, LinkChannel.REMOTE_UDP, fault);
    }
}
