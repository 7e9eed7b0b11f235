// Stand-in for the user centre's token URL (the SDK's web layer, which can't be had), which the portal
// calls at AD_SQL usercenter_check_token: SessionUtils.logoutUserCenter sends GET ?token=..&action=logout.
package com.cyrelix.standin.ucenter;

import cn.lannolin.ucenter.service.UCenterBaseService;

import com.cyrelix.nea.core.control.web.filter.dto.ResponseMsg;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * GET /user/token?token=..&amp;action=logout: logs the token out of the user centre (UCenterBaseService.logout,
 * which reads the token UCenterServerFilter put on the request), answered as {"code":"000000","msg":..}.
 */
@RestController
public class UserTokenStandIn {

	@Autowired
	private UCenterBaseService uCenterBaseService;

	@GetMapping(value = "/user/token", params = "action=logout", produces = "application/json")
	public String logout(@RequestParam("token") String token) {
		boolean done = uCenterBaseService.logout();
		return new JSONObject().put("code", done ? ResponseMsg.OK_CODE : "999999").put("msg", done ? "success" : "fail").toString();
	}
}
