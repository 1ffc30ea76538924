// Stand-in for the WeChat Work API (gettoken, message/send, message/update_taskcard), served by LoopbackServer.
package loopback;

public class WeixinqyApi {

    void register(LoopbackServer server) {
    }
}
