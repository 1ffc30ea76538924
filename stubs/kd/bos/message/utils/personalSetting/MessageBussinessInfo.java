// Stand-in for the platform's business message bean.
package kd.bos.message.utils.personalSetting;

import java.util.Map;

public class MessageBussinessInfo {

    private Map<String, Object> data;

    private String type;

    public Map<String, Object> getData() {
        return data;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public enum Type {
        DEALMESSAGE("dealMessage");

        private final String number;

        Type(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
