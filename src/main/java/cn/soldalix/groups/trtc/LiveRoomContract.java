package cn.soldalix.groups.trtc;

/**
 * The live room's contract as the older live screens name it.
 */
public interface LiveRoomContract {

    /**
     * The same events as {@link cn.soldalix.groups.trtc.listener.ConnectionConfig}.
     */
    interface ConnectionConfig<T> extends cn.soldalix.groups.trtc.listener.ConnectionConfig<T> {
    }
}
