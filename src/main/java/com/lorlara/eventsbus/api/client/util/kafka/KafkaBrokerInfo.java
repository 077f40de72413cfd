/*
 * Reads Kafka cluster metadata that ZooKeeper holds, through one ZooKeeper session opened in the
 * constructor and shared by every lookup until close ends it. Broker addresses come from the JSON
 * data of nodes under /brokers/ids, turned into host:port strings. Topic names and partition ids
 * are the child node names under /brokers/topics, and a partition's leader is the leader field of
 * its state node. Lookups for one broker, the partitions or a leader first check that the node
 * exists and return null or -1 when it does not. The other lookups let ZooKeeper and JSON errors
 * propagate to the caller.
 */
package com.lorlara.eventsbus.api.client.util.kafka;

import java.util.ArrayList;
import java.util.List;

import org.apache.zookeeper.ZooKeeper;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

		/**************************************************************************************************************************
		 * [{"endpoints":["PLAINTEXT://<host>:9092"],"port":9092,"host":"broker1","version":4,"jmx_port":9999,"timestamp":"1492350457113"}]
		 * *******************************************************************************************************************
		 **************************************************************************************************************************/

public class KafkaBrokerInfo {
	private final static Logger logger = LoggerFactory.getLogger(KafkaBrokerInfo.class);

	private String zkHost;
	private ZooKeeper zk;

	public KafkaBrokerInfo(String zkHosts) {
		zkHost = zkHosts;
		try {
			// Session timeout is 10000 ms and no watcher is given; every read below passes false,
			// so no watches are ever set.
			zk = new ZooKeeper(zkHosts.toString(), 10000, null);
		} catch (Exception e) {
			logger.error("Couldn't create zookeeper object");
			// Any creation failure is rethrown unchecked, so no instance exists with a null
			// session.
			throw new IllegalStateException("Couldn't create zookeeper object", e);
		}
	}
	
	public void close() throws InterruptedException {
		zk.close();
	}

	public String getBrokers() throws Exception {
		logger.info("getBrokers()");
		List<String> ids = zk.getChildren("/brokers/ids", false);
		List<String> brokersList = new ArrayList<String>();
		for (String id : ids) {
			String brokerInfo = new String(zk.getData("/brokers/ids/" + id,
					false, null));
			JSONObject json = new JSONObject(brokerInfo);
			// A node holding {"host":"broker1","port":9092,...} adds "broker1:9092"; a missing
			// host or port field throws.
			brokersList.add(json.getString("host") + ":" + json.getInt("port"));
		}
		logger.info("Brokers found " + brokersList);
		// Two brokers give "broker1:9092,broker2:9092"; no registered brokers give an empty
		// string.
		return String.join(",", brokersList);
	}

	public List<String> getTopics() throws Exception {
		return zk.getChildren("/brokers/topics", false);
	}

	/**************************************************************************************************************************
	 * {"partitions":{"0":[0,1],"1":[1,0]}} - Get partitions and the assigned
	 * brokers
	 */
	@SuppressWarnings("unused")
	public String  getTopicInfo(String topic) throws Exception {
		String topicInfo = new String(zk.getData(
				"/brokers/topics/" + topic, false, null));
		logger.error(topic+": "+topicInfo);
		return topicInfo;
	}
	
	@SuppressWarnings("unused")
	public List<String> getPartitions(String topic) throws Exception {
		String path = "/brokers/topics/" + topic.toString()+"/partitions";
		// Checking existence first turns a missing topic into a null return instead of a ZooKeeper
		// exception.
		if ((zk.exists(path, false) != null)) {
			List<String> partitions = zk.getChildren(path, false);
			for (String p : partitions) {
				logger.info("partitions" + p);
			}
			return partitions;
		} else {
			logger.error("Could not find partitions");
			return null;
		}
	}
	
	@SuppressWarnings({ "unused", "null" })
	public String getBrokerAddress(String brokerId) throws Exception {
		String path = "/brokers/ids/" + brokerId.toString();
		// A broker id with no node yields null rather than an exception.
		if ((zk.exists(path, false) != null)) {
			String brokerInfo = new String(zk.getData(
					path, false, null));
			logger.info("BrokerId " + brokerId +": "+brokerInfo);
			JSONObject json = new JSONObject(brokerInfo);
			return json.getString("host") + ":" + json.getInt("port");
		} else {
			logger.error("Could not find broker");
			return null;
		}
	}
	
	/**************************************************************************************************************************
	 * {"controller_epoch":28,"leader":1,"version":1,"leader_epoch":76,"isr":[1]}
	 */
	@SuppressWarnings("unused")
	public int getLeaderId(String topic, String partitionId) throws Exception {
		// /brokers/topics/stream-7/partitions/0/state
		String path = "/brokers/topics/" + topic.toString()+"/partitions/"+partitionId.toString()+"/state";
		if ((zk.exists(path, false) != null)) {
			String leaderInfo = new String(zk.getData(
					path, false, null));
			JSONObject json = new JSONObject(leaderInfo);
			// For state {"leader":1,"isr":[1],...} this returns 1.
			return json.getInt("leader");
		} else {
			logger.error("Could not find Leader");
			// -1 signals that the partition's state node does not exist.
			return -1;
		}
	}
}
