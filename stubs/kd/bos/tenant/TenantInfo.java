// Stand-in for the platform's tenant record.
package kd.bos.tenant;

public class TenantInfo {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
