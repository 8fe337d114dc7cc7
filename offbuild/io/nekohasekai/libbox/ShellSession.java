/*
 * Contract for a shell session: master descriptor, exit wait, signals, resizing, closing.
 */
package io.nekohasekai.libbox;

public interface ShellSession {
    int masterFD();
    int waitExit() throws Exception;
    void signal(int signal) throws Exception;
    void resize(int columns, int rows) throws Exception;
    void close() throws Exception;
}
