package com.lorlara.eventsbus.api.client;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import kafka.server.KafkaServerStartable;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * Test helper: starts a ZooKeeper and a Kafka broker inside the test JVM on free loopback ports,
 * once per JVM, and points the library at them through the system property EVENTSBUS_ZOOKEEPER
 * that the test kafka.properties names.
 */
public final class KafkaHosts {

    private static String zookeeper;

    /**
     * Starts the hosts unless they run already.
     *
     * @return the ZooKeeper address, host:port
     */
    public static synchronized String start() throws Exception {
        if (zookeeper == null) {
            File dir = Files.createTempDirectory("eventsbus-kafka").toFile();
            File zookeeperDir = new File(dir, "zookeeper");
            ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
            factory.startup(new ZooKeeperServer(zookeeperDir, zookeeperDir, ZooKeeperServer.DEFAULT_TICK_TIME));
            zookeeper = "127.0.0.1:" + factory.getLocalPort();

            Properties broker = new Properties();
            broker.put("zookeeper.connect", zookeeper);
            broker.put("listeners", "PLAINTEXT://127.0.0.1:0");
            broker.put("log.dirs", new File(dir, "kafka").getPath());
            broker.put("offsets.topic.replication.factor", "1");
            KafkaServerStartable.fromProps(broker).startup();
            System.setProperty("EVENTSBUS_ZOOKEEPER", zookeeper);
        }
        return zookeeper;
    }
}
