/*
 * Static entry point for generating and validating passwords. One instance, built when the class
 * loads, creates the BasicToolkit named by the passwords.toolkit property, and every call
 * delegates to it. If loading, creating or casting that class fails, the error is logged and
 * RegExpToolkit is used instead.
 */
package com.cyrelix.nea.core.security.pwd;

import com.cyrelix.nea.core.control.web.WebUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PwdToolkitUtil {
    private static final Logger logger = LoggerFactory.getLogger(PwdToolkitUtil.class);
    
    public static String generate(){
        return _instance._generate();
    }
    
    public static boolean validate(String password){
        return _instance._validate(password);
    }
    
    private PwdToolkitUtil(){
        try{
            Object obj = Class.forName(WebUtils.getProperty("passwords.toolkit")).newInstance();
            _toolkit = (BasicToolkit)obj;
        }catch(Throwable t){
            logger.error("Fail to load class named by portal#passwords.toolkit:"+WebUtils.getProperty("passwords.toolkit"),t);
            _toolkit = new RegExpToolkit();
        }
    }
    
    private String _generate(){
        return _toolkit.generate();
    }
    
    private boolean _validate(String password){
        boolean validPassword = _toolkit.validate(password);
        return validPassword;
    }
    
    /**
     * Declared after logger, so the static logger is already set when this constructor runs.
     */
    private static PwdToolkitUtil _instance = new PwdToolkitUtil();
    private BasicToolkit _toolkit;
}
