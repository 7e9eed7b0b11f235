/*
 * Resolves a login identifier to a user row (by name, then optionally by mail or phone), changes
 * passwords with a fresh salt, and assembles the login, user and token records for a successful
 * login. generateUserLoginInfo drives the main path: generateLoginInfo first validates the user
 * through getUserScope, checkUserExist and selectByName, then generateUserInfo reloads the row by
 * id and adds configurable extra attributes, and finally random token strings are drawn. Nothing
 * is cached during generation; callers store the results through the put*Cache methods, which
 * write JSON into Redis with lifetimes read from configuration. Settings are looked up through
 * ConfigManager on each call.
 */
package com.cyrelix.ucenter.service.impl;

import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.RandomUtil;
import cn.lannolin.ucenter.accessor.impl.LoginInfo;
import cn.lannolin.ucenter.accessor.impl.UserInfo;
import cn.lannolin.ucenter.accessor.impl.UserLoginInfo;
import cn.lannolin.ucenter.constant.AdminEnum;
import cn.lannolin.ucenter.constant.LoginEnum;
import cn.lannolin.ucenter.constant.LoginProxyEnum;
import cn.lannolin.ucenter.constant.TokenStateEnum;
import cn.lannolin.ucenter.constant.UserScopeEnum;
import cn.lannolin.ucenter.domain.pojo.RefreshTokenInfo;
import cn.lannolin.ucenter.domain.pojo.TokenInfo;
import cn.lannolin.ucenter.exception.UCenterException;
import cn.lannolin.ucenter.utils.JsonUtil;
import cn.lannolin.ucenter.web.UserAgent;

import com.cyrelix.nea.core.query.ColumnLink;
import com.cyrelix.nea.core.query.QueryEngine;
import com.cyrelix.nea.core.query.QueryRequestImpl;
import com.cyrelix.nea.core.query.QueryUtils;
import com.cyrelix.nea.core.security.pwd.PwdEncryptor;
import com.cyrelix.nea.util.Tools;
import com.cyrelix.ucenter.manager.ConfigManager;
import com.cyrelix.ucenter.mapper.AdUserAttrMapper;
import com.cyrelix.ucenter.mapper.UsersMapper;
import com.cyrelix.ucenter.model.AdUserAttr;
import com.cyrelix.ucenter.model.Users;
import com.cyrelix.ucenter.service.UserService;
import com.cyrelix.ucenter.util.UCenterServerUtil;

import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import javax.annotation.Resource;

import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 用户相关操作接口实现类
 */
@Service
public class UserServiceImpl implements UserService {

    private static final Logger logger = LoggerFactory.getLogger(UserServiceImpl.class);
    /**
     * One shared generator for all token strings; SecureRandom instances are safe to use from
     * several threads at once.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    /**
     * 36 symbols, so each generated character carries a little over 5 bits of randomness.
     */
    private static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Each position independently draws one of the 36 symbols, so a 32-character token has 36^32
     * possible values; length 0 yields an empty string and a negative length makes the
     * StringBuilder constructor throw NegativeArraySizeException.
     */
    public static String secureRandomStringUpper(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(TOKEN_CHARS.charAt(SECURE_RANDOM.nextInt(TOKEN_CHARS.length())));
        }
        return sb.toString();
    }
    @Resource
    private UsersMapper usersMapper;
    @Resource
    private AdUserAttrMapper adUserAttrMapper;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    @Autowired
    private RedissonClient redissonClient;


    /**
     * 修改密码
     */
    @Override
    @Transactional(transactionManager = "oracleManager", rollbackFor = Exception.class)
    public void modifyPassword(Long userId, String newPassword) {
        // A new 10-character salt on every change, so setting the same password twice gives two
        // different hashes; the salt is stored next to the hash in pwdRand.
        String randStr = RandomUtil.randomString(10);
        String passwordHash = PwdEncryptor.encrypt(newPassword, randStr);
        // Kept non-null, so when plain storage is off the selective update still writes an empty
        // value over any earlier plain-text password.
        String plainPasswd ="";
        //是否启用明文密码存储
        String enablePlain = ConfigManager.getProperty("lifecycle.user.password.plain.enable", "false");
        //如果启用，密码明文;否则不存储明文密码
        if("true".equals(enablePlain)){
            plainPasswd = newPassword;
        }
        // Only the id and the fields set below are filled, so the selective update leaves all
        // other columns of the row untouched.
        Users users = new Users();
        users.setId(userId);
        users.setModifiedDate(new Date());//修改日期
        users.setPasswordHash(passwordHash);//用户密码hash
        users.setPwdRand(randStr);//登录密码随机数
        users.setPassword(plainPasswd);//密码明文
        // "N" clears any pending forced reset now that the user has chosen a password.
        users.setNeedResetPwd("N");//无需重置密码
        users.setLastPwdModifiedDate(new Date());//最后一次密码修改日期
        //根据用户ID更新用户表密码
        usersMapper.updateByPrimaryKeySelective(users);
    }

    /**
     * 校验用户是否存在
     *
     * @throws UCenterException
     */
    @Override
    @Transactional(transactionManager = "oracleManager", rollbackFor = Exception.class)
    public void checkUserExist(String name) {
        // The proxy type decides below whether external users are allowed, so it is parsed before
        // the lookup.
        String proxyType = null;
        //判断是否按照代理类型处理
        proxyType = ConfigManager.getProperty("lifecycle.user.login.authentication.proxy.type", "default");
        //解析服务器验证类型
        LoginProxyEnum loginProxyEnum = LoginProxyEnum.parse(proxyType);
        //根据用户名查询用户信息
        Users user = this.selectByName(name);
        //如果用户不存在，抛出异常并退出
        if (Objects.isNull(user)) {
            // Relies on throwException not returning: the scope check below reads user.getScope()
            // and would otherwise fail on null.
            UCenterException.throwException("000036", UCenterServerUtil.translate("000036"));
        }
        //如果当前用户登录是默认模式，但是用户类型不是内部用户，则抛出异常
        if (loginProxyEnum.DEFAULT == loginProxyEnum && !UserScopeEnum.INTERNAL.getScope().equals(user.getScope())) {
            logger.error("user: " + name + " should be internal, not external");
            UCenterException.throwException("000034", UCenterServerUtil.translate("000034"));
        }
    }

    /**
     * 获取用户范围
     *
     * @throws UCenterException
     */
    @Override
    @Transactional(transactionManager = "oracleManager", rollbackFor = Exception.class)
    public UserScopeEnum getUserScope(String name) {
        // Throws for unknown names and, in default mode, for non-internal users, so the branches
        // below only see valid users.
        checkUserExist(name);
        String proxyType = ConfigManager.getProperty("lifecycle.user.login.authentication.proxy.type", "default");
        LoginProxyEnum loginProxyEnum = LoginProxyEnum.parse(proxyType);
        Users users = selectByName(name);
        // In default mode checkUserExist has already ensured the user is internal, so the row's
        // scope is not consulted.
        if (LoginProxyEnum.DEFAULT == loginProxyEnum) {
            return UserScopeEnum.INTERNAL;
        } else if (UserScopeEnum.INTERNAL.getScope().equals(users.getScope())) {
            return UserScopeEnum.INTERNAL;
        } else {
            return UserScopeEnum.EXTERNAL;
        }
    }

    @Override
    public Users selectByName(String name) {
        // When the property is true (its default) the name is matched through the case-ignoring
        // list query; e.g. rows "alice" and "ALICE" both match input "Alice", the size check fails
        // and error 000034 is thrown.
        boolean sensitive = BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.login.name.sensitive", "true"));
        // 是否支持mail登录
        boolean mailSupport = BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.login.mail.support", "false"));
        // 是否支持phone登录
        boolean phoneSupport = BooleanUtil.toBoolean(ConfigManager.getProperty("lifecycle.user.login.phone.support", "false"));

        Users user = null;
        if (sensitive) {
            List<Users> usersList = usersMapper.selectListByNameIgnoreCase(name);
            // 根据名称查询出的数据不唯一
            if (usersList.size() > 1) {
                logger.error("user name: " + name + " select error; config user login name not sensitive, but found too many users");
                UCenterException.throwException("000034", UCenterServerUtil.translate("000034"));
            }
            // No name match: try mail, then phone, each only if enabled; with both disabled the
            // result is null.
            if (CollectionUtils.isEmpty(usersList)) {
                if (mailSupport) {
                    user = selectByMail(name);
                }
                if (Objects.isNull(user) && phoneSupport) {
                    user = selectByPhone(name);
                }
                return user;
            } else {
                // Exactly one row matched; the mail and phone fallbacks below run only if that
                // element is null.
                user = usersList.get(0);
                if (Objects.isNull(user) && mailSupport) {
                    user = selectByMail(name);
                }
                if (Objects.isNull(user) && phoneSupport) {
                    user = selectByPhone(name);
                }
                return user;
            }

        } else {
            // With the property false the single-row name query is used, and the same
            // mail-then-phone fallback order applies.
            user = usersMapper.selectByName(name);
            if (Objects.isNull(user) && mailSupport) {
                user = selectByMail(name);
            }
            if (Objects.isNull(user) && phoneSupport) {
                user = selectByPhone(name);
            }
            return user;
        }
    }

    private Users selectByMail(String name) {
        return usersMapper.selectByMailIgnoreCase(name);
    }

    private Users selectByPhone(String name) {
        return usersMapper.selectByPhone(name);
    }

    @Override
    public Users selectByPrimaryKey(Long id) {
        return usersMapper.selectByPrimaryKey(id);
    }

    @Override
    public int updateByPrimaryKeySelective(Users users) {
        return usersMapper.updateByPrimaryKeySelective(users);
    }

    @Override
    public void putLoginInfoCache(String token, LoginInfo loginInfo) {
        // One Redis hash per token, holding the serialized LoginInfo under the single field
        // "basic".
        redisTemplate.opsForHash().put(String.format("lifecycle:user:login:info:basic:%s",
                        token),
                "basic",
                JsonUtil.writeValueAsString(loginInfo));
        // The expiry is set after the write, so each call restarts the countdown; the default
        // 86400 seconds is 24 hours.
        redisTemplate.expire(String.format("lifecycle:user:login:info:basic:%s",
                        token),
                Long.parseLong(ConfigManager.getProperty("lifecycle.user.token.timeout", "86400")),
                TimeUnit.SECONDS);
    }

    @Override
    public void putTokenInfoCache(TokenInfo tokenInfo) {
        redisTemplate.opsForHash().put(String.format("lifecycle:user:token:info:%s",
                        tokenInfo.getToken()),
                "basic",
                JsonUtil.writeValueAsString(tokenInfo));

        // Same key shape and lifetime setting as the login-info entry, so both records for a token
        // expire together by default.
        redisTemplate.expire(String.format("lifecycle:user:token:info:%s", tokenInfo.getToken()),
                Long.parseLong(ConfigManager.getProperty("lifecycle.user.token.timeout", "86400")),
                TimeUnit.SECONDS);
    }

    @Override
    public void putRefreshTokenInfoCache(RefreshTokenInfo refreshTokenInfo) {
        redisTemplate.opsForHash().put(String.format("lifecycle:user:refresh:token:info:%s",
                        refreshTokenInfo.getRefreshToken()),
                "basic",
                JsonUtil.writeValueAsString(refreshTokenInfo));

        // Refresh tokens use their own setting, defaulting to 604800 seconds, which is 7 days,
        // longer than the 24-hour token default.
        redisTemplate.expire(String.format("lifecycle:user:refresh:token:info:%s", refreshTokenInfo.getRefreshToken()),
                Long.parseLong(ConfigManager.getProperty("lifecycle.user.refresh.token.timeout", "604800")),
                TimeUnit.SECONDS);
    }

    @Override
    public List<Users> selectListByPhone(String phone) {
        return usersMapper.selectListByPhone(phone);
    }

    @Override
    public List<Users> selectListByMailIgnoreCase(String mail) {
        return usersMapper.selectListByMailIgnoreCase(mail);
    }

    @Override
    public List<Users> selectAll() {
        return usersMapper.selectAll();
    }

    /**
     * 根据登录验证类型，生成平台认证名称
     */
    @Override
    public String generateNameByLoginType(String name) {
        // 用于lifecycle数据库的认证值，即lifecycle数据库存在的用户标识
        String loginValue = ConfigManager.getProperty("lifecycle.user.login.authentication.proxy.login.value", "name");
        // 如果是name类型，直接返回传入的用户名
        if ("name".equals(loginValue)) {
            return name;
        }
        // 当前用户信息
        Users users = selectByName(name);
        // Reaching here requires name to resolve to a user; the mail or phone value returned may
        // itself be null if the row has none.
        if ("mail".equals(loginValue)) {
            return users.getEmail();
        } else if ("phone".equals(loginValue)) {
            return users.getPhone();
        }
        // Any unrecognised configured value falls back to the name as given.
        return name;
    }

    /**
     * 根据用户名字、登录类型、用户代理，生成用户登录信息
     */
    @Override
    public UserLoginInfo generateUserLoginInfo(String name, LoginEnum loginEnum, UserAgent userAgent) {
        // 登录信息（临时刷新令牌、最后访问时间、最后访问请求路径）
        LoginInfo loginInfo = generateLoginInfo(name, userAgent);
        loginInfo.setLoginType(loginEnum);
        // The prefix plus 24 random characters gives a 32-character refresh token, e.g. "refresh-"
        // followed by something like "7QK…".
        loginInfo.setRefreshToken("refresh-" + secureRandomStringUpper(24));
        //根据用户ID查询用户信息，并生成用户信息显示
        UserInfo userInfo = generateUserInfo(loginInfo.getUserId());
        //生成token信息
        String token = secureRandomStringUpper(32);
        TokenInfo tokenInfo = new TokenInfo();
        tokenInfo.setToken(token);
        tokenInfo.setState(TokenStateEnum.LIVING.getState());
        //默认token超时时间，24小时
        Long defaultTimeout = Long.parseLong(ConfigManager.getProperty("lifecycle.user.token.timeout", "86400"));
        //默认token刷新时间比例，四分之一
        Double refreshRatio = Double.parseDouble(ConfigManager.getProperty("lifecycle.user.token.refresh.ratio", "0.25"));
        tokenInfo.setExpire(defaultTimeout);
        tokenInfo.setRefreshRatio(refreshRatio);
        // Bundles the three records; storing them in Redis is left to the caller through the
        // put*Cache methods.
        UserLoginInfo userLoginInfo = new UserLoginInfo();
        userLoginInfo.setLoginInfo(loginInfo);
        userLoginInfo.setUserInfo(userInfo);
        userLoginInfo.setTokenInfo(tokenInfo);
        return userLoginInfo;
    }

    @Override
    public RefreshTokenInfo generateRefreshTokenInfo(String token, String refreshToken) {
        // A fresh refresh record: no refreshes yet and no earlier tokens, pointing at the current
        // token.
        RefreshTokenInfo refreshTokenInfo = new RefreshTokenInfo();
        refreshTokenInfo.setRefreshToken(refreshToken);
        refreshTokenInfo.setCurrentToken(token);
        refreshTokenInfo.setRefreshCount(0);
        refreshTokenInfo.setOldTokenList(new ArrayList<>());
        return refreshTokenInfo;
    }

    @Override
    public UserInfo generateUserInfo(Long userId) {
        // 查询user数据库
        Users users = this.selectByPrimaryKey(userId);
        //用户信息显示
        UserInfo userInfo = new UserInfo();
        userInfo.setId(users.getId());                              //用户id
        userInfo.setName(users.getName());                          //用户名
        userInfo.setPhone(users.getPhone());                        //电话
        userInfo.setEmail(users.getEmail());                        //电邮
        userInfo.setTrueName(users.getTrueName());                  //真实姓名
        // A null flag falls back to the not-admin type string; Hutool's toBoolean maps strings
        // such as "true", "Y" or "1" to true and anything unrecognised to false.
        userInfo.setAdmin(BooleanUtil.toBoolean(Objects.toString(users.getIsAdmin(), AdminEnum.NOT_ADMIN.getType()))); //是否管理员
        userInfo.setAdOrgId(users.getAdOrgId());                     //组织id
        userInfo.setLanguage(users.getLanguage());                  //语言
        userInfo.setAdClientId(users.getAdClientId());              //客户端id
        userInfo.setScope(users.getScope());                      //用户范围：inter、exter
        // sgrade must be non-null; it passes through a short, so values outside the short range
        // wrap, e.g. 40000 becomes -25536.
        userInfo.setSecurityGrade((long) users.getSgrade().shortValue());             //安全等级
        // Guest status is decided purely by the exact user name.
        userInfo.setGuest("guest".equals(users.getName()));                      //是否访客
        userInfo.setNeedResetPwd(users.getNeedResetPwd());          //需要重置密码
        userInfo.setActive(Tools.getYesNo(users.getIsActive(), false));              //是否激活

        //查询出所有的用户属性信息
        //联合查询ad_user_attr与user，根据attr中要查询的属性变量，去user表中查询
        List<AdUserAttr> adUserAttrList = adUserAttrMapper.selectList();
        Map<String, Object> attributesMap = new HashMap<>();
        adUserAttrList.forEach((adUserAttr) -> {
            ColumnLink columnLink = null;
            // The try sits inside the loop, so a bad expression or failing query only drops that
            // one attribute and the rest are still collected.
            try {
                // 根据adUserAttr的value字段构造列连接
                columnLink = new ColumnLink(adUserAttr.getValue());
                // 创建查询请求（QueryRequestImpl）
                QueryRequestImpl queryRequestImpl = QueryEngine.getInstance().createRequest(null);
                // The first column's table is the query's main table, and it is filtered by its
                // primary key equal to the user id as a string.
                queryRequestImpl.setMainTable(columnLink.getColumns()[0].getTable().getId());
                queryRequestImpl.addSelection(columnLink.getColumnIDs(), false, null);
                queryRequestImpl.addParam(columnLink.getColumns()[0].getTable().getPrimaryKey().getId(), userId + "");
                // The anonymous extractor can only capture effectively final locals, so the
                // reassigned variable is copied.
                ColumnLink finalColumnLink = columnLink;
                jdbcTemplate.query(queryRequestImpl.toSQL(), new ResultSetExtractor<String>() {
                    @Override
                    public String extractData(ResultSet rs) throws SQLException, DataAccessException {
                        // Only the first row is read; with no row the attribute is simply absent
                        // from the map.
                        if (rs.next()) {
                            // 类型2为字符串，可能为多值字段
                            if (2 == finalColumnLink.getLastColumn().getType()
                                    && Boolean.TRUE.equals(finalColumnLink.getLastColumn().getJSONProp("has_multiple_values"))) {
                                String value = (String) rs.getObject(1);
                                // Multi-valued text is split using the splitter stored in the
                                // column's JSON properties.
                                String parsedValue = QueryUtils.parseToMultipleValues(value, (String) finalColumnLink.getLastColumn().getJSONProp("multiple_value_splitter"));
                                attributesMap.put(adUserAttr.getName(), parsedValue);
                            } else if (0 == finalColumnLink.getLastColumn().getType()) {
                                // 类型0为数值
                                attributesMap.put(adUserAttr.getName(), finalColumnLink.getLastColumn().getScale() > 0 ? rs.getDouble(1) : (double) rs.getInt(1));
                            } else {
                                // Objects.toString turns a SQL NULL into the string "null" rather
                                // than leaving the value out.
                                attributesMap.put(adUserAttr.getName(), Objects.toString(rs.getObject(1)));
                            }
                        }
                        // The extractor's return value is unused; results reach the caller only
                        // through attributesMap.
                        return null;
                    }
                });
            } catch (Exception exception) {
                logger.error(exception.getMessage(), exception);
            }
        });
        userInfo.setAttributes(attributesMap);
        return userInfo;
    }

    @Override
    public void putUserInfoCacheNotExist(UserInfo userInfo) {
        // The existence check and the write are separate steps, so two callers can both pass it;
        // the lock in putUserInfoCache only orders their writes.
        boolean result = redisTemplate.hasKey(String.format("lifecycle:user:info:basic:%s", userInfo.getId()));
        if (!result) {
            this.putUserInfoCache(userInfo);
        }
    }

    @Override
    public void putUserInfoCache(UserInfo userInfo) {
        // One distributed lock per user id, so writes for different users do not block each other.
        Lock lock = redissonClient.getLock(String.format("lifecycle:lock:user:info:%s", userInfo.getId()));
        boolean flag = false;
        try {
            // Waits at most 10 seconds; if the lock is not obtained the cache write is skipped
            // without an error.
            flag = lock.tryLock(10, TimeUnit.SECONDS);
            if(flag){
                // Written as a plain string value with no expiry, unlike the token-keyed hash
                // entries.
                redisTemplate.opsForValue().set(String.format("lifecycle:user:info:basic:%s",
                                userInfo.getId()),
                        JsonUtil.writeValueAsString(userInfo));
            }

        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
        }finally {
            // Unlocking only when acquired matters because unlocking a lock this thread does not
            // hold throws.
            if(flag){
                lock.unlock();
            }
        }
    }

    /**
     * 生成登录认证信息（登录用户标识（手机、邮箱、用户名）、登录时间、访问时间）
     */
    @Override
    public LoginInfo generateLoginInfo(String name, UserAgent userAgent) {
        LoginInfo loginInfo = new LoginInfo();

        // Called for its checks only; it throws for unknown names or, in default mode,
        // non-internal users, before any field is filled.
        getUserScope(name);
        // 登录用户标识（手机、邮箱、用户名）
        loginInfo.setLoginName(name);
        // 远程主机
        loginInfo.setRemoteHost(UCenterServerUtil.getRemoteHost());
        // 用户属性
        loginInfo.setAttributes(new HashMap<>());
        // 用户代理
        loginInfo.setUserAgent(userAgent);
        // 最后访问时间
        loginInfo.setLastAccessTime(new Date());
        // 登录时间
        loginInfo.setLoginTime(new Date());

        // The identifier may be a name, mail or phone, so the real user name and contacts are
        // taken from the resolved row.
        Users users = this.selectByName(name);
        loginInfo.setName(users.getName());
        loginInfo.setPhone(users.getPhone());
        loginInfo.setEmail(users.getEmail());
        // Both id and userId get the user's id; generateUserLoginInfo reads userId to build the
        // user info.
        loginInfo.setId(users.getId());
        loginInfo.setUserId(users.getId());
        return loginInfo;
    }

    @Override
    public List<Users> getAllUsers() {
        return usersMapper.getAllUsers();
    }
}
