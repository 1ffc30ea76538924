// Stand-in for the SMS platform and the WeiGouTong SMS service, served by LoopbackServer.
package loopback;

public class SmsApi {

    void register(LoopbackServer server) {
    }
}
