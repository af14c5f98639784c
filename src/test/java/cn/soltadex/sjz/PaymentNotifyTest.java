/*
 * Checks that the payment-notify service speaks and notifies payments pushed to it over a
 * WebSocket. Each test starts a new push server on StandIns.WS_PORT and starts
 * PaymentNotifyService through Robolectric, then completes the speech engine's init by hand. The
 * server then pays a worker id, and the test polls the main looper until the spoken phrase and a
 * notification keyed by the order id both appear. The first test starts the service from the
 * intent MainActivity sends after a stored login. The second covers waiting for a login,
 * reconnecting after a close, ignoring non-payment messages and staying closed after destroy.
 */
package cn.soltadex.sjz;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import standin.PaymentPush;
import standin.StandIns;

import static cn.soltadex.sjz.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PaymentNotifyTest {

    /**
     * The server a test drives; a new one is built and started before every test.
     */
    private PaymentPush push;
    /**
     * Kept so the teardown can destroy the service; the second test destroys it itself and sets
     * this to null so it is not destroyed twice.
     */
    private ServiceController<PaymentNotifyService> service;

    @Before
    public void startPush() throws Exception {
        // Clears the ad SDK's static state first, so a MainActivity launched in this test starts
        // the SDK again.
        freshProcess();
        push = new PaymentPush(StandIns.WS_PORT);
        push.start();
    }

    @After
    public void stop() throws Exception {
        // Null when the test never started the service or already destroyed it.
        if (service != null) service.destroy();
        // The server stops after the service, so the service's socket is closed first and the next
        // test can listen on the same port.
        push.stop(1000);
    }

    /** Starts the service as the host does, the engine's onInit included. */
    private PaymentNotifyService startService(Intent intent) {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(PaymentNotifyService.class, intent).create().startCommand(0, 1);
        // Chinese is made available before onInit runs, so the service finds its language when the
        // engine reports ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        // Robolectric does not call a TextToSpeech init listener by itself; the last engine
        // created is the one the service made in onCreate, and the test fires its onInit with
        // SUCCESS.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return service.get();
    }

    /**
     * Checked exceptions become AssertionError so that pay can be used inside waitFor's
     * BooleanSupplier lambdas.
     */
    private int pay(int wid, double amount, int orderid) {
        try {
            return push.pay(wid, amount, orderid);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Notifications are looked up by id, and the service's payment notifications use the order id
     * as that id.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Waits until the payment was spoken and notified. */
    private static void waitForPayment(String spoken, int orderid) {
        // Speaking and notifying are checked together, and only the last spoken text is kept, so
        // the wait is for this exact phrase.
        waitFor(() -> spoken.equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText())
                && notifications().getNotification(orderid) != null);
    }

    @Test
    public void aPaymentForTheLoggedInWorkerIsSpokenAndNotified() {
        // The login is stored before launch, so MainActivity starts the service; uid 1001 is the
        // wid the payments go to.
        storeLogin("sid", 1001, 24);
        MainActivity app = launch(new Intent()).get();
        // Starts the service with the intent MainActivity itself passed to startService.
        PaymentNotifyService s = startService(shadowOf(app).getNextStartedService());
        assertEquals("收款提醒已开启", shadowOf(shadowOf(s).getLastForegroundNotification()).getContentText());

        // The socket connects on another thread, so pay is retried until it returns 1 and a
        // connection took the payment; before that it gives 0.
        waitFor(() -> pay(1001, 12.5, 77) == 1);
        // 12.5 is spoken as 12元5角, while a whole 30 is spoken as 30元 with no 角 part.
        waitForPayment("乐修收款，12元5角", 77);
        assertEquals("订单#77 已到账", shadowOf(notifications().getNotification(77)).getContentText());

        // The connection is already open, so this payment needs no retry.
        pay(1001, 30, 78);
        waitForPayment("乐修收款，30元", 78);
        assertEquals("订单#78 已到账", shadowOf(notifications().getNotification(78)).getContentText());
    }

    @Test
    public void theServiceWaitsForALoginReconnectsAfterACloseAndIgnoresOtherMessages() throws Exception {
        startService(new Intent());
        // Without a stored login, two seconds of looper time pass and a payment to 1002 still
        // reaches no connection.
        idle(2000);
        assertEquals(0, pay(1002, 1, 1));
        storeLogin("sid", 1002, 24);
        // The service must pick up a login stored after it started, with no restart, while the
        // looper runs.
        idle(4000);
        waitFor(() -> pay(1002, 1, 1) == 1);
        waitForPayment("乐修收款，1元", 1);

        // The server closes every socket, and the service has to notice the drop and reconnect.
        for (WebSocket socket : push.getConnections()) socket.close();
        // This waits until payments stop arriving and a delayed task is queued on the main looper,
        // which is the pending reconnect.
        waitFor(() -> pay(1002, 2, 2) == 0
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        // The reconnect is pinned at 3000 ms of looper time: after 2900 ms a payment still reaches
        // nobody, and after 100 ms more one does.
        idle(2900);
        assertEquals(0, pay(1002, 2, 2));
        idle(100);
        waitFor(() -> pay(1002, 2, 2) == 1);
        waitForPayment("乐修收款，2元", 2);

        // A message of another type and a non-JSON text must not crash the service or produce a
        // notification.
        push.broadcast("{\"type\":\"notice\",\"amount\":5,\"orderid\":5}");
        push.broadcast("not json");
        pay(1002, 3, 3);
        // Order 3 is sent after the two broadcasts, so waiting for it also covers their handling;
        // orders 1 to 3 account for three of the four notifications expected, and a notification
        // for either broadcast would raise the count.
        waitForPayment("乐修收款，3元", 3);
        assertNull(notifications().getNotification(5));
        assertEquals(4, notifications().size());

        service.destroy();  // closing its socket must not start a reconnect
        // Cleared so the teardown does not destroy the service a second time.
        service = null;
        // After the close, the service's last queued task must not open a new socket.
        waitFor(() -> push.getConnections().isEmpty()
                && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        // Three seconds of looper time pass the reconnect delay, and the 500 ms real sleep gives a
        // background connect time to finish; pay must still return 0.
        idle(3000);
        Thread.sleep(500);
        assertEquals(0, pay(1002, 4, 4));
    }
}
