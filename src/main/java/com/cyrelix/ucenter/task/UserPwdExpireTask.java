/*
 * Scheduled task that reads a configured password-expiry day count and asks the users mapper for
 * users past that limit. Each returned user is flagged as needing a password reset, and that
 * user's cached basic-info entry is then removed from Redis. A blank setting, a non-positive count
 * or an empty result ends the run early without touching anything.
 */
package com.cyrelix.ucenter.task;

import com.cyrelix.task.annotation.Task;
import com.cyrelix.task.annotation.TaskComponent;
import com.cyrelix.ucenter.manager.ConfigManager;
import com.cyrelix.ucenter.mapper.UsersMapper;
import com.cyrelix.ucenter.model.Users;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;

@TaskComponent
public class UserPwdExpireTask {

    private static final Logger log = LoggerFactory.getLogger(UserPwdExpireTask.class);

    @Autowired
    UsersMapper usersMapper;

    @Autowired
    RedisTemplate<String, String> redisTemplate;

    @Task(value = "/pwd/expire", name = "密码过期检查")
    public void execute() {

        String property = ConfigManager.getProperty("lifecycle.user.password.expire.date");
        if (StringUtils.isBlank(property)) {
            log.debug("no lifecycle.user.password.expire.date no task");
            return;
        }

        // BigDecimal accepts decimal text and longValue drops the fraction, so "30.9" gives 30 and
        // "0.5" gives 0, which the next check stops on; non-numeric text throws
        // NumberFormatException out of the task.
        long expireDay = new BigDecimal(property).longValue();
        if (expireDay <= 0) {
            log.debug("expire num {} < 0", expireDay);
            return;
        }

        List<Users> users = usersMapper.selectPwdExpireUser(expireDay);
        if (users == null || users.isEmpty()) {
            log.debug("no data !");
            return;
        }

        users.forEach(e -> {

            // The reset flag is written before the cache key is removed, so cached basic info does
            // not outlive the update; user 42 maps to key lifecycle:user:info:basic:42.
            usersMapper.updateNeedResetPwd(e.getId());
            redisTemplate.delete(
                    String.format("lifecycle:user:info:basic:%s", e.getId())
            );
        });
    }
}
