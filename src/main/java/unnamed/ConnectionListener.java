/*
 * Callbacks that ServiceClient calls when its binding connects or drops.
 */
package unnamed;

/**
 * 通信服务的连接状态
 */
public interface ConnectionListener {
    void onStarted();

    void onStopped();
}
