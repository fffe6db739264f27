package com.bradadex;

import com.SendServiceApplication;
import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.bradadex.buffer.Contants;
import com.hxcore.rpcservice.send.SendService;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

import standin.GatewayServer;
import standin.PushServer;
import standin.TairServer;

/**
 * Starts, once per JVM, Kafka, the stand-ins and then the program through its own main, all on free ports.
 */
public final class Harness {

    public static PushServer push;
    public static GatewayServer gateway;
    public static GreenMail mail;
    public static SendService sendService;
    public static int httpPort;

    public static synchronized void start() throws Exception {
        // sendService is set last, so it marks a finished start. A start that throws before that
        // leaves it null, and the next call starts everything again.
        if (sendService != null) {
            return;
        }
        EmbeddedKafkaBroker kafka = new EmbeddedKafkaBroker(1, false, Contants.KAFKATOPIC.toArray(new String[0]));
        kafka.afterPropertiesSet();
        int tairPort = new TairServer().start(0);
        int pushPort = freePort();
        push = PushServer.start(pushPort);
        int gatewayPort = freePort();
        // null sets no gateway down. Tests change gateway.down and gateway.blank themselves.
        gateway = GatewayServer.start(gatewayPort, null);
        String gatewayUrl = "http://127.0.0.1:" + gatewayPort;
        mail = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        int dubboPort = freePort();
        httpPort = freePort();

        System.setProperty("com.hxcore.rpcservice.PushService", "dubbo://127.0.0.1:" + pushPort);
        String[] args = {
                "--server.port=" + httpPort,
                "--spring.dubbo.protocol.port=" + dubboPort,
                "--spring.kafka.bootstrap-servers=" + kafka.getBrokersAsString(),
                "--spring.datasource.url=jdbc:h2:mem:send_service;MODE=MySQL;DB_CLOSE_DELAY=-1",
                "--spring.datasource.username=sa",
                "--spring.datasource.password=",
                "--tair.cache.server=127.0.0.1:" + tairPort,
                "--sms.meng.url=" + gatewayUrl + "/meng",
                "--sms.feige.url=" + gatewayUrl + "/feige",
                "--sms.feige.voice.url=" + gatewayUrl + "/feige/voice",
                "--sms.qdy.url=" + gatewayUrl + "/qdy",
                "--doris.url=" + gatewayUrl,
                "--spring.mail.port=" + mail.getSmtp().getPort(),
        };
        // main runs on a daemon thread because it does not return while the app is up, and the
        // thread must not keep the JVM alive after the tests.
        Thread app = new Thread(() -> SendServiceApplication.main(args), "send-service");
        app.setDaemon(true);
        app.start();
        // The app counts as ready once its HTTP port accepts a connection. A refused connection
        // makes the check false and it is tried again.
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", httpPort)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });

        ReferenceConfig<SendService> reference = new ReferenceConfig<>();
        reference.setApplication(new ApplicationConfig("send-service-test"));
        reference.setInterface(SendService.class);
        reference.setUrl("dubbo://127.0.0.1:" + dubboPort);
        // The Dubbo timeout is 15 s, so a slow push or Kafka call fails the test rather than
        // hanging it.
        reference.setTimeout(15000);
        sendService = reference.get();
    }

    /** waits up to a minute for the condition */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so one that is already true returns at once.
        // Otherwise it is polled every 100 ms, about 600 times, and an AssertionError after 60 s
        // makes JUnit report a failure.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(100);
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port. The socket is closed again before the caller binds
        // that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
