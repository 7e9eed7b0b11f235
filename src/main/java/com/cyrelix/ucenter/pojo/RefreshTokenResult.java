/*
 * Mutable holder pairing a boolean update flag with a newToken string, exposed through plain
 * getters and setters.
 */
package com.cyrelix.ucenter.pojo;

public class RefreshTokenResult {

    /**
     * Defaults to false until setUpdate is called.
     */
    private boolean update;
    private String newToken;

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public String getNewToken() {
        return newToken;
    }

    public void setNewToken(String newToken) {
        this.newToken = newToken;
    }
}
