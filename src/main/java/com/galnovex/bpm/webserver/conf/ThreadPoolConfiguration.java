/*
 * Registers one Spring task executor bean whose thread pool and queue are bounded; work beyond
 * that capacity is silently dropped.
 */
package com.galnovex.bpm.webserver.conf;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class ThreadPoolConfiguration {

	@Bean
	public ThreadPoolTaskExecutor threadPool(){
		ThreadPoolTaskExecutor pool = new ThreadPoolTaskExecutor();
		pool.setCorePoolSize(5);//线程池创建时候初始化的线程数
		pool.setKeepAliveSeconds(2000);//线程池维护线程所允许的空闲时间 单位是秒
		pool.setMaxPoolSize(10);//线程池维护线程的最大数量，当核心线程池达到最大值时会放在缓存队列中
		// Tasks first take the 5 core threads, then fill up to 20 queue slots, then start up to 5
		// extra threads. The 31st task held at once is discarded.
		pool.setQueueCapacity(20);//线程池所使用的缓存队列
		pool.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());//队列已满且线程数已达最大时，直接丢弃新任务
		return pool;
	}
}
