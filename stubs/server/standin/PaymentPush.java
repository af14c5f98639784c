/*
 * Stand-in for the payment-push server, which can't be had here: a WebSocket server on 127.0.0.1
 * that takes the app's {"type":"auth","wid":N} and pushes each payment entered for worker N to
 * that worker's open sockets as {"type":"pay","amount":…,"orderid":…}.
 */
package standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PaymentPush extends WebSocketServer {

    private final Map<WebSocket, Integer> workerOf = new ConcurrentHashMap<>();

    public PaymentPush(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Pushes one payment to worker wid's open sockets; answers how many it reached. */
    public int pay(int wid, double amount, int orderid) throws Exception {
        String message = new JSONObject().put("type", "pay").put("amount", amount)
                .put("orderid", orderid).toString();
        int sent = 0;
        for (Map.Entry<WebSocket, Integer> e : workerOf.entrySet()) {
            if (e.getValue() == wid && e.getKey().isOpen()) {
                e.getKey().send(message);
                sent++;
            }
        }
        return sent;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject json = new JSONObject(message);
            if ("auth".equals(json.optString("type")) && json.optInt("wid", 0) > 0) {
                workerOf.put(conn, json.getInt("wid"));
            }
        } catch (Exception e) {
            System.err.println("push: not JSON: " + message);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        workerOf.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("push: " + ex);
    }

    @Override
    public void onStart() {
    }
}
