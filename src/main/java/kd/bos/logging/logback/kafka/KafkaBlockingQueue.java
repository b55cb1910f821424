package kd.bos.logging.logback.kafka;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * 异步发送队列，所有异步 KafkaAppender 共用，由一个守护线程经最近一次 init 的 sender 发送
 */
public class KafkaBlockingQueue {

	private static final BlockingQueue<KafkaMessage<String>> queue = new ArrayBlockingQueue<>(10000);

	private static volatile IKafkaSender<String> sender;

	static {
		Thread t = new Thread(() -> {
			while (true) {
				try {
					KafkaMessage<String> msg = queue.take();
					IKafkaSender<String> s = sender;
					if (s != null) {
						s.send(msg);
					}
				} catch (Exception e) {
					// A failed send must not stop the thread; the message is lost.
				}
			}
		}, "KafkaBlockingQueue-sender");
		t.setDaemon(true);
		t.start();
	}

	public static void init(IKafkaSender<String> kafkaSender) {
		sender = kafkaSender;
	}

	/**
	 * When the queue is full the message is dropped.
	 */
	public static boolean offer(KafkaMessage<String> msg) {
		return queue.offer(msg);
	}
}
