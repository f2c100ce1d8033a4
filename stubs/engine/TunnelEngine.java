// Stand-in for the tunnel engines (OpenVPN core, SSH, DNS tunnel, Hysteria, V2Ray core), native code that
// can't be had here. Given a connected socket and the profile text or account, it sends that text, then
// runs until stopped or closed, counting the bytes that cross the socket, and tells its owner when it ends.
package engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TunnelEngine extends Thread {
    public interface Owner {
        void onTraffic(long received, long sent);

        void onEnd(String why);
    }

    private final Socket socket;
    private final String hello;
    private final Owner owner;

    public TunnelEngine(Socket socket, String hello, Owner owner) {
        this.socket = socket;
        this.hello = hello;
        this.owner = owner;
    }

    @Override
    public void run() {
        String why = "closed by the server";
        try {
            OutputStream out = socket.getOutputStream();
            byte[] bytes = hello.getBytes(StandardCharsets.UTF_8);
            out.write(bytes);
            out.flush();
            owner.onTraffic(0, bytes.length);
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) owner.onTraffic(n, 0);
        } catch (IOException e) {
            why = socket.isClosed() ? "stopped" : e.getMessage();
        }
        close();
        owner.onEnd(why);
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
