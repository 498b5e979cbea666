/*
 * Stand-in for the channel library's channel info (not the real library): the channel name and
 * the other values packaging wrote beside it.
 */
package vendor.channel.common.core;

import java.util.Map;

public class ChannelInfo {
    private final String channel;
    private final Map<String, String> extraInfo;

    public ChannelInfo(String channel, Map<String, String> extraInfo) {
        this.channel = channel;
        this.extraInfo = extraInfo;
    }

    public String getChannel() {
        return channel;
    }

    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    @Override
    public String toString() {
        return "ChannelInfo{channel='" + channel + "', extraInfo=" + extraInfo + "}";
    }
}
