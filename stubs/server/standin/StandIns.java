/*
 * Starts the stand-ins of stubs/server: the backend on 127.0.0.1:18080 and the payment push on
 * 127.0.0.1:18282 (the app's settings sjz.base_url and sjz.ws_url point there). A line
 * "pay WID AMOUNT ORDERID" on standard input pushes a payment to that worker.
 */
package standin;

import cn.soltadex.sjz.Constants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class StandIns {

    public static final int HTTP_PORT = 18080;
    public static final int WS_PORT = 18282;
    public static final String WORKERS = "stubs/server/workers.csv";

    public static void main(String[] args) throws Exception {
        new Backend(WORKERS, HTTP_PORT, Constants.API_KEY);
        PaymentPush push = new PaymentPush(WS_PORT);
        push.start();
        System.out.println("backend http://127.0.0.1:" + HTTP_PORT + ", payment push ws://127.0.0.1:" + WS_PORT);
        System.out.println("enter: pay WID AMOUNT ORDERID");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 4 && f[0].equals("pay")) {
                int sent = push.pay(Integer.parseInt(f[1]), Double.parseDouble(f[2]), Integer.parseInt(f[3]));
                System.out.println("sent to " + sent + " socket(s)");
            } else if (!line.isBlank()) {
                System.out.println("enter: pay WID AMOUNT ORDERID");
            }
        }
    }
}
