// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.dto.TicketLoginDTO, written from the callers.
package cn.lannolin.ucenter.domain.dto;

/**
 * Ticket request: a user name with its IAM access and secret keys, for a path pattern.
 */
public class TicketLoginDTO {

    private String name;
    private String accessKey;
    private String secretKey;
    /** Ant path pattern the ticket is valid for */
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
