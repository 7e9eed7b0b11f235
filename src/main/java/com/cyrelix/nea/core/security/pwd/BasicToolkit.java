package com.cyrelix.nea.core.security.pwd;

/**
 * 生成及验证密码
 */ 
public abstract class BasicToolkit {
    /**
     * 生成密码
     * @return
     */
    public abstract String generate();
    
    /**
     * 验证密码
     * @param password
     * @return
     */
    public boolean validate(String password){
        // The default accepts no password, so subclasses must override this to let any password
        // through.
        return false;
    }
}
