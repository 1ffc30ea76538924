/*
 * Holds a from-address and display name. DyanmicChannelConfig fills it from message params so a
 * single email send can use them instead of the channel's sender.
 */
package kd.bos.message.service.handler.config;

/**
 * Sender values that replace the channel's for one send.
 */
public class ChannelRuntimeConfig {

    private String fromAccount;

    private String fromUserName;

    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }
}
