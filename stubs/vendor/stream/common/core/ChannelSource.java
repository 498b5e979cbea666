/*
 * Stand-in for the stream library's source type (not the real library): only named as a field type.
 */
package vendor.stream.common.core;

public interface ChannelSource {
}
