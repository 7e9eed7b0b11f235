/*
 * Runs as a worker that takes messages from a blocking queue and pushes each one through a single
 * SSE emitter, waiting while the queue is empty. Interruption or a failed send is the only way out
 * of the loop. Once the thread ends, any messages still in the queue are left unsent.
 */
package com.cyrelix.ops.base;

import com.cyrelix.ops.model.mresource.MinioSseMessage;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 消费发送
 * 
 */
public class MessageConsumer implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(MessageConsumer.class);

    private BlockingQueue<MinioSseMessage> messageQueue;

    private SseEmitter sseEmitter;

    public MessageConsumer(BlockingQueue<MinioSseMessage> messageQueue, SseEmitter sseEmitter) {
        this.messageQueue = messageQueue;
        this.sseEmitter = sseEmitter;
    }

    @Override
    public void run() {
        // There is no normal exit condition: the thread keeps running until one of the catches
        // breaks out.
        while (true) {
            try {
                // 从队列中获取数据，如果队列为空则等待新数据
                MinioSseMessage message = messageQueue.take();
                // 处理数据
                log.info("SSE send message: key->{}, message->{}, step->{}", message.getKey(), message.getMessage(),
                    message.getStep());
                sseEmitter.send(message);
            } catch (InterruptedException e) {
                // 线程被中断，跳出循环结束线程
                e.printStackTrace();
                break;
            }

            catch (IOException ioException) {
                ioException.printStackTrace();
                // An IOException ends the consumer for good, and the message whose send failed is
                // dropped.
                break;
            }

        }
    }
}
