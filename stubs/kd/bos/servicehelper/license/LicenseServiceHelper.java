// Stand-in for the platform's licence service: no licensed product instance exists here.
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.Map;

public class LicenseServiceHelper {

    public static Map<String, String> getProductInfo() {
        return new HashMap<>();
    }
}
