// Stand-in for the platform's version registry: none is kept here.
package kd.bos.servicehelper.dbversion;

import kd.bos.dbversion.IndustryVersionInfo;

public class IndustryVersionServiceHelper {

    public static IndustryVersionInfo getVersion(String product, String vendor) {
        return null;
    }
}
