// Stand-in for the platform's product version record.
package kd.bos.dbversion;

public class IndustryVersionInfo {

    private String version;

    public String getVersion() {
        return version;
    }
}
