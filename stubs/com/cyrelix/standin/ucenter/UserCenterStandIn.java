// Stand-in for the web part of the maker's user-centre SDK (which can't be had): its endpoints under /user
// hand the request to UCenterBaseService, UCenterExtensionService and UCenterConfigurationService and answer
// their result as {"code":"000000","msg":"success","body":..}; a thrown UCenterException answers {code, msg}.
package com.cyrelix.standin.ucenter;

import cn.lannolin.ucenter.domain.dto.TicketLoginDTO;
import cn.lannolin.ucenter.domain.dto.UserLanguageDTO;
import cn.lannolin.ucenter.domain.dto.UserLoginDTO;
import cn.lannolin.ucenter.domain.dto.UserPasswordDTO;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.service.UCenterBaseService;
import cn.lannolin.ucenter.service.UCenterExtensionService;

import com.cyrelix.nea.core.control.web.filter.dto.ResponseMsg;
import com.cyrelix.ucenter.service.UCenterConfigurationService;
import com.cyrelix.ucenter.util.UCenterServerUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * The calls of the login page and of a logged-in client (the token as the filter finds it: header or
 * parameter "token", cookie SSOTOKEN). Also the SDK's advice for every controller: a UCenterException
 * (e.g. of /saml/confirm) is answered {code, msg}.
 */
@RestController
@RestControllerAdvice
public class UserCenterStandIn {

	@Autowired
	private UCenterBaseService uCenterBaseService;

	@Autowired
	private UCenterExtensionService uCenterExtensionService;

	@Autowired
	private UCenterConfigurationService uCenterConfigurationService;

	@GetMapping("/user/key")
	public Map<String, Object> pubKey() {
		return ok(uCenterConfigurationService.getPubKey());
	}

	@GetMapping("/user/captcha/image")
	public Map<String, Object> imageCaptcha() {
		return ok(uCenterConfigurationService.getImageCaptcha());
	}

	@GetMapping("/user/captcha/phone")
	public Map<String, Object> phoneCaptcha(@RequestParam(required = false) String phone, @RequestParam(required = false) String language) {
		return ok(uCenterConfigurationService.getPhoneCaptcha(phone, language));
	}

	@GetMapping("/user/captcha/mail")
	public Map<String, Object> mailCaptcha(@RequestParam(required = false) String mail, @RequestParam(required = false) String language) {
		return ok(uCenterConfigurationService.getMailCaptcha(mail, language));
	}

	@GetMapping("/user/login/config")
	public Map<String, Object> loginConfig(@RequestParam(required = false) String language) {
		return ok(uCenterConfigurationService.getLoginConfig(language));
	}

	@PostMapping("/user/login")
	public Map<String, Object> login(@RequestBody UserLoginDTO userLoginDTO) {
		return ok(uCenterBaseService.login(userLoginDTO));
	}

	/** body {"token":..,"refreshToken":..} */
	@PostMapping("/user/token/refresh")
	public Map<String, Object> refreshToken(@RequestBody Map<String, String> body) {
		return ok(uCenterBaseService.refreshToken(body.get("token"), body.get("refreshToken")));
	}

	@PostMapping("/user/password")
	public Map<String, Object> modifyPassword(@RequestBody UserPasswordDTO userPasswordDTO) {
		uCenterBaseService.modifyPassword(userPasswordDTO);
		return ok(null);
	}

	@GetMapping("/user/languages")
	public Map<String, Object> languages() {
		return ok(uCenterBaseService.getLanguageList());
	}

	@PostMapping("/user/language")
	public Map<String, Object> switchLanguage(@RequestBody UserLanguageDTO userLanguageDTO) {
		uCenterBaseService.switchLanguage(userLanguageDTO);
		return ok(null);
	}

	@GetMapping("/user/online")
	public Map<String, Object> online() {
		return ok(uCenterBaseService.getOnlineList(UCenterServerUtil.getToken()));
	}

	@PostMapping("/user/ticket")
	public Map<String, Object> ticket(@RequestBody TicketLoginDTO ticketLoginDTO) {
		return ok(uCenterExtensionService.ticket(ticketLoginDTO));
	}

	@GetMapping("/user/menu")
	public Map<String, Object> menu(@RequestParam(required = false) String code) {
		return ok(uCenterConfigurationService.getUserMenu(code));
	}

	@ExceptionHandler(UCenterException.class)
	public Map<String, Object> failed(UCenterException e) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("code", e.getCode());
		answer.put("msg", e.getMessage());
		return answer;
	}

	private static Map<String, Object> ok(Object body) {
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("code", ResponseMsg.OK_CODE);
		answer.put("msg", "success");
		answer.put("body", body);
		return answer;
	}
}
