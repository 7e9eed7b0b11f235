/*
 * Holds a single UserWebImpl for each instance and returns it as the actor for any role asked for;
 * both init methods, destroy and getDetailInfo do no work.
 */
package com.cyrelix.nea.core.control.web;

import com.cyrelix.nea.core.util.SessionContextActor;
import com.cyrelix.nea.util.Director;

import java.io.Serializable;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session Context Manager
 * 用于获取用户的UserWeb对象
 * 
 */
public class SessionContextManager extends ModelUpdateNotifier implements SessionContextActor, Serializable{
	private Logger logger = LoggerFactory.getLogger(SessionContextManager.class); 
	
	private UserWebImpl user = null;
	
	public void init(Director director) {
	}

	public String getDetailInfo() {
		return "";
	}

	public void setUserWebImpl(UserWebImpl user){
		this.user = user;
	}
	
	@Override
	public void init(HttpSession session) {
	}

	public UserWebImpl getUserWebImpl() {
		return this.user;
	}

	/**
	 * The role argument is ignored; the result is null until setUserWebImpl has been called.
	 */
	public Object getActor(String role) {
		return this.user;
	}

	@Override
	public void destroy() {
	}
}
