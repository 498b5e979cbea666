/*
 * Stand-in for the stream library's sink type (not the real library): only named as a field type.
 */
package vendor.stream.common.core;

public interface ChannelSink {
}
