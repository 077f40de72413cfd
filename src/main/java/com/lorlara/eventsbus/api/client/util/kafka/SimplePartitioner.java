package com.lorlara.eventsbus.api.client.util.kafka;

import kafka.producer.Partitioner;
import kafka.utils.VerifiableProperties;

/**
 * Partitioner that KafkaEventProducer names as partitioner.class: a message goes to the
 * partition given by the hash of its key.
 */
public class SimplePartitioner implements Partitioner {

	public SimplePartitioner(VerifiableProperties props) {
		/* The properties are not used. */
	}

	@Override
	public int partition(Object key, int numPartitions) {
		return Math.abs(key.hashCode() % numPartitions);
	}
}
