/*
 * Starts, on 127.0.0.1, the hosts that send-service needs beside MariaDB: the real Kafka broker of
 * spring-kafka-test and the stand-ins of this folder. Run it with the test classpath:
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.Hosts [-Dexec.args=meng]
 * where the argument names an SMS gateway to set down.
 */
package standin;

import com.bradadex.buffer.Contants;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

public class Hosts {

    public static void main(String[] args) throws Exception {
        EmbeddedKafkaBroker kafka = new EmbeddedKafkaBroker(1, false, Contants.KAFKATOPIC.toArray(new String[0]));
        kafka.kafkaPorts(9092).afterPropertiesSet();
        System.out.println("Kafka on " + kafka.getBrokersAsString());
        new TairServer().start(5198);
        PushServer.start(20881);
        GatewayServer.start(8090, args.length > 0 ? args[0] : null);
        Thread.currentThread().join();
    }
}
