package com.dradalor.airbi.descriptors;

/**
 * Descriptor class containing Caligoo Network Quality of Service mapped information
 * This descriptor class is used to map data retrieved from Caligoo Network using
 * HTTPS protocol.
 */
public class QoSRequestDescriptor {
    private String username = null;
    private String qos = null;
    /**
     * token has no getter or setter; only the three-argument constructor sets it.
     */
    private String token = null;

    /**
     * Constructor
     * @param username Caligoo username
     */
    public QoSRequestDescriptor(String username) {
        // qos and token stay null with this constructor.
        this.username = username;
    }

    /**
     * Constructor
     * @param username Caligoo username
     * @param qos Quality of Service allocated to Caligoo username
     * @param token Token
     */
    public QoSRequestDescriptor(String username, String qos, String token) {
        this.username = username;
        this.qos = qos;
        this.token = token;
    }

    /**
     * Gets Caligoo username
     * @return Caligoo username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Sets Caligoo username
     * @param username Caligoo username to be set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Gets Quality of Service allocated to Caligoo username
     * @return Quality of Service allocated to Caligoo username
     */
    public String getQos() {
        return qos;
    }

    /**
     * Sets Quality of Service allocated to Caligoo username
     * @param qos Quality of Service allocated to Caligoo username to be set
     */
    public void setQos(String qos) {
        this.qos = qos;
    }

}
