// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.web.UserAgent, written from the callers.
package cn.lannolin.ucenter.web;

import lombok.Data;

/**
 * The client a login or captcha came from, read from the User-Agent header; mobile tells the
 * mobile online list from the pc one.
 */
@Data
public class UserAgent {

    /** the User-Agent header as sent */
    private String agent;
    private String browser;
    private String os;
    private String platform;
    private boolean mobile;
}
