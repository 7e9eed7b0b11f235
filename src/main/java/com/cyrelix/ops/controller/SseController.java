/*
 * Opens a server-sent event stream for the logged-in user and lets that user close it again. GET
 * /sse/event registers an emitter with SseHelper under the current login's token, pushes a
 * connection notice through the helper, and returns the emitter to Spring so the response stays
 * open as an event stream. DELETE /sse/event passes the same token to the helper's remove, so both
 * endpoints act on the key tied to one login.
 */
package com.cyrelix.ops.controller;

import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.manager.UserManager;

import com.cyrelix.ops.base.sse.SseHelper;

import io.swagger.annotations.Api;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.util.AlternativeJdkIdGenerator;
import org.springframework.util.IdGenerator;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Controller
@Api(tags = "SSE", value = "SSE")
@RestController
@RequestMapping("/sse")
public class SseController {

	private static final Logger log = LoggerFactory.getLogger(SseController.class);
	private static final IdGenerator idGenerator = new AlternativeJdkIdGenerator();

	@Resource
	private SseHelper sseHelper;

	/**
	 * 连接sse
	 *
	 * @return
	 */
	@GetMapping(path = "/event", produces = "text/event-stream")
	public SseEmitter handle() {

		UserLoginInfo loginUser = UserManager.getUserLoginInfo();
		// 注册sse
		SseEmitter emitter = sseHelper.register(loginUser.getToken());

		// 发送确认连接消息
		sseHelper.send(loginUser.getToken(), "sse connected");
		return emitter;
	}


	/**
	 * 删除sse
	 */
	@DeleteMapping(path = "/event")
	public void remove() {
		UserLoginInfo loginUser = UserManager.getUserLoginInfo();
		sseHelper.remove(loginUser.getToken());
	}

}
