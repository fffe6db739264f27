/*
 * Starts, on 127.0.0.1, the hosts that send-service needs beside MariaDB: the real Kafka broker of
 * spring-kafka-test, GreenMail as the SMTP host (POP3 to read the mail back) and the stand-ins of this folder. Run it with the test classpath:
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.Hosts [-Dexec.args=meng]
 * where the argument names an SMS gateway to set down.
 */
package standin;

import com.bradadex.buffer.Contants;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

public class Hosts {

    public static void main(String[] args) throws Exception {
        EmbeddedKafkaBroker kafka = new EmbeddedKafkaBroker(1, false, Contants.KAFKATOPIC.toArray(new String[0]));
        kafka.kafkaPorts(9092).afterPropertiesSet();
        System.out.println("Kafka on " + kafka.getBrokersAsString());
        new TairServer().start(5198);
        PushServer.start(20881);
        GatewayServer.start(8090, args.length > 0 ? args[0] : null);
        GreenMail mail = new GreenMail(new ServerSetup[] {new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP),
                new ServerSetup(3110, "127.0.0.1", ServerSetup.PROTOCOL_POP3)});
        mail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication()).start();
        System.out.println("GreenMail SMTP on 127.0.0.1:3025, POP3 on 127.0.0.1:3110");
        Thread.currentThread().join();
    }
}
