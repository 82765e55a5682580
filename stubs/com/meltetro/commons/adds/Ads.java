// Stand-in for the ad library's loaded ad: carries only its unit id.
package com.meltetro.commons.adds;

public class Ads {
    public final String unitId;

    public Ads(String unitId) {
        this.unitId = unitId;
    }
}
