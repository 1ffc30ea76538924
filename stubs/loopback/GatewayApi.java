// Stand-in for the public-account gateway (connect/getAccessToken, sendNoticeMessage, updateNoticeMessage), served by LoopbackServer.
package loopback;

public class GatewayApi {

    void register(LoopbackServer server) {
    }
}
